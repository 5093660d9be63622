/*
 * A view showing a bitmap that the user draws on by touch; the same bitmap is also reachable
 * through getCanvas. A finger-down starts a new 3-pixel opaque red stroke. Each accepted move
 * draws that segment straight into the bitmap, and only its dirty rectangle is invalidated for
 * onDraw to copy. The constructor first writes a centered semi-transparent label near the top of
 * the bitmap.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.tellelin.avenger.R;

class AnnotationView extends View {
	private AnnotObject mCurLocalObj = null;
	private AnnotObject mCurRemoteObj = null;
    private Bitmap  mBitmap = null;
    private Canvas  mCanvas = null;
	
	public AnnotationView(Context c, Bitmap bmp) {
        super(c);       
        mBitmap = bmp;
        mCanvas = new Canvas(bmp);
        
        Paint pt = new Paint();
        pt.setARGB(85, 0,0, 255);

        pt.setTextSize(30);
        pt.setFakeBoldText(true);
        pt.setTextAlign(Paint.Align.CENTER);  
        mCanvas.drawText(c.getString(R.string.annotation_annotating), bmp.getWidth()/2, 30, pt);
    }
  	
    /**
     * Returns the canvas that backs the displayed bitmap, so other drawing through it appears at
     * the next onDraw.
     */
    public Canvas getCanvas() {
    	return mCanvas;
    }
            
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);      
        canvas.drawBitmap(mBitmap, 0, 0, null);   
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
    	
    	switch (ev.getAction()) {
		    case MotionEvent.ACTION_DOWN: {      
		    	mCurLocalObj = new AnnotObject(0x03ff0000, ev.getX(), ev.getY());  
		    	break;
		    }
		    case MotionEvent.ACTION_MOVE: {
		    	// When lineTo drops the point nothing was drawn, so the method returns early
		    	// without invalidating.
		    	if(!mCurLocalObj.lineTo(mCanvas, ev.getX(), ev.getY()))
		    		return true;
		    	break;
		    }
		    case MotionEvent.ACTION_UP: {
		    	mCurLocalObj = null;
		    	break;
		    }
		 }
		 // After ACTION_UP the stroke is null, so nothing is invalidated; the last segment was
		 // already invalidated on its move.
		 if(mCurLocalObj != null)
			invalidate(mCurLocalObj.getDirty());
		 return true;
    }
    
}

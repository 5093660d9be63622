/*
 * A freehand stroke path that carries its own paint. It accepts a new point only when it lies more
 * than 2 pixels from the last accepted point on either axis, and it tracks a dirty rectangle for
 * invalidation. The constructor unpacks an int: bits 24–30 give the stroke width, the top bit
 * turns on multiply blending, and the color is always made opaque.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

class AnnotObject extends Path {		
	private Paint mPaint = new Paint();
	private int mPointCount = 0;
	private int mStrokeWidth;
	private Rect mDirtyRect;
	private float mLastXPos;
	private float mLastYPos;
		
	public AnnotObject(int argb, float x, float y) {
		// Example: 0x03ff0000 masks to 0x03000000, which shifts to width 3; the color becomes
		// 0xffff0000 with no multiply mode.
		mStrokeWidth = (argb & 0x7f000000) >> 24;

		mPaint.setColor(0xff000000 | argb);

		if((argb & 0x80000000) != 0) {
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		}

		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		super.moveTo(x, y);
		mLastXPos = x;
		mLastYPos = y;
		mPointCount = 1;
		mDirtyRect = new Rect((int)x, (int)y, (int)x, (int)y);
	}
	
	public Rect getDirty() {
		return mDirtyRect;
	}
		
	/**
	 * This overload only extends the path, growing the dirty rectangle to cover every accepted
	 * point so far, padded by the stroke width.
	 */
	public void lineTo(float x, float y) {
		// A move from (10,10) to (11,12) stays within 2 pixels on both axes, so it is dropped.
		if(Math.abs(x - mLastXPos) > 2 || Math.abs(y - mLastYPos) > 2) {
			super.lineTo(x, y);
			mLastXPos = x;
			mLastYPos = y;
			mPointCount++;
		
			// update dirty rectangle
			if(mDirtyRect.left > x - mStrokeWidth)
				mDirtyRect.left = (int)x - mStrokeWidth;
			if(mDirtyRect.right < x + mStrokeWidth)
				mDirtyRect.right = (int)x + mStrokeWidth;
			if(mDirtyRect.top > y - mStrokeWidth)
				mDirtyRect.top = (int)y - mStrokeWidth;
			if(mDirtyRect.bottom < y + mStrokeWidth)
				mDirtyRect.bottom = (int)y + mStrokeWidth;
		}
	}
	
	/**
	 * Draws just the new segment onto the given canvas and returns false when the point is
	 * dropped, so callers can skip redrawing.
	 */
	public boolean lineTo(Canvas canvas, float x, float y) {
		if(Math.abs(x - mLastXPos) > 2 || Math.abs(y - mLastYPos) > 2) {

			super.lineTo(x, y);

			canvas.drawLine(mLastXPos, mLastYPos, x, y, mPaint);

			// Unlike the other overload, the dirty rectangle is reset to this one segment, widened
			// on every side by the stroke width.
			mDirtyRect.left = (int)Math.min(x, mLastXPos);
			mDirtyRect.right = (int)Math.max(x, mLastXPos);
			mDirtyRect.top = (int)Math.min(y, mLastYPos);
			mDirtyRect.bottom = (int)Math.max(y, mLastYPos);
			mDirtyRect.inset(-mStrokeWidth, -mStrokeWidth);

			mLastXPos = x;
			mLastYPos = y;
			mPointCount++;
			return true;
		}
		return false;
	}
	
	public int getPointCount() {
		return mPointCount;
	}

	public void draw(Canvas canvas) {
		canvas.drawPath(this, mPaint);
	}
}

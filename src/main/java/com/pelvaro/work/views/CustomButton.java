/*
 * Button that loads its typeface from the app's font assets using the name given in the CustomText
 * styleable attribute. Every constructor runs createFont after the superclass has finished setup,
 * so the font replaces any typeface the style applied.
 */
package com.pelvaro.work.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.tellelin.avenger.R;

public class CustomButton extends Button {

	public CustomButton(Context context, AttributeSet attrs, int defStyle){
       super(context, attrs, defStyle);
       createFont(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs){
       super(context, attrs);
       createFont(context, attrs);
    }

    public CustomButton(Context context){
       super(context);
       createFont(context,null);
    }

    public void createFont(Context context, AttributeSet attrs){

        // The layout editor preview skips font loading, and the view keeps the default typeface
        // there.
        if(!isInEditMode()){
           TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.CustomText);
           // Index 0 is the first attribute of CustomText; its string is an asset file name, so
           // "Foo.ttf" loads "fonts/Foo.ttf".
           String fontName = values.getString(0);
           values.recycle();
           // No attribute means no change: the style's typeface stays in place.
           if (fontName !=null){
               Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/"+fontName);
              setTypeface(typeface);
          }
        }
    }

    @Override
   public void setTypeface (Typeface tf) {
	super.setTypeface(tf);
   }
}

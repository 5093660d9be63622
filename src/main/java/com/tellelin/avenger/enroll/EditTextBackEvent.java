/*
 * An EditText that raises the static Authentication.pushBackSoftKeyBoard flag before the input
 * method sees a key event.
 */
package com.tellelin.avenger.enroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackEvent extends EditText{
		public EditTextBackEvent(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    @Override
	    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
	    	// This is set for every key code, not only back, and is never cleared here.
	    	Authentication.pushBackSoftKeyBoard = true;	    	
	      return super.onKeyPreIme(keyCode, event);
	    }
	}

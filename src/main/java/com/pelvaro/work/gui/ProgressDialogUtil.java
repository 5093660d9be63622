/*
 * Creates TransparentProgressDialog, a Dialog in ProgressDialogTheme that shows a message next to
 * a frame-animated spinner. The factories set the message, the cancelable flag and the cancel
 * listener, and one of them also sets cancel-on-touch-outside. They do not show the dialog, so the
 * caller calls show. The spinner's AnimationDrawable is started in show and stopped in dismiss and
 * cancel, so it runs only while the dialog is on screen.
 */
package com.pelvaro.work.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellelin.avenger.R;

public class ProgressDialogUtil
{
    
    public static TransparentProgressDialog createProgressDialog(Context c, LayoutInflater inflater, String message, DialogInterface.OnCancelListener onCancelListener, boolean isCancellable)
    {
        // The constructor defaults to non-cancelable with no cancel listener, and these calls
        // replace those defaults with the caller's values.
        TransparentProgressDialog pd = new TransparentProgressDialog(c, inflater);
        pd.setMessage(message);
        pd.setCancelable(isCancellable);
        pd.setOnCancelListener(onCancelListener);
        return pd;
    }
    
    public static TransparentProgressDialog createProgressDialog(Context c, LayoutInflater inflater, String message, DialogInterface.OnCancelListener onCancelListener, boolean isCancellable, boolean isCancellableOnTouchOutside)
    {
        TransparentProgressDialog pd = createProgressDialog(c, inflater, message, onCancelListener, isCancellable);
        // Dialog.setCanceledOnTouchOutside(true) also makes the dialog cancelable, so
        // isCancellable false with isCancellableOnTouchOutside true still gives a cancelable
        // dialog.
        pd.setCanceledOnTouchOutside(isCancellableOnTouchOutside);
        return pd;
    }

    
    static public class TransparentProgressDialog extends Dialog
    {
        /**
         * Holds the inflated progress layout, set once in the constructor and searched on every
         * show, dismiss, cancel and setMessage.
         */
        View mContentView = null;
        public TransparentProgressDialog(Context context, LayoutInflater layoutInflater) 
        {
            super(context,R.style.ProgressDialogTheme);
            
            WindowManager.LayoutParams wlmp = getWindow().getAttributes();

            // Only horizontal centering is set, so vertical placement follows the window defaults
            // of the theme.
            wlmp.gravity = Gravity.CENTER_HORIZONTAL;
            getWindow().setAttributes(wlmp);
            
            setTitle(null);
            // not cancelable by default
            setCancelable(false);
            // no cancel callback by default
            setOnCancelListener(null);
            
            mContentView = layoutInflater.inflate(R.layout.progress_dialog,null);
            setContentView(mContentView);
        }
        
        @Override
        public void dismiss()
        {
            super.dismiss();
            // The spinner's background must be an AnimationDrawable, or this cast throws.
            AnimationDrawable frameAnimation = (AnimationDrawable)mContentView.findViewById(R.id.progress_spinner).getBackground();
            frameAnimation.stop();
        }
        
        @Override
        public void cancel()
        {
            // Dialog.cancel also leads to dismiss, so this stop can follow the one already run in
            // dismiss.
            super.cancel();
            AnimationDrawable frameAnimation = (AnimationDrawable)mContentView.findViewById(R.id.progress_spinner).getBackground();
            frameAnimation.stop();
        }
        
        /**
         * The TextView is looked up on each call, so the message can be changed before or while
         * the dialog is shown.
         */
        public void setMessage(String message)
        {
            ((TextView)mContentView.findViewById(R.id.progress_dialog_text)).setText(message);
        }

        @Override
        public void show()
        {
            super.show();
            AnimationDrawable frameAnimation = (AnimationDrawable)mContentView.findViewById(R.id.progress_spinner).getBackground();
            // Restarts the frame loop on every show, paired with the stop calls in dismiss and
            // cancel.
            frameAnimation.start();
        }
    }
}

/*
 * Shows alert dialogs built from string resource ids or plain strings. Each overload either
 * resolves its ids through the context and delegates, or passes fixed defaults, so nearly every
 * path ends in the String-based showDialog. That method sets an optional title, puts the message
 * in the centered scroll view from CenteredAlertDialogView, adds an optional icon, adds each
 * button only when its listener is non-null, attaches an optional cancel listener and shows the
 * dialog at once. showDialogWithNonCenteredMessage builds its dialog separately and uses the
 * platform message area instead.
 */
package com.pelvaro.work.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.tellelin.avenger.R;

public class AlertHandler
{
      
    public static void showDialogWithOkButtonAndAlertIcon(Context context, int titleId, int messageId)
    {
        // Both ids go straight to getString, so both must name real string resources; here there
        // is no zero-means-no-title case as in the int overload of showDialog.
        showDialogWithOkButtonAndAlertIcon(context, context.getString(titleId), context.getString(messageId));
    }
    
    public static void showDialogWithOkButtonAndAlertIcon(Context context, String title, String message)
    {
        showDialog(
                    context, 
                    title, 
                    message, 
                    new DialogInterface.OnClickListener() 
                    {
                        
                        // This listener is a no-op but must be non-null, since showDialog adds the
                        // positive OK button only for a non-null listener; the dialog still closes
                        // when the button is clicked.
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            /*no action*/
                        }
                    }, 
                    R.string.strOk, 
                    null, 
                    0, 
                    null, 
                    android.R.drawable.ic_dialog_alert);
    }
    
    
    /**
     * Goes through the int overload of showDialog, so titleId 0 gives an untitled dialog, while a
     * null callback leaves the dialog with no OK button at all.
     */
    public static void showDialogWithOkButtonAndAlertIcon(Context context, int titleId, int messageId, DialogInterface.OnClickListener callback)
    {
        showDialog(
                    context,
                    titleId, 
                    messageId, 
                    callback, 
                    R.string.strOk, 
                    null, 
                    0, 
                    null, 
                    android.R.drawable.ic_dialog_alert);
    }

    
    //If you want message to appear in non-centered text view
    public static void showDialogWithNonCenteredMessage(Context context, int title, int message)
    {
        // The builder is used only to create an empty dialog; title, message and button are then
        // set on the dialog itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.create();
        
        dialog.setTitle(title);
        // setMessage uses the dialog's own message area, which is the non-centered layout, rather
        // than the view from CenteredAlertDialogView.
        dialog.setMessage(context.getString(message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.strOk), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which) {
                        /*no action*/
                    }
                });
        // The cancel listener does nothing, so back or an outside tap just closes the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                
            }
        });
        dialog.show();
    }
    
    public static void showDialogWithOkButton(Context context, int title, int message,DialogInterface.OnClickListener  okBtnListener )
    {
        
        // A null listener is swapped for a no-op so that the OK button is still added.
        if(okBtnListener== null)
        {
            okBtnListener=  new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which) {
                    /*no action*/
                }
            };
        }
        // A null negative listener, a null cancel listener and icon id 0 together give an OK-only
        // dialog with no icon.
        showDialog(context, title, message, okBtnListener, R.string.strOk,null,0, null,0);
    }
    
    public static void showDialogWithOkButton(Context context, int title, int message)
    {
        showDialog(context, title, message, new DialogInterface.OnClickListener() 
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                /*no action*/
            }
        }, R.string.strOk,null,0, null,0);
    }
    
    /**
     * titleId 0 becomes a null title, which leaves the dialog untitled; messageId is always
     * resolved, so it must be valid.
     */
    public static void showDialog(Context context, int titleId, int messageId, 
            DialogInterface.OnClickListener positiveBtnListener, int positiveBtnStrId,
            DialogInterface.OnClickListener negativeBtnListner,int negativeBtnStrId,
            DialogInterface.OnCancelListener cancelListener,int iconBitmapResourceId)
    {
        showDialog(context, 
                    titleId != 0 ? context.getString(titleId) : null, 
                    context.getString(messageId), 
                    positiveBtnListener, 
                    positiveBtnStrId, 
                    negativeBtnListner, 
                    negativeBtnStrId, 
                    cancelListener, 
                    iconBitmapResourceId);
        
    }
    
    public static void showDialog(Context context, String title, String message, 
            DialogInterface.OnClickListener positiveBtnListener, int positiveBtnStrId,
            DialogInterface.OnClickListener negativeBtnListner,int negativeBtnStrId,
            DialogInterface.OnCancelListener cancelListener,int iconBitmapResourceId)
    {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.create();
        
        if( title != null)
            dialog.setTitle(title);
        
        // The message goes in as a custom view wrapped in a ScrollView, so long text scrolls
        // inside the dialog and follows the layout's centering.
        View msgView = CenteredAlertDialogView.getAlertDialogMessageView(context, message);
        dialog.setView(msgView);
        
        // Icon id 0 means no icon.
        if(iconBitmapResourceId != 0)
        {
            dialog.setIcon(iconBitmapResourceId);
        }
        
        // Each button string id is resolved only when its listener is set, so callers pass 0 for
        // an unused button, for example negativeBtnListner null with negativeBtnStrId 0, and
        // getString(0) is never reached.
        if(positiveBtnListener != null)
        {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(positiveBtnStrId), positiveBtnListener);
        }
        
        if(negativeBtnListner != null)
        {
            
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
            
                context.getString(negativeBtnStrId), 
            
                negativeBtnListner);
            
        }
        
        if( cancelListener != null)
        {
            dialog.setOnCancelListener(cancelListener);
        }
        
        // The dialog is shown right away and no reference is returned, so callers react only
        // through the listeners they passed.
        dialog.show();
        
    }
        
   
    
}

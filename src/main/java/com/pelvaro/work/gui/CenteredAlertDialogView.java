/*
 * Builds the message view for alert dialogs: it inflates the alertdialog layout, puts the text
 * into its alertDialogMessage TextView and wraps that layout in a new ScrollView so long messages
 * scroll. The two overloads differ only in taking a resource id or a string. Each call makes fresh
 * views, so the result can be given to one dialog.
 */
package com.pelvaro.work.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellelin.avenger.R;

//To get the TextView message centered
public class CenteredAlertDialogView 
{
      
    public static View getAlertDialogMessageView(Context context, int messageId)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alertdialog,null);
        TextView tv = (TextView)view.findViewById(R.id.alertDialogMessage);
        tv.setText(messageId);
        // A ScrollView takes a single direct child, and the inflated layout is that child.
        ScrollView scrollPane = new ScrollView(context);
        
        scrollPane.addView(view);
        return scrollPane;
    }
    
    public static View getAlertDialogMessageView(Context context, String message)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alertdialog,null);
        TextView tv = (TextView)view.findViewById(R.id.alertDialogMessage);
        tv.setText(message);
        ScrollView scrollPane = new ScrollView(context);
        
        scrollPane.addView(view);
        return scrollPane;
    }
}

/*
 * Shows the text from the "text" extra, which server notifications attach when tapped, in the
 * notification layout, and closes the screen on the first touch.
 */
package com.tellelin.avenger.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.tellelin.avenger.R;

/**
 * This class manages the pop-up alert.
 */
public class NotificationActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra("text");
        this.setContentView(R.layout.notification);

        TextView tv = (TextView) findViewById(R.id.notification_text);
        tv.setText(message);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        // Any touch that reaches the activity closes the pop-up and is reported as handled.
        finish();
        return true;
    }
}

/*
 * Shows one chat entry as a vertical pair of text views: the sender on top and the message below
 * it, indented by a 10-pixel left margin.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChatView extends LinearLayout {
	TextView sender;
	TextView message;

	public ChatView(Context context) {
		super(context);
		initView();
	}

	public ChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	protected void initView() {
		setOrientation(LinearLayout.VERTICAL);

		sender = new TextView(getContext());
		message = new TextView(getContext());

		addView(sender, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams msg_param = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		msg_param.leftMargin = 10;
		addView(message, msg_param);
	}

	public void setMessage(String sender, String msg) {
		setMessage(sender, msg, 0xff77ffff);
	}

	/**
	 * Only the message line takes the colour, and the two-argument overload passes a fixed
	 * default.
	 */
	public void setMessage(String sender, String msg, int color) {
		this.sender.setText(sender);

		message.setText(msg);
		message.setTextColor(color);
	}
}

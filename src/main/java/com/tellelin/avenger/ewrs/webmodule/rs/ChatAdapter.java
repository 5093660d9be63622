package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * List adapter over the chat history, one ChatView per message.
 */
public class ChatAdapter extends BaseAdapter {

	ArrayList<ChatMessage> message_list = new ArrayList<ChatMessage>();
	Context context;
	
	public ChatAdapter(Context ctx) {
		context = ctx;
	}
	
	public int getCount() {
		return message_list.size();
	}

	public Object getItem(int position) {
		return message_list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatView t;
        // Only ChatViews are ever created here, so a recycled view can be cast back to one.
        if (convertView == null) {
            t = new ChatView(context);
        }else
        	t = (ChatView) convertView;

        ChatMessage m = (ChatMessage)getItem(position);
        t.setMessage(m.getFormatedSenderString(), m.message, m.color);
        return t;
	}
	
	public void addMessage(String sender, String message_text, int color)
	{
		ChatMessage msg = new ChatMessage(sender,message_text,color);
        message_list.add(msg);
        notifyDataSetChanged();//refresh the view.
	}
	
	//copies one message, or all messages when position is negative.
	public void copy(int position)
	{
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (position >= 0) {
			// Positions past the end are ignored, leaving the clipboard unchanged.
			if (message_list.size() > position) {
				ChatMessage msg = message_list.get(position);
				cm.setText(msg.toString());
			}
		}else
		{
			String text = "";
			// Each message is followed by CRLF. An empty list copies an empty string.
			for (int i=0;i<message_list.size();i++)
			{
				text += message_list.get(i);
				text += "\r\n";
			}
			cm.setText(text);
		}
	}
	
	public static class ChatMessage
	{
		public String sender = null;
		public String message = null;
		public Date time = null;
		public int color = 0;

		public ChatMessage(String sender, String text, int color) {
			this.sender = sender;
			this.message = text;
			this.time = new Date();
			this.color = color;
		}
		
		public static int RGB(int r, int g, int b)
		{ return RGBa(r,g,b,0xFF);}
		
		/**
		 * Alpha goes in the top byte. RGB(0x2D,0x73,0xA3) gives 0xFF2D73A3, which is opaque.
		 */
		public static int RGBa(int r, int g, int b, int a)
		{ return (a<<24) | (r<<16) | (g<<8) | b;}

		public String getTimeString() {
			// A new formatter is made on each call. The time is shown in the device's default time
			// zone.
			SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss]");
			return sdf.format(time);
		}

		public String getFormatedSenderString() {
			return sender + ": " + getTimeString();
		}
		
		@Override
		public String toString() {
			return getFormatedSenderString() + "\r\n" + message; 
		}
	}
}

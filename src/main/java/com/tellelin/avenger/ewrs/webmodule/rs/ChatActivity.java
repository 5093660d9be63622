package com.tellelin.avenger.ewrs.webmodule.rs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellelin.avenger.R;
import com.tellelin.avenger.ewrs.ewlog;
import com.tellelin.avenger.ewrs.webserver.ITransport;

/**
 * Chat screen driven by messages with the CM_ codes. ChatHandler.activity points at the live
 * instance between onCreate and onDestroy.
 */
public class ChatActivity extends HandlerActivity
						implements View.OnClickListener,View.OnKeyListener,View.OnTouchListener
{

	/**
	 * CM_CHATSTART is also used as the notification id and the PendingIntent request code.
	 */
	public static final int CM_CHATSTART = 101;
	public static final int CM_CHATEND = 102;
	public static final int CM_CHATPARAM = 103;
	public static final int CM_CHATDATA = 104;

	private ListView view_chat = null;
	private ImageButton button_send = null;
	private EditText edit_chat = null;
	private ImageView view_icon = null;
	private TextView view_title = null;
	
	/**
	 * Connected means a transport is held. onChatEnded clears it.
	 */
	public boolean isConnected()
	{ return transport != null;}
	
	public static final int COLOR_LOCAL = ChatAdapter.ChatMessage.RGB(0x2D,0x73,0xA3);
	public static final int COLOR_REMOTE = ChatAdapter.ChatMessage.RGB(0xA3,0x73,0x2D);

	String user_local = null;
	String user_remote = null;
	
	private ITransport transport = null;
	private ChatHandler chat_handler = null;
	ChatAdapter chatAdapter = new ChatAdapter(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		user_local = this.getResources().getString(R.string.chat_user_me);

		LinearLayout main_layout = new LinearLayout(this);
		LinearLayout header_layout = new LinearLayout(this);
		LinearLayout bottom_layout = new LinearLayout(this);
		
		// Heights and sizes here are raw pixels: 30 for the header, 60 for the bottom bar, 26 for
		// the icon.
		LinearLayout.LayoutParams header_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																			30
																			, 0.0f);
		// Weight 1 gives the list all the height left after the fixed header and bottom bars.
		LinearLayout.LayoutParams view_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																				LinearLayout.LayoutParams.WRAP_CONTENT
																				, 1.0f);
		LinearLayout.LayoutParams bottom_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																			60
																			, 0.0f);
		LinearLayout.LayoutParams edit_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT
																		  , 1.0f);  		
		LinearLayout.LayoutParams button_param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT
																			, 0);

		LinearLayout.LayoutParams icon_param = new LinearLayout.LayoutParams(26,26,0);
		LinearLayout.LayoutParams title_param = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
		
		view_chat = new ListView(this);
		button_send = new ImageButton(this);
		edit_chat = new EditText(this);
		view_icon = new ImageView(this);
		view_title = new TextView(this);

		view_chat.setAdapter(chatAdapter);
		view_chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		view_chat.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(getResources().getString(R.string.chat_menu_title));
				menu.add(0, 1, 0, getResources().getString(R.string.chat_copy));
				menu.add(0, 2, 0, getResources().getString(R.string.chat_copy_all));
			}
		});

		button_send.setImageResource(R.drawable.chat_send);

		button_send.setOnClickListener(this);
		edit_chat.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				button_send.setEnabled(s.length() > 0);
			}
		});
		
		main_layout.setOrientation(LinearLayout.VERTICAL);
		bottom_layout.setOrientation(LinearLayout.HORIZONTAL);

		bottom_layout.addView(edit_chat,edit_param);
		button_param.gravity = Gravity.CENTER;
		bottom_layout.addView(button_send,button_param);

		header_layout.setOrientation(LinearLayout.HORIZONTAL);
		icon_param.gravity = Gravity.CENTER;
		header_layout.addView(view_icon,icon_param);
		title_param.gravity = Gravity.CENTER_VERTICAL;
		header_layout.addView(view_title,title_param);
		header_param.bottomMargin = 1;
		main_layout.addView(header_layout,header_param);
		main_layout.addView(view_chat,view_param);
		main_layout.addView(bottom_layout,bottom_param);

		main_layout.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		header_layout.setBackgroundColor(getResources().getColor(android.R.color.background_light));
		view_chat.setBackgroundColor(getResources().getColor(android.R.color.background_light));
		bottom_layout.setBackgroundColor(getResources().getColor(android.R.color.background_light));

		setContentView(main_layout);
		// Starts in the disconnected state. transport is still null, so nothing is closed.
		onChatEnded();
		// Registered only after the views exist, so incoming handler messages find the widgets set
		// up.
		ChatHandler.activity = this;
	}

	public void onClick(View v)
	{
		Editable edit = edit_chat.getText();
		if (edit.length()>0)
		{
			String text = edit.toString();
			// The text is encoded according to whether the peer supports Unicode.
			ChatHandler.ChatPDU pdu = new ChatHandler.ChatPDU(text,chat_handler.unicodeSupported());
			// The message is echoed locally only after a successful send. A failed send ends the
			// chat and closes the transport.
			if (pdu.serializeTo(transport))
			{
				chatAdapter.addMessage(user_local,text, COLOR_LOCAL);
				edit_chat.setText(null);
				button_send.setEnabled(false);
				edit_chat.requestFocus();
			}else
			{
				onChatEnded();
			}
		}
	}

	protected void onChatStarted(ChatHandler ch)
	{
		transport = ch.transport;
		chat_handler = ch;
		edit_chat.setEnabled(true);
		view_icon.setImageResource(R.drawable.chat_connected);
	}
	
	protected void onChatEnded()
	{
		// Safe to call repeatedly, because the transport is closed once and then cleared.
		if (transport != null) transport.close();
		transport = null;
		edit_chat.setEnabled(false);
		button_send.setEnabled(false);
		view_icon.setImageResource(R.drawable.chat_disconnected);
		view_title.setText(R.string.chat_disconnected);
	}

	protected void onChatParams(ChatHandler.ChatParams param)
	{
		String title =  getResources().getString(R.string.chat_connected) + " " + param.name;
		view_title.setText(title);
		user_remote = param.name;
	}

	protected void onChatMessage(ChatHandler.ChatPDU pdu)
	{
		//single-byte message, terminated by a trailing zero.
		if (pdu.type == ChatHandler.ChatPDU.TYPE_CHATDATA)
		{
			if (pdu.len > 0)
			{
				// len - 1 drops the trailing zero; the bytes are decoded with the platform default
				// charset. A len of 1 gives an empty message.
				String msg = new String(pdu.data,0,pdu.len-1);
				chatAdapter.addMessage(user_remote, msg, COLOR_REMOTE);
				
				notifyUser(msg);
			}
		}else
		//UTF-16LE message.
		if (pdu.type == ChatHandler.ChatPDU.TYPE_CHATDATAUNICODE)
		{
			if (pdu.len > 0)
			{
				String s = null;
				try
				{
 					// If UTF-16LE cannot be decoded, the bytes are read with the default charset
 					// instead.
 					s = new String(pdu.data,0,pdu.len,"UTF-16LE");
				}catch(Exception e){
					s = new String(pdu.data, 0, pdu.len);
				}
				chatAdapter.addMessage(user_remote, s, COLOR_REMOTE);
				notifyUser(s);
			}
		}
	}
	
	private int unread_count = 0;
	/**
	 * Notifies only while the activity is not started. unread_count is reset in onStart.
	 */
	protected void notifyUser(String msg)
	{
		if (!this.isStarted()) // activity not in foreground
		{
			unread_count++;
			
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null)
			{
				Notification n = new Notification(R.drawable.chat_connected,
												  user_remote,
												  System.currentTimeMillis());
				
				
				Intent intent = new Intent(this,ChatActivity.class);
				//disable opening another chatclient.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Reusing the CM_CHATSTART id replaces the previous notification instead of adding
				// another, and number shows the unread count.
				// Android 12+ requires the mutability flag.
				PendingIntent pi = PendingIntent.getActivity(this, CM_CHATSTART, intent, PendingIntent.FLAG_IMMUTABLE);

				n.setLatestEventInfo(getApplicationContext(), user_remote, msg, pi);

				n.flags = Notification.FLAG_AUTO_CANCEL;
				n.number = unread_count;
				nm.notify(CM_CHATSTART,n);
			}
		}
	}
	
	
	@Override
	public boolean handleMessage(Message message)
	{
		switch (message.what)
		{
			case CM_CHATSTART: onChatStarted((ChatHandler) message.obj);break;
			case CM_CHATEND: onChatEnded();break;
			case CM_CHATPARAM: onChatParams((ChatHandler.ChatParams)message.obj);break;
			case CM_CHATDATA: onChatMessage((ChatHandler.ChatPDU)message.obj);break;
		}
		// Unknown codes are ignored. The return value is always false.
		return false;
	}

	public boolean onTouch(View v,MotionEvent event)
	{
		return false;
	}
	
	public boolean onKey(View v,int keyCode,KeyEvent event)
	{
		return false;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    switch (item.getItemId()) {
	        // Item ids 1 and 2 match the items added in the context menu.
	        case 1:
	        	this.chatAdapter.copy(mi.position);
	        	break;
	        case 2:
	        	// -1 copies the whole conversation.
	        	this.chatAdapter.copy(-1);
	        	break;
	     }
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onDestroy()
	{
		// The end PDU (type 8, one zero byte) must be sent before onChatEnded closes the
		// transport.
		if (transport != null)
		{
			//tell the peer that the chat has ended.
			ChatHandler.ChatPDU end_pdu = new ChatHandler.ChatPDU((byte) 8);
			end_pdu.len = 1;
			end_pdu.data = new byte[1];
			end_pdu.data[0] = 0;
			end_pdu.serializeTo(transport);
		}
		onChatEnded();
		super.onDestroy();
		ewlog.trace("ChatActivity::onDestroy");
		// Cleared last, so no further handler messages reach this instance.
		ChatHandler.activity = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		unread_count = 0;
	}	

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
}

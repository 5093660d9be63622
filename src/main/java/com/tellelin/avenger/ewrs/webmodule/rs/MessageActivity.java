package com.tellelin.avenger.ewrs.webmodule.rs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelin.avenger.ewrs.ewlog;

import java.util.Timer;
import java.util.TimerTask;

public class MessageActivity extends HandlerActivity implements View.OnClickListener
{
	public static final int IDERROR = 0;
	public static final int IDCLOSE = AM_CLOSE;
	public static final int IDYES = 1;
	public static final int IDNO = 2;
	public static final int IDOK = 3;
	public static final int IDCANCEL = 4;
	public static final int IDNOWAIT = -2;
	public static final int IDTIMEOUT = -3;

	public static final int MB_NOBUTTON = 0;
	public static final int MB_OK = 1;
	public static final int MB_OKCANCEL = 2;
	public static final int MB_YESNO = 3;
	
	protected static final int AM_SHOWMESSAGE = AM_USER + 1;
	
	private static volatile int result_id = IDNOWAIT;
	
	private TextView textView = null;
	
	private static volatile MessageActivity instance = null;
		
	private int message_id = 0;
	
	private Timer close_timer = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		int style = getIntent().getIntExtra("style", MB_NOBUTTON);
		String title = getIntent().getStringExtra("title");
		String msg = getIntent().getStringExtra("message");
		int msg_id = getIntent().getIntExtra("id", 0);
		int timeout = getIntent().getIntExtra("timeout", -1);
		
		if (title != null && title.length() > 0)
		{
			setTitle(title);
		}
		
		textView = new TextView(this);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		p1.leftMargin = 10;
		p1.rightMargin = 10;
		p1.bottomMargin = 10;
		
		textView.setTextColor(Color.WHITE);
		if (msg != null)
		{
			textView.setText(msg);
		}
		layout.addView(textView, p1);
		
		if (style != MB_NOBUTTON)
		{
			LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
			p2.gravity = Gravity.CENTER_HORIZONTAL;
			
			if (style == MB_OK)
			{
				Button close = new Button(this);
				close.setId(IDOK);
				close.setText(android.R.string.ok);
				close.setOnClickListener(this);
				layout.addView(close, p2);
			}
			else
			{
				LinearLayout button_panel = new LinearLayout(this);
				p2.width = LinearLayout.LayoutParams.FILL_PARENT;
				
				LinearLayout.LayoutParams b1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0.5f
				);
				b1.leftMargin = 5;
				b1.rightMargin = 5;
				
				LinearLayout.LayoutParams b2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0.5f
				);
				b2.leftMargin = 5;
				b2.rightMargin = 5;
				
				Button positive = new Button(this);
				Button negative = new Button(this);
				
				if (style == MB_OKCANCEL)
				{
					positive.setId(IDOK);
					positive.setText(android.R.string.ok);
					
					negative.setId(IDCANCEL);
					negative.setText(android.R.string.cancel);
				}
				else
				{
					positive.setId(IDYES);
					positive.setText(android.R.string.yes);
					
					negative.setId(IDNO);
					negative.setText(android.R.string.no);
				}
				positive.setOnClickListener(this);
				negative.setOnClickListener(this);
				
				button_panel.addView(positive, b1);
				button_panel.addView(negative, b2);
				
				layout.addView(button_panel, p2);
			}
		}
		setContentView(layout);
		result_id = IDNOWAIT;
		
		this.instance = this;
		if (timeout > 0)
		{
			scheduleCloseTask(timeout);
		}
	}

	protected void scheduleCloseTask(int timeout)
	{
		if (timeout > 0)
		{
			if (close_timer != null)
			{
				close_timer.cancel();
			}
			
			TimerTask task = new TimerTask()
			{
				@Override
				public void run()
				{
					close_timer = null;
					MessageActivity.close();
				}
				
			};
			close_timer = new Timer();
			close_timer.schedule(task, timeout * 1000);
		}
	}
	
	@Override
	protected void onPause()
	{
		if (close_timer != null)
		{
			close_timer.cancel();
		}
		close_timer = null;
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (result_id == IDNOWAIT)
		{
			result_id = IDCLOSE;
		}
		this.instance = null;
	}
	
	
	
	@Override
	public void onBackPressed()
	{
		result_id = IDCLOSE;
		super.onBackPressed();
	}
	
	public void onClick(View v)
	{
		result_id = v.getId();
		finish();
	}
	
	public static int showMessage(Context ctx, int text)
	{
		return showMessage(ctx, text, 0, MB_NOBUTTON);
	}
	
	public static int showMessage(Context ctx, String text)
	{
		return showMessage(ctx, text, null, MB_NOBUTTON);
	}
	
	public static int showMessage(Context ctx, int text, int title)
	{
		return showMessage(ctx, text, title, MB_NOBUTTON);
	}
	
	public static int showMessage(Context ctx, String text, String title)
	{
		return showMessage(ctx, text, title, MB_NOBUTTON);
	}

	public static int showMessage(Context ctx, int text, int title, int style)
	{
		return showMessage(
			ctx,
			ctx.getResources().getString(text),
			title == 0 ? null : ctx.getResources().getString(title),
			style
		);
	}
	
	public static int showMessage(Context ctx, String text, String title, int style)
	{
		return showMessage(ctx, text, title, style, -1, 0);
	}
	
	public static int showMessage(Context ctx, String text, String title, int style, int timeout, int msg_id)
	{
		close();
		
		long main_thread = Looper.getMainLooper().getThread().getId();
		long cur_thread = Thread.currentThread().getId();
			
		if (instance == null)
		{
			Intent it = new Intent(ctx, MessageActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("style", style);
			it.putExtra("id", msg_id);
			if (style != MessageActivity.MB_YESNO && style != MessageActivity.MB_OKCANCEL)
			{
				it.putExtra("timeout", timeout);
			}
			
			if (title != null)
			{
				it.putExtra("title", title);
			}
			
			if (text != null)
			{
				it.putExtra("message", text);
			}
			ctx.startActivity(it);
		
			
			int counter = 20;
			while (instance == null && cur_thread != main_thread)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
				}
				if (counter-- == 0)
				{
					ewlog.error("Failed to start message activity.");
					return 0;
				}
			}

			if (cur_thread != main_thread && (style == MessageActivity.MB_YESNO || style == MessageActivity.MB_OKCANCEL))
			{
				int count = 0;
				
				while (result_id == IDNOWAIT)
				{
					if (timeout >= 0 && count >= (timeout * 10))
					{
						MessageActivity.close();
						return IDTIMEOUT;
					}
					
					try
					{
						Thread.sleep(100);
					} catch (Exception e)
					{

					}
					count++;
				}
			}
			return cur_thread != main_thread ? result_id : IDNOWAIT;
		}
		return IDERROR;
	}
	
	public static void close()
	{
		if (instance != null)
		{
			instance.sendCloseMessage();
		}
		
		int counter = 20;
		while (instance != null)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (Exception e)
			{
			}
			if (counter-- == 0)
			{
				ewlog.error("Failed to close message activity.");
				instance = null;
				break;
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		return super.handleMessage(msg);
	}
	
}

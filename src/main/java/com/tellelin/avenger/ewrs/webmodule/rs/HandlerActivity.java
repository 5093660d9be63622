package com.tellelin.avenger.ewrs.webmodule.rs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.tellelin.avenger.ewrs.ewlog;

public class HandlerActivity extends Activity implements Handler.Callback
{
	public static final int	AM_CLOSE = -1;
	public static final int AM_USER = 100;
	
	private Handler handler = null;
	
	private boolean is_started = false;
	
	public HandlerActivity()
	{
		handler = new Handler(this);
	}
	
	public HandlerActivity(Handler.Callback hcb)
	{
		handler = new Handler(hcb);
	}
	
	public Handler getHandler()
	{
		return handler;
	}
	
	public boolean isStarted()
	{
		return is_started;
	}
	
	public boolean sendMessage(int msgid)
	{
		return handler.sendEmptyMessage(msgid);
	}
	
	public boolean sendCloseMessage()
	{
		return handler.sendEmptyMessage(AM_CLOSE);
	}
	
	public boolean sendMessageAtTime(int msgid, long uptimeMillis)
	{
		return handler.sendEmptyMessageAtTime(msgid, uptimeMillis);
	}
	
	public boolean sendMessage(Message msg)
	{
		return handler.sendMessage(msg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		is_started = true;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		is_started = false;
	}
	
	// Handler Callback
	public boolean handleMessage(Message msg)
	{
		if (msg.what == AM_CLOSE)
		{
			ewlog.trace("Receive message AM_CLOSE.");
			finish();
		}
		return false;
	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if (
    		keyCode == KeyEvent.KEYCODE_BACK && 
    		Integer.parseInt(Build.VERSION.SDK) < 5 
    	)
    	{
	    	onBackPressed();
	    	return true;

    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed()
    {
    	finish();
    }
	
	
}

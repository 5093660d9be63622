package com.pelvaro.work.broadcastreceiver.rsa.softoken;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvaro.work.rsa.softtoken.IRefreshRSASoftoken;

/**
 * RSA TokenFileBroadcastReceiver to get notified of RSA TokenFile changes.
 * Do refresh of the RSASoftToken on the returned instance of this class.
 */
public class RSATokenFileBroadcastReceiver extends BroadcastReceiver
{
	// Broadcast Intent Action
	private static String RSA_TOKENFILE_REFRESH_INTENT = "citrix.rsa.intent.action.TOKENFILE_REFRESH";

	// Callback to IRefreshRSASoftoken interface.
	IRefreshRSASoftoken m_callback;

	/**
	 * Constructor to set the IRefreshRSASoftoken callback
	 * @param refreshTokenCallback - callback to set
	 */
	public RSATokenFileBroadcastReceiver(IRefreshRSASoftoken refreshTokenCallback)
	{
		// Every received refresh broadcast is passed to this callback.
		this.m_callback = refreshTokenCallback;
	}

	/**
	 * Helper method to register the receiver
	 * @param tokenBroadcastReceiver - receiver to register
	 * @param context - context of registering
	 */
	public static void registerBroadcastReceiver(RSATokenFileBroadcastReceiver tokenBroadcastReceiver, Context context)
	{
		// A null context or receiver makes registration do nothing instead of failing.
		IntentFilter intentFilter = new IntentFilter(RSA_TOKENFILE_REFRESH_INTENT);
		if (context != null && tokenBroadcastReceiver != null)
		{
			context.registerReceiver(tokenBroadcastReceiver, intentFilter);
		}
	}

	/**
	 * Helper method to unregister the receiver.
	 * @param tokenBroadcastReceiver - receiver to unregister
	 * @param context - context of unregistering
	 */
	public static void unregisterBroadcastReceiver(RSATokenFileBroadcastReceiver tokenBroadcastReceiver, Context context)
	{
		// Same null guard as registration; on Android, unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		if (context != null && tokenBroadcastReceiver != null)
		{
			context.unregisterReceiver(tokenBroadcastReceiver);
		}
	}

	/**
	 * Sends a broadcast to all broadcast receivers registered to listen for 
	 * intent RSA_TOKENFILE_REFRESH
	 * @param context - context of broadcast intent sending 
	 */
	public static void sendRSATokenFileRefreshBroadcast(Context context)
	{
		Intent intentTokenFileRefresh = new Intent();
		intentTokenFileRefresh.setAction(RSA_TOKENFILE_REFRESH_INTENT);
		// Unlike the register helpers, context must be non-null here. Receivers registered through
		// registerBroadcastReceiver get this because both use the same action.
		context.sendBroadcast(intentTokenFileRefresh);
	}

	/**
	 * The intent's contents are ignored; any broadcast with the refresh action triggers a refresh.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		m_callback.refreshRSASoftoken();
	}
}

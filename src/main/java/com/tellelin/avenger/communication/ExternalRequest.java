/*
 * Handles a VIEW intent whose URI starts with a fixed prefix by posting a ping packet on the live
 * connection; the activity shows nothing and finishes on every path.
 */
package com.tellelin.avenger.communication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.PingServiceHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ExternalRequest extends Activity
{
	static Logger logger = Logger.getLogger ("ExternalRequest");

	protected void onCreate (Bundle savedInstanceState) 
	{    
		Intent intent = getIntent ();
		String action = intent.getAction ();
		logger.d ("Received intent:" + action);
		super.onCreate (savedInstanceState);
		try
		{
			// A null action throws here and lands in the catch, so the activity still finishes.
			if (!action.equalsIgnoreCase (Intent.ACTION_VIEW)) return;
			
			Uri data = intent.getData ();
			String url = data.toString ();
			logger.d ("received " + url);
			if (url.startsWith ("atworkcnx:///?source=webeas&action="))
			{
				if (KernelService.shtp != null)
				{
					PingServiceHandler psh = new PingServiceHandler ();
					Packet p = new Packet (psh);
					ByteArrayOutputStream os = new ByteArrayOutputStream ();
					p.writeUncounted (os, null);
					// Nothing is sent when KernelService.shtp is null, so the request is dropped
					// with no retry.
					KernelService.shtp.postPacket (ByteBuffer.wrap (os.toByteArray ()));
				}
			}
		}
		catch (Exception e)
		{
			logger.w ("", e);
		}
		finally {
			finish ();
		}
	}

}

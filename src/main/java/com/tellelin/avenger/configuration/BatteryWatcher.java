package com.tellelin.avenger.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.pelvaro.work.log.Logger;

public class BatteryWatcher {
	private static Logger logger = Logger.getLogger( "Battery" );
	private static final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	public static int percent = -1;
	public static int plugged = -1;
	
	/** Get battery percentage and if charging from device sticky broadcast. 
	 *  registerReceiver(null,..) only reads the sticky broadcast without registering a receiver.
	 *   @param ctx
	 */
	public static void get(Context ctx) {
		try {
			// Both values are reset first, so a failure leaves -1 instead of stale readings.
			percent = -1;
			plugged = -1;
			Intent iBattery = ctx.registerReceiver(null, filter);
			int level = iBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = iBattery.getIntExtra(BatteryManager.EXTRA_SCALE, 00);
			// plugged stays -1 whenever level or scale is missing.
			if(level!=-1 && scale!=0) {
				// Integer division truncates: level 45 with scale 50 gives 90, and level 2 with
				// scale 3 gives 66.
				percent = level * 100 / scale;
				plugged = iBattery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			}
		}catch(Exception e) {
			logger.w("", e);
		}
	}
}

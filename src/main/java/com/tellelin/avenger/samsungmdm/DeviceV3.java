/*
 * Caches the device root state and refreshes it on a background thread, at most once per
 * two-minute window.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.pelvaro.work.log.Logger;

public class DeviceV3 {
	static Logger logger = Logger.getLogger("samsungmdm.DeviceV3");


	// Minimum interval between two root detections
	private static final int ROOT_DETECTION_DELAY_MS = 120000; // 2 mins
	/**
	 * Written by the worker thread and read by isRooted(); stays false until a detection
	 * completes.
	 */
	private static  boolean isRooted = false;
	/**
	 * Starting at 0 lets the first refresh run immediately.
	 */
	private static long lastDetectionTime = 0L;
	
	public static boolean isRooted() {
		return isRooted;
	}

	public static void refreshRootStatus( final Context ctx ) {
		// Check and update happen together under the class lock, so callers racing in the same
		// window start one thread only. After a detection at 100000 ms, calls return early until
		// 220000 ms, when the sum no longer exceeds the clock.
		synchronized(DeviceV3.class) {
			long ts = System.currentTimeMillis();
			if( lastDetectionTime + ROOT_DETECTION_DELAY_MS > ts )
				return;
			else
				lastDetectionTime = ts;
		}
		// The timestamp is already set, so a detection that throws is logged and keeps the
		// previous value, and it still holds off the next attempt for two minutes.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					EnterpriseDeviceManager edm = (EnterpriseDeviceManager) ctx.getSystemService("enterprise_policy");
					DeviceInventory di = edm.getDeviceInventory();
					isRooted = di.isDeviceRooted();
				}
				catch (Exception e) {
					logger.w("", e);
				}
			}
		};
		t.start();
	}
}

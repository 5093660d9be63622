/*
 * Manages one shared wakeup alarm. init must run first: it keeps the AlarmManager and a broadcast
 * PendingIntent for WAKEUP_INTENT. set schedules that intent on the elapsed-realtime clock and
 * wakes the device; before init it only logs an error. Because the same PendingIntent is reused,
 * each set replaces the alarm pending from a previous call.
 */
package com.tellelin.avenger.configuration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pelvaro.work.log.Logger;

public class Alarm {
	private static Logger logger = Logger.getLogger( "Alarm" );
	public static final String WAKEUP_INTENT="melveren.EveryWAN.WAKEUP";
	private static PendingIntent pi;
	private static AlarmManager am = null;
    
	static public void init(Context ctx) {
		am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(WAKEUP_INTENT), 0);
	}
	
	static public boolean isInit() {
		return am==null?false:true;
	}
    
    /**
     * Set the alarm in seconds
     * @param seconds delay in seconds (plus 10) until an Alarm Intent is started.
     */
    static public void set(long seconds) {
    	
    	if(!isInit())
    		logger.e("not initialized");
    	else {
	    	synchronized(am) {
	    		// Ten seconds are always added, so set(30) gives time = elapsedRealtime() + 40000
	    		// ms.
	    		seconds += 10;
	    		logger.d("set to " + seconds );
	    	    /* SystemClock.elapsedRealtime() returns the time in milliseconds */
	    	    long time = SystemClock.elapsedRealtime() + seconds * 1000;
	    	    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pi);
	    	}
    	}
    }
}

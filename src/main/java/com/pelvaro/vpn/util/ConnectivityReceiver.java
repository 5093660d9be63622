/*
 * Turns Android connectivity-change broadcasts into Observable notifications through one
 * process-wide instance. A caller registers it with a Context. On each broadcast it marks itself
 * changed and passes the Intent to every Observer that was added.
 */
package com.pelvaro.vpn.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.Observable;

public class ConnectivityReceiver extends Observable {

	private final static ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	/**
	 * Lets unregisterReceiver skip Context.unregisterReceiver when no registration was made.
	 */
	private boolean bregistered = false;

	private ConnectivityReceiver() {
	}

	public static ConnectivityReceiver getInstance() {
		return connectivityReceiver;
	}

	public synchronized void registerReceiver(Context context) {
		bregistered = true;
		context.registerReceiver(broadcastReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public synchronized void unregisterReceiver(Context context) {
		if (bregistered) {
			context.unregisterReceiver(broadcastReceiver);
			bregistered = false;
		}
	}

	private final static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("ConnectivtiyReceiver",
					"network is not connected?"
							+ intent.getBooleanExtra(
									ConnectivityManager.EXTRA_NO_CONNECTIVITY,
									false));
			// notifyObservers does nothing unless setChanged is called first.
			connectivityReceiver.setChanged();
			connectivityReceiver.notifyObservers(intent);
		}
	};
}

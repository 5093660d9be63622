package com.pelvaro.work.activities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.avenger.gui.NPNotification;
import com.tellelin.avenger.monitor.Monitor;

/**
 * Service that shows the connection notification for MAM.
 */
public class MAMService extends Service {
	/**
	 * This is true from onStartCommand until onDestroy. update uses it to choose between starting
	 * the service and refreshing the notification.
	 */
	public static boolean isRunning = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;

	}

	@Override
	public IBinder onBind(final Intent in) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NPNotification.start(this);
		isRunning = true;
		// The service is not restarted after the process dies. In a new process isRunning is false
		// again, so the next update starts it.
		return START_NOT_STICKY;
	}

	/**
	 * Updates the connection state, starting, updating or stopping the service depending on the server type.
	 * 
	 * @param state the new connection state
	 */
	public static synchronized void update(final ConnectionState state) {
		// The state is stored before the server-type check, so it is kept even when the service
		// gets stopped.
		mNotificationState = state;
		// INAVLID, an unset server type, is treated like MAM, so the notification shows before the
		// type is known.
		if (WorkUtils.getServerType(Monitor.getAppContext()) == ServerType.MAM_TYPE
				|| WorkUtils.getServerType(Monitor.getAppContext()) == ServerType.INAVLID) {
			if (!isRunning) {
				startService(mNotificationState);
			}
			else {
				NPNotification.update();
			}
		}
		else {
			stopService();
		}
	}

	public static ConnectionState mNotificationState = ConnectionState.STATE_CONNECTED;

	/**
	 * Starts the service when the server type is MAM or not yet known.
	 * 
	 * @param state the connection state
	 */
	public static synchronized void startService(final ConnectionState state) {
		mNotificationState = state;
		// The check is repeated because startService is public and can be called without going
		// through update.
		if (WorkUtils.getServerType(Monitor.getAppContext()) == ServerType.MAM_TYPE
				|| WorkUtils.getServerType(Monitor.getAppContext()) == ServerType.INAVLID) {
			Intent intent = new Intent(Monitor.getAppContext(), MAMService.class);
			Monitor.getAppContext().startService(intent);
		}
	}

	/**
	 * Stops the service.
	 */
	public static synchronized void stopService() {
		Intent intent = new Intent(Monitor.getAppContext(), MAMService.class);
		Monitor.getAppContext().stopService(intent);
	}

	public enum NotificationState {
		CONNECTED, CONNECTING, DISCONNECTED, ERROR
	}
}

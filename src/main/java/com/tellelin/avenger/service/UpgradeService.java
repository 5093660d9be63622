package com.tellelin.avenger.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UpgradeService extends IntentService {
	private static Logger logger = new Logger("UpgradeService");

	// Action this IntentService can perform
	public static final String ACTION_UPGRADE = "com.tellelin.avenger.action.upgarde";
	public static final String BROADCAST_UPGRADE = "com.tellelin.avenger.broadcast.upgarde";

	public static final String BROADCAST_UPGRADE_STATUS = "com.tellelin.avenger.broadcast.upgarde.status";
	// Parameters for the actions
	public static final String EXTRA_PARAM_SERVER_NAME = "com.tellelin.avenger.extra.servername";
	private static final int MAX_RETRIES = 3;

	/**
	 * Starts this service to perform the upgrade action for the given server. If
	 * the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	public static void startActionUpgrade(Context context, String servername) {
		final Intent intent = new Intent(context, UpgradeService.class);
		intent.setAction(ACTION_UPGRADE);
		intent.putExtra(EXTRA_PARAM_SERVER_NAME, servername);
		context.startService(intent);
	}

	public UpgradeService() {
		super("UpgradeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		logger.d("UpgradeService: +++++++++++starting service +++++++++++++");
		// The intent may be null, in which case nothing is done.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_UPGRADE.equals(action)) {

				// Crypto providers are initialised before the server lookup on every upgrade
				// request.
				SecurityUtil.initCryptoProviders();

				final String serverName = intent
						.getStringExtra(EXTRA_PARAM_SERVER_NAME);
				handleActionUpgrade(serverName);
			}
		}
	}

	/**
	 * Handle the upgrade action in the provided background thread, retrying
	 * with exponential backoff, and broadcast the resulting status.
	 */
	private void handleActionUpgrade(final String servername) {
		// Up to MAX_RETRIES + 1 = 4 attempts. A delay of 2^retryCnt * 100 ms comes before each
		// attempt, including the first: 100, 200, 400, 800 ms.
		int retryCnt = 0;
		boolean bStatus = false;
		do {
			logger.d("UpgradeService: sleeping: "
					+ (long) Math.pow(2, retryCnt) * 100);
			try {
				Thread.sleep((long) Math.pow(2, retryCnt) * 100);
			} catch (InterruptedException e) {
			}

			// Only NetworkDiscoveryException counts as a failed attempt. Any other exception
			// leaves this method, and no status broadcast is sent.
			try {
				logger.d("UpgradeService: starting the ADS task");
				TellelinHelper.getServerInfoFromTellelinDatabase(this,
						servername);
				logger.d("UpgradeService: finished the ADS task");
				bStatus = true;
			} catch (NetworkDiscoveryException e) {
				logger.e("UpgradeService: some exception ", e);
				bStatus = false;
			}

			if (bStatus) {
				logger.d("UpgradeService: finished the ADS task with Success....");
			}
			logger.d("UpgradeService: finished the ADS task. Retry Count == : "
					+ retryCnt);
			// Success stops the loop at once. A failure retries only while retryCnt is below
			// MAX_RETRIES.
			if (!bStatus && retryCnt < MAX_RETRIES) {
				retryCnt++;
			} else {
				break;
			}
		} while (true);

		// Sent through LocalBroadcastManager, so only receivers in this process get the final
		// boolean status.
		final Intent intentupgrade = new Intent(BROADCAST_UPGRADE);
		intentupgrade.putExtra(BROADCAST_UPGRADE_STATUS, bStatus);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentupgrade);
		logger.d("UpgradeService: finished the ADS task with status : "
				+ bStatus);
	}
}

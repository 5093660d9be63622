/*
 * Decides whether the user may accept an untrusted server certificate, and shows a dialog telling
 * the user that acceptance is not allowed. The decision uses four flags that init reads from
 * DiscoveryManager for the application context and caches in fields; reset clears only the
 * initialised flag, so the next decision re-reads all four. The alert builds an AlertDialog on the
 * UI thread through the UI callback from ActivitiesManager. It reports through the runnable's
 * completion callback when the user presses OK or cancels, or at once when no activity is found.
 */
package com.pelvaro.work.certificatehandling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.view.View;
import android.widget.Button;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.gui.CenteredAlertDialogView;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.monitor.Monitor;

public class ServerCertCheckEnforcer {
	private static final Logger m_logger = Logger.getLogger(ServerCertCheckEnforcer.class);
	
	/**
	 * Set by init; when false, isUntrustedServerCertAcceptAllowed reloads all four flags before
	 * deciding.
	 */
	private boolean mbInitialised = false;
	/**
	 * Policy for the normal path, consulted only when neither discovery error flag is set.
	 */
	private boolean mbStrictServerCertCheckEnforced = false;
	/**
	 * Policy consulted instead of the normal one when discovery failed without a network error.
	 */
	private boolean mbAGStrictServerCertCheckEnforced = false;
	/**
	 * A network error during auto discovery overrides both policies and forbids acceptance.
	 */
	private boolean mbAutoDiscoverNetworkErrorOccured = false;
	private boolean mbAutoDiscoverErrorOccured = false;
	
	public ServerCertCheckEnforcer() {
		this.init();
	}
	
	
	/**
	 * The cached flags are kept; the next decision re-reads them, so later DiscoveryManager values
	 * are picked up.
	 */
	public void reset() {
		mbInitialised = false;
	}
	
	/**
	 * Reads the four values in one pass using the application context from Monitor; the
	 * constructor calls it, so a new instance starts with current values.
	 */
	private void init() {
		Context context = Monitor.getAppContext();
		
		this.mbInitialised = true;
		this.mbStrictServerCertCheckEnforced = DiscoveryManager.getCheckServerCert(context);
		this.mbAGStrictServerCertCheckEnforced = DiscoveryManager.getAGCheckServerCert(context);
		this.mbAutoDiscoverNetworkErrorOccured = DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(context);
		this.mbAutoDiscoverErrorOccured = DiscoveryManager.getDiscoveryExceptionOccured(context);
	}
	
	/**
	 * Returns true only when acceptance is permitted. Traced cases: network error set gives false
	 * whatever the policies; no errors and a non-strict normal policy give true; discovery error
	 * only with a strict AG policy gives false. The three branches cover every combination of the
	 * two error flags.
	 */
	public boolean isUntrustedServerCertAcceptAllowed() throws DeliveryServicesException {
		boolean bUntrustedServerCertAcceptAllowed = false;
		
		if (!this.mbInitialised) {
			this.init();
		}
		
		if (!this.mbInitialised) {
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
		}
		else {
			if (this.mbAutoDiscoverNetworkErrorOccured) {
				bUntrustedServerCertAcceptAllowed = false;
			}
			else if (!this.mbAutoDiscoverNetworkErrorOccured && !this.mbAutoDiscoverErrorOccured) {
				//No error condition for now. Fall back to Normal behaviour.
				if (!this.mbStrictServerCertCheckEnforced) {
					bUntrustedServerCertAcceptAllowed = true;
				}
				else {
					bUntrustedServerCertAcceptAllowed = false;
				}
			}
			else if (!this.mbAutoDiscoverNetworkErrorOccured && this.mbAutoDiscoverErrorOccured) {
				//Discovery error occurred. So we need to check if the AG cert check policy is a strict one or not.
				if (!this.mbAGStrictServerCertCheckEnforced) {
					bUntrustedServerCertAcceptAllowed = true;
				}
				else {
					bUntrustedServerCertAcceptAllowed = false;
				}
			}
		}
		
		return bUntrustedServerCertAcceptAllowed;
	}
	
	
	
	/**
	 * Throws before posting anything when no activity is available; otherwise hands the dialog
	 * work to the UI callback.
	 */
	public void alertUserAboutServerCertCheckPolicy(final SslCertificate sslServerCert) throws DeliveryServicesException {
		Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
		if(activity == null) {
			m_logger.e("alertUserAboutServerCertCheckPolicy can't work because m_handler is null.");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
		}

		try {
			ActivitiesManager.getInstance().getUiCallback().runOnUiThread(new IUIActivityThreadRunnable() {
				@Override
				public void run(IUIActivityCallback uiCallback, IUIActivityThreadRunnableCallback callback) {
					//Get the activity again, this one may be much more accurate.
					final Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
					// The current activity is looked up again on the UI thread; when none is found
					// the completion callback still fires, so the calling side is notified.
					if (activity != null) {
						final Resources resources = activity.getResources();
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						
						//-------------------------------------------------------------------
						// Alert Dialog Row 1
						//-------------------------------------------------------------------
						final AlertDialog viewCertDialog = builder.create();
						viewCertDialog.setTitle(resources.getString(R.string.certNotTrustedDialogTitle));
						
						viewCertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						//-------------------------------------------------------------------
						// Alert Dialog Row 2
						//-------------------------------------------------------------------
						viewCertDialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(activity, R.string.certAcceptNotAllowedDialogMessage));
						
						//-------------------------------------------------------------------
						// Alert Dialog Row 3
						//-------------------------------------------------------------------

						viewCertDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.strOk), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								callback.notifyBackgroundThreadOnCompletion();
							}
						});					
						
						// Cancelling (back key or touch outside) reports completion just as OK
						// does, so the wait ends however the dialog is closed.
						viewCertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								callback.notifyBackgroundThreadOnCompletion();
								
							}
						});
						
						// The neutral button gets an empty listener here only so that AlertDialog
						// creates it; its working handler is attached in onShow.
						viewCertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, resources.getString(R.string.strViewCert), new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								
							}
						});
						
						viewCertDialog.setOnShowListener(new DialogInterface.OnShowListener() 
						{
							@Override
							public void onShow(DialogInterface dialogI) 
							{
								// getButton returns the button only once the dialog is shown.
								// Replacing its View listener bypasses AlertDialog's automatic
								// dismiss, so viewing the certificate opens a second dialog on top
								// while this one stays open.
								Button b = viewCertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
								b.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
										final AlertDialog certInfoAlertDialog = CertificateUtility.getSecurityInfoAlertDialog(activity, sslServerCert, true);
										certInfoAlertDialog.show();
									}
								});
							}
						});
						
						//-------------------------------------------------------------------
						// Build and show the alert dialog to the user
						//-------------------------------------------------------------------
						viewCertDialog.show();
					}
					else {
						//No Activity found. Nothing to be done.
						callback.notifyBackgroundThreadOnCompletion();
					}
				}
			});
		}
		catch(DeliveryServicesException e) {
			e.printStackTrace();
			m_logger.e("alertUserAboutServerCertCheckPolicy failed.");
			// Posting failures are logged and rethrown with the same alert status the caller gets
			// when no activity exists.
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
		}
	}
}

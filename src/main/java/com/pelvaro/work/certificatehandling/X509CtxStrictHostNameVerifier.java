/*
 * Checks a server host name against the certificate's common names and subject alternative names
 * with Apache's strict verifier, and tells the user through a dialog when they don't match. A host
 * with a trailing dot gets a second try without the dot before it counts as a mismatch. On
 * mismatch, a dialog listing the certificate's distinct names and the requested host is handed to
 * the UI thread through ActivitiesManager. verify then throws CertificateHostNameMismatchException
 * whether or not the dialog could be posted.
 */
package com.pelvaro.work.certificatehandling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.gui.CenteredAlertDialogView;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;

import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class X509CtxStrictHostNameVerifier extends AbstractVerifier {
	private static final Logger m_logger = Logger.getLogger(X509CtxStrictHostNameVerifier.class);
	/**
	 * One shared instance serves every call, including the retry.
	 */
	private static final StrictHostnameVerifier verifier = new StrictHostnameVerifier();
	
	@Override
	public void verify(String host, String cns[], String subjectAlts[]) throws SSLException {
		try {
			verifier.verify(host, cns, subjectAlts);
		}
		catch (SSLException ex) {
			boolean alertUser = true;
			
			//Retry with the host name without its trailing ".".
			if ((!TextUtils.isEmpty(host)) && host.endsWith(".")) {
				try {
					verifier.verify(host.substring(0, host.length()-1), cns, subjectAlts);
					alertUser = false;  //Host name matches without the trailing ".", so no alert and no exception.
				}
				catch (SSLException ex2) {
					ex2.printStackTrace();
				}
			}
			
			// Alert failures are only printed, so the exception below is thrown even when no
			// dialog can be shown; it carries the first failure's message, not the retry's.
			if (alertUser) {
				try {
					alertUserHostNameMismatch(host, cns, subjectAlts);
				}
				catch (DeliveryServicesException ex3) {
					ex3.printStackTrace();
				}
				throw new CertificateHostNameMismatchException(ex.getMessage());
			}
		}
	}
	
	/**
	 * Throws when no activity exists; otherwise the dialog is built on the UI thread, and the
	 * completion callback fires on OK, on cancel, or at once if no activity is found there.
	 */
	private static void alertUserHostNameMismatch(final String host, final String[] cns, final String[] subjectAlts) throws DeliveryServicesException {
		Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
		if(activity == null) {
			m_logger.e("alertUserHostNameMismatch can't work because m_handler is null.");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
		}

		try {
			ActivitiesManager.getInstance().getUiCallback().runOnUiThread(new IUIActivityThreadRunnable() {
				@Override
				public void run(IUIActivityCallback uiCallback, IUIActivityThreadRunnableCallback callback) {
					//Get the activity again, this one may be much more accurate.
					final Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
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
						StringBuilder hostNamesInCert = new StringBuilder();
						HashSet<String> hostNamesSet = getHostNamesInCert(cns, subjectAlts);
						int numOfHostNamesInCert = hostNamesSet.size();
						int i=0;
						
						// Joins the names with ", " and no trailing separator, so {a, b} gives "a,
						// b"; HashSet order is unspecified, so the order in the message can vary.
						for(String hostName: hostNamesSet) {
							hostNamesInCert.append(hostName);
							i++;
							if (i<numOfHostNamesInCert) {
								hostNamesInCert.append(", ");
							}
						}

						String owner = hostNamesInCert.toString();
						// The first format argument is the certificate's names and the second the
						// requested host; a null or empty host becomes an empty string.
						final String hostNamesInCertString = activity.getResources().getString(R.string.certHostNameMismatchDialogMessage, ((TextUtils.isEmpty(owner))?"":owner),((TextUtils.isEmpty(host))?"":host));
						viewCertDialog.setView(CenteredAlertDialogView.getAlertDialogMessageView(activity, hostNamesInCertString));
						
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
						
						viewCertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								callback.notifyBackgroundThreadOnCompletion();
								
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
			m_logger.e("alertUserHostNameMismatch failed.");
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
		}
	}
	
	private static HashSet<String> getHostNamesInCert(final String[] cns, final String[] subjectAlts) {
		// A set drops duplicates, so cns [h] and subjectAlts [h, w] give {h, w}; with both arrays
		// null or empty the set is empty and the message shows no certificate names.
		HashSet<String> hostNames = new HashSet<String>(10);
		
		// Names are collected from the CNs and the subject alternative names. Either may be
		// absent.
		if ((cns != null && cns.length > 0) || (subjectAlts != null && subjectAlts.length > 0)) {
			if (cns != null && cns.length > 0) {
				for(String cn : cns) {
					hostNames.add(cn);
				}
			}
			
			if((subjectAlts != null) && (subjectAlts.length > 0)) {
				for(String subAlt : subjectAlts ){
					hostNames.add(subAlt);
				}
			}
		}
		
		return hostNames;
	}
}

/*
 * Runs device enrollment, de-enrollment and re-enrollment for the agent, with the slow network
 * steps on background threads and UI work posted back with runOnUiThread. On the enrollment path,
 * enroll checks the user against the server, saves the connection settings and then either opens
 * the terms viewer or calls provision, which hands off to the EMM provider. postEnroll then starts
 * KernelService and waits on KernelService.enrollPendingQueue for a signal that the certificate
 * was installed before onDeviceAdminSet picks the next screen. reEnroll calls deEnroll and retries
 * while device admin stays active, using a static retry counter.
 */
package com.tellelin.avenger.enroll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.Result;
import com.pelvaro.work.common.AGUserCertificateClient;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.SharedPreferencesUtils;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Pwd;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.AdminUtil;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;
import com.tellelin.avenger.gui.MDMUIManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class EnrollClient {
	
	private static Logger logger = Logger.getLogger("EnrollClient");
	
	/**
	 * Static, so every reEnroll call in the process shares one budget. It is only decremented in
	 * retryReEnroll, which allows at most three retries after the first attempt.
	 */
	private static int retriesRemainingForReEnroll = 3;
	
	/**
	 * Without a network it shows an alert and stops. Otherwise it shows a progress dialog, runs
	 * deEnroll on a worker thread (deEnroll blocks for about 15 seconds) and checks the outcome on
	 * the UI thread.
	 */
	public static void reEnroll(final Activity context) {
		final Context ctx = context;
		if (!Utils.isNetworkAvailable(context.getApplicationContext())) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					Utils.displayAlertInAgent(context, context.getString(R.string.strNeedNetworkToReEnroll), null);
				}
			});
			return;
		}		
		
		// The dialog is the signal for the later check: the outcome is only acted on if this
		// dialog is still showing when deEnroll returns.
		final ProgressDialog progressDialog = ProgressDialog.show(ctx,
				null, 
				context.getString(R.string.deEnrollInProgress));		
		
		Thread thread = new Thread(new Runnable() {
			public void run() {				
				
				// deEnroll logs and swallows its own exceptions, so control always reaches the
				// UI-thread check below.
				deEnroll(context.getApplicationContext());
				
				context.runOnUiThread(new Runnable() {
					public void run() {
						
						try {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
								
								// Device admin still being active after the wipe is treated as a
								// failed de-enrollment. If admin is gone, the activity simply
								// finishes.
								if (!AdminUtil.isAdminActive(context.getApplicationContext(), logger)) {
									context.finish();
								}
								else {
									
									//do retries for re-enroll
									if (retriesRemainingForReEnroll > 0) {
										logger.d("Re-enroll failed. Retrying...");
										// Recurses through reEnroll, so each retry repeats the
										// network check, the dialog and the 15-second wait.
										retryReEnroll(context);
									}
									else {
										logger.d("Re-enroll failed.");
										//Clearly we are in bad state. Display an alert
										Utils.displayAlertInAgent(context, context.getString(R.string.strReEnrollFailed));
									}
								}
							}
						}
						catch (Exception exception) {
							// Dismissing or finishing can throw if the OS has already destroyed
							// the activity. The task is moved to the back instead of letting the
							// app crash.
							logger.e("", exception);
							
							// In case of activity being destroyed/finished by OS in low/no memory we just don't want to crash the app and report error to user
							context.moveTaskToBack(true);
						}
					}
				});
			}
		});
		
		thread.start();
	}
	
	
	/**
	 * The guard repeats the caller's check so the counter can never go below zero.
	 */
	private static void retryReEnroll(Activity context) {
		if (retriesRemainingForReEnroll > 0) {
			//try again to re-enroll
			retriesRemainingForReEnroll --;
			reEnroll(context);
		}
	}
	
	/**
	 * Resets the terms acceptance flag first, so the first-time-use flow will ask for acceptance
	 * again. The clear-task and new-task flags start FTUActivity in a fresh task with no earlier
	 * screens behind it.
	 */
	public static void startReEnrollment(Context context) {
		EnrollUtil.setTANDCAcceptanceStatus(false, context);
		Intent intent = new Intent(context, FTUActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);					
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);		
	}
	
	/**
	 * Schedules a selective wipe without waiting for a reply, then wakes KernelService so it can
	 * act on it. Any exception is logged and not rethrown.
	 */
	public static void deEnroll(Context context) {
		try {
			//request a selective wipe to de-enroll
			TellelinHelper.scheduleSelectiveWipeNoResponse(context);
			//Sleep for 15 seconds giving time for disconnection
			Intent startupIn = new Intent(context, KernelService.class);
			startupIn.putExtra("wakeup", true);
			context.startService(startupIn);
			// Fixed 15000 ms pause that gives the service time to disconnect. The calling thread
			// blocks, which is why reEnroll calls this off the UI thread.
			SHTP.Sleep(15000);			
		} catch (Exception e) {
			logger.e("", e);
		}
	}	
	
	/**
	 * Opens MDMUIManager with the mam extra set and finishes the calling activity, so Back does
	 * not return to it.
	 */
	public static void enrollPostFTU(final Activity context) {
		//Show newly created MDM Enrolled page
		Intent intent = new Intent(context, MDMUIManager.class);
        intent.putExtra("mam", true);
        context.startActivity(intent);
        context.finish();		
	}
	
	/**
	 * Same as the full overload with checkServer false, which skips loading the enrollment modes.
	 */
	public static void enroll(final Activity context, final String upn, final String ip,
			final int port, final boolean usePortSSL, final String path,
			final String password, final String PIN, final String token,
			final boolean checkUser, final boolean autoDiscovered) {
		enroll(context, upn, ip, port, usePortSSL, path,
				password, PIN, token,
				checkUser, autoDiscovered, false);
	}
	
	/**
	 * Returns at once. The server work runs on a new thread, and the progress dialog is dismissed
	 * on the UI thread at the very end of that thread's run, whichever branch was taken.
	 */
	public static void enroll(final Activity context, final String upn, final String ip,
			final int port, final boolean usePortSSL, final String path,
			final String password, final String PIN, final String token,
			final boolean checkUser, final boolean autoDiscovered, final boolean checkServer) {

		final Context ctx = context;
		
		try {
			final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.connection));
			
			// Carries every enrollment parameter forward, either to provision or into the terms
			// viewer intent, so the later step gets the same values.
			final Bundle extras = new Bundle();
			extras.putString("upn", upn);
			extras.putString("ip", ip);
			extras.putInt("port", port);
			extras.putString("path", path);
			extras.putBoolean("usePortSSL", usePortSSL);
			extras.putString("password", password);
			extras.putString("pin", PIN);
			extras.putString("token", token);
			extras.putBoolean("checkUser", checkUser);
			extras.putBoolean("autoDiscovered", autoDiscovered);
			extras.putBoolean("checkServer", checkServer);
			
			Thread thread = new Thread(new Runnable() {
				public void run() {
					
					// A failure to load the enrollment modes is only logged. The user check still
					// runs afterwards.
					if (checkServer) {
						try { //add exception handling if things are not initialized well
							if (!TellelinHelper.loadZDMAttributes(context, ip)) {
								throw new IllegalStateException("Failed to load enrollment modes!");
							}
						} catch (NetworkDiscoveryException e) {
							logger.e("", e);
						} catch (IllegalStateException e) {
							logger.e("Invalid server name error caused failure to load enrollment modes!", e);
						} catch (Exception e) {
							logger.e("", e);
						}
					}
					
					EnrollUtil.USER_STATUS ret = EnrollUtil.checkUser(ctx, ip, port, usePortSSL, DiscoveryManager.getCheckServerCert(context),
							path, upn, password);
					// With checkUser false, a DENIED answer is turned into AUTHORIZED. Every other
					// status is kept as it is.
					if (!checkUser && ret == EnrollUtil.USER_STATUS.DENIED) {
						//ignore, user not allowed to use server, since we disabled checkUser
						ret = EnrollUtil.USER_STATUS.AUTHORIZED;
					}
					final SharedPreferences settings = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
					// The useCert preference defaults to true, so a server counts as legacy only
					// when false was stored explicitly.
					final boolean isLegacyServer = !settings.getBoolean("useCert", true);
					File termsCondition;
					SharedPreferences.Editor editor = settings.edit();
					
					boolean isTestMode = false;
					// Reads the system property log.dev.Tellelin.AD.Untrusted through reflection.
					// Any failure, including a missing class or method, leaves test mode off.
					try {
						Class<?> c = Class.forName("android.os.SystemProperties");
						Method get = c.getMethod("get", String.class);
						isTestMode = ((String)get.invoke(c, "log.dev.Tellelin.AD.Untrusted")).equals("true");
					} catch (Exception ignore) {							
					}
					
					if (isTestMode) {
						ret = EnrollUtil.USER_STATUS.UNTRUSTED;
						DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, true);
					}		
					
					// An untrusted result saves nothing. Closing the alert restarts the
					// first-time-use flow in a cleared task and finishes this activity.
					if (ret == EnrollUtil.USER_STATUS.UNTRUSTED) {
						context.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Utils.displayAlertInAgent(context, context.getString(R.string.autentTrustError), new Utils.IOnDialogCanceled() {
									@Override
									public void onDialogCanceled() {
										Intent intent = new Intent(context, FTUActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);					
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										context.startActivity(intent);
										context.finish();
									}
								});
							}
						});
					}
					else if (ret == EnrollUtil.USER_STATUS.DENIED || ret == EnrollUtil.USER_STATUS.NETWORK_ERROR || ret == EnrollUtil.USER_STATUS.SERVER_TIMEOUT || ret == EnrollUtil.USER_STATUS.NOTAFW) {
						// Maps the failure status to a message: NETWORK_ERROR to autentError,
						// SERVER_TIMEOUT to the timeout text, NOTAFW to the Android-work text, and
						// DENIED to autentFailure.
						final int errorMsg;
						if (ret == EnrollUtil.USER_STATUS.NETWORK_ERROR) {
							errorMsg = R.string.autentError;
						} else if (ret == EnrollUtil.USER_STATUS.SERVER_TIMEOUT) {
							errorMsg = R.string.strErrorTimedOutMessage;
						} else if (ret == EnrollUtil.USER_STATUS.NOTAFW) {
							errorMsg = R.string.strAndroidWorkNotEnabled;
						} else {
							errorMsg = R.string.autentFailure; 
						}		
						
						context.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Utils.displayAlertWithReportAndOkInAgent(
										context,
										context.getString(errorMsg), 
										null);
							}
						});
						
						// Even on failure, the remember flag and the address are saved. The
						// password is stored only for a legacy server and erased otherwise.
						editor.putBoolean("remember", true);
						if (isLegacyServer) {
							Pwd.set(ctx, editor, password);
						} else {
							Pwd.erase(ctx, editor);
						}
						editor.putString("ip", ip);
						editor.commit();
					} else {
						try {
							// The user-specific end-user policy is tried first. The general terms
							// are fetched only when that returns null, and null from both means
							// there are no terms to show.
							termsCondition = EnrollUtil.getEndUserTermsPolicy(ctx, ip, port, usePortSSL, path, upn);
							if (termsCondition == null) {
								termsCondition = EnrollUtil.getTermsAndConditions(ctx, ip, port, usePortSSL, path);
							}
							editor.putBoolean("remember", true);
							if (isLegacyServer) {
								Pwd.set(ctx, editor, password);
							} else {
								Pwd.erase(ctx, editor);
							}
							
							// The user name goes into GenericSecretVault, not into the FileConn
							// preferences.
							GenericSecretVault.setStringValue(ctx, "username", upn);
							
							editor.putString("ip", ip);
							editor.putInt("port", port);
							editor.putBoolean("usePortSSL", usePortSSL);
							editor.putString("path", path);						
							editor.commit();
							
							// Certificates from any earlier enrollment are removed before the new
							// one is provisioned.
							Cert.deleteCerts(ctx);
							if (AGUserCertificateClient.getCertificateId(ctx) != null) {
								AGUserCertificateClient.deleteCertificateId(ctx);
							}
							
							logger.d("termsCondition " + termsCondition);
							if (termsCondition == null) {
								provision(context, upn, password, token, PIN, extras);									
							} else {
								File file = new File(termsCondition.getAbsolutePath());
								Intent termsIntent = new Intent(Intent.ACTION_VIEW,Uri.fromFile(file));
								termsIntent.setClass(ctx, TermsAndConditionsViewerPdfNet.class);
								String BaseURL = "http" + (usePortSSL ? "s" : "") + "://" + ip + ":" + port + "/" + path;
								termsIntent.putExtra("token", token);
								termsIntent.putExtra("condition", true);
								termsIntent.putExtra("BaseURL", BaseURL);
								termsIntent.putExtra("password", password);
								termsIntent.putExtra("pin", PIN);
								termsIntent.putExtra("User", upn);
								termsIntent.putExtra("BookPath", termsCondition.getPath());
								termsIntent.putExtra("SP", 0);
								termsIntent.putExtras(extras);
								// The viewer opens only if the app is in the foreground, but this
								// activity is finished either way.
								if (Utils.isTellelinAppRunningInForeground(context.getPackageName(), ctx)) {
									ctx.startActivity(termsIntent);
								}
								context.finish();
							}
						} catch (Exception e) {
							// Any failure while fetching terms or saving settings shows a retry
							// dialog. An SSL certificate mismatch gets its own message; every
							// other error uses the trust-error text.
							context.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									AsyncTaskStatus errorCode = Result.getErrorCode(e);
									if (errorCode == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
										// The activity passed to enroll must implement
										// IUIActivityCallback, or this cast throws on the UI
										// thread.
										Utils.showReportDialogWithRetry(
												(IUIActivityCallback) context, 
												context,
												ctx.getString(R.string.strCertificateMismatchError), 
												-1, 
												null);
									} else {
										Utils.showReportDialogWithRetry(
												(IUIActivityCallback) context, 
												context,
												ctx.getString(R.string.autentTrustError), 
												-1, 
												null);
									}
								}});
						}
					}
					
					// Runs after every branch. If the activity has already been destroyed, the
					// task is moved to the back instead of crashing.
					context.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
							catch (Exception exception) {
								logger.e("", exception);
								
								// In case of activity being destroyed/finished by OS in low/no memory we just don't want to crash the app and report error to user
								context.moveTaskToBack(true);
							}
						}					
					});
				}
			});
			
			thread.start();			
		} catch (Exception e) {
			logger.e("", e);
		}
	}
	
	/**
	 * The EMM type is chosen from the context on each call, and provisioning is handed off to that
	 * provider.
	 */
	public static void provision(Activity context, String upn, String password, String token, String PIN, Bundle extras) {
		EMMProviderFactory.getEMMType(context).provision(context, upn, password, token, PIN, extras);
	}
	
	/**
	 * Starts KernelService with the credentials and blocks the calling thread for up to 120
	 * seconds, waiting for the certificate-installed signal.
	 */
	public static void postEnroll(final Activity context, String upn, String password, String token, String PIN) {
		
		final String user = upn;
		final String pass = password;
		try {
			// clear logs for the previous login
			Logger.resetLoggingAfterAccountCreation();

			// Clearing first ensures the poll below only sees a signal sent after this service
			// start.
			if( !KernelService.enrollPendingQueue.isEmpty() ) {
				KernelService.enrollPendingQueue.clear();
				// if we had a leftover from the previous failure, clear it.
				logger.d("Cleared enrollmentPengingQueue before blocking for cert arrival."); 
			}

			Intent inte = new Intent(context, KernelService.class);
			
			// The enrolled, rooted, device-id and terms-accepted flags are all stored before the
			// service is started.
			WorkUtils.setMDMEnrolled(context, true);

			WorkUtils.setRooted(context, Util.isRooted(context));
			WorkUtils.setDeviceId(context, Util.getUniqueId(context));
			
			//Set TANDC acceptance status to true
			EnrollUtil.setTANDCAcceptanceStatus(true, context);
			
			inte.putExtra("pass", pass);
			inte.putExtra("token", token);
			inte.putExtra("pin", PIN);
			inte.putExtra("up", true);
			context.startService(inte);
			
			// poll returns null after the timeout. Both null and false lead to the
			// IllegalStateException and the enrollment-incomplete alert.
			Boolean isEnrollmentFinished = KernelService.enrollPendingQueue.poll(120, TimeUnit.SECONDS);
			if( isEnrollmentFinished != null && isEnrollmentFinished == true ) {
				if (WorkUtils.isAGClientCertEnabled(context)) {
					TellelinHelper.getAGUserCertificate(context);
				}
				onDeviceAdminSet(context, user, pass);
			} else {
				throw new IllegalStateException("Enrollment certificate did not get installed.");
			}			
		}
		catch(java.lang.InterruptedException e1) {
			// An interrupt only restores the thread's interrupt flag. No alert is shown in that
			// case.
			Thread.currentThread().interrupt();
		}
		catch(Exception e1) {
			// A certificate that did not arrive is logged as a debug line, anything else as an error;
			// both end in the enrollment-incomplete alert.
			if (e1 instanceof IllegalStateException)
				logger.d("Enrollment failed: " + e1);
			else
				logger.e("Enrollment failed", e1);
			context.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Utils.displayAlertWithReportAndOkInAgent(
							context, 
							context.getString(R.string.enrollmentIncomplete), 
							new Utils.IOnDialogCanceled() {							
								@Override
								public void onDialogCanceled() {}
							});
				}});
		}
	}	
	
	/**
	 * Chooses the screen after enrollment. If an AppC URL is set and the device is not shared, it
	 * opens the MAM account re-enroll screen (when an account exists) or the add-account screen.
	 * Otherwise it removes any MAM account and opens the web store. The activity is finished on
	 * every path.
	 */
	public static void onDeviceAdminSet(Activity context, String user, String pass) {
		boolean mamAccountConfigured = MAMHelper.isAnyMAMAccountConfigured(context);
		
		logger.d("Entered onDeviceAdminSet");
		if( !TextUtils.isEmpty( WorkUtils.getAppCURL(context) ) && SharedDevice.getStatus(context) == SharedDevice.STATUS_NOT_SHARED ) {
			Intent intent;
			if (mamAccountConfigured) {
				intent = MAMHelper.getMAMAccountReEnrollIntent(context, WorkUtils.getAppCURL(context), user, pass);
				logger.d("Starting MAM Activity intent");
				context.startActivity(intent);
				context.finish();
			}
			else {
				// The shared activity lock is taken only before the add-account screen, not before
				// the re-enroll one.
				TellelinHelper.getSharedActivityLock();
				logger.d("Getting MAM Account Intent");
				intent = MAMHelper.getMAMAccountAddIntent(context, WorkUtils.getAppCURL(context), user, pass);
				context.startActivity(intent);
				context.finish();
			}
		}
		else {
			logger.d("AppCURL: " + WorkUtils.getAppCURL(context) + " and SharedDevice is: 0");
			if (mamAccountConfigured) {
				MAMHelper.deleteAnyMAMAccountConfigured(context);
			}
			Intent launchPadintent = LaunchIntentClient.getWebStoreLaunchIntent(context);
			launchPadintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchPadintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// reinitialize cached policy values
			SharedPreferencesUtils.PolicyFile.setSharedPreferencePolicyJSON(context.getApplicationContext(), null);
			MDMSharedPrefUtils.setInitialValues(context);
			// As with the terms viewer, the launcher only opens while the app is in the
			// foreground, but the activity finishes regardless.
			if (Utils.isTellelinAppRunningInForeground(context.getPackageName(), context)) {
				context.startActivity(launchPadintent);
			}
			context.finish();
		}
	}
}

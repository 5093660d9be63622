/*
 * Starts and stops the VPN service for a profile, and waits for the service to report an outcome.
 * startVPNService first checks the profile's gateway auth result. It then either asks the user for
 * VPN permission and launches the service from the UI thread while the caller blocks on m_synLock,
 * or, after enableRestart, launches it from a new LooperThread without prompting or waiting.
 * Callbacks from getVPNCallBack are registered with the shared VpnServiceMessenger around each
 * launch or stop. Restart threads share s_restartLooper, so each successful restart quits the
 * looper of the one before it.
 */
package com.pelvaro.work.vpnutils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;

import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerData;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.gui.AlertHandler;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.tellelin.avenger.R;
import com.tellelin.avenger.monitor.Monitor;

import java.util.ArrayList;

public class VPNServiceClient {

	private static final Logger            m_logger     = Logger.getLogger(VPNServiceClient.class);
	/**
	 * Monitor that the starting thread waits on in handleVPNPrepareSuccess; the launch-failure
	 * path and every VPN event callback except onVPNRestartDemanded call notifyAll on it.
	 */
	private  Object m_synLock = new Object();
	/**
	 * Set only when the user accepts the system VPN permission dialog; startVPNService resets it
	 * before each prepare.
	 */
	private boolean m_bVPNServicePrepareSuccess=false;
	/**
	 * Set by enableRestart and cleared by a LooperThread after a successful launch; while it is
	 * true, startVPNService skips the permission prepare step.
	 */
	private boolean mVpnServiceRestartNeeded = false;
	/** Looper of the last restart thread whose messenger the service uses. */
	private static Looper s_restartLooper = null;

	public VPNServiceClient(){}

	/**
	 *  Checks if VPN service launch intent  returns null and launches  the VPN service
	 */
	public void startVPNService(final DSClientExecutionContext context, final ProfileData profileData, final ArrayList<String> vpnAllowedAppList)
	throws DeliveryServicesException {

		//If VPN service already connected does nothing.
		if ( VpnServiceMessenger.instance().isConnected() ) {
			return;
		}

		// Cleared when the auth data is missing, when the session is not VPN capable, or when it
		// is VPN capable but no configuration is available; a launch is attempted only while this
		// stays true.
		boolean bCanStartVPNService = true;
		final AGAuthenticationInfo authInfo = profileData.m_agInfo.getAGAuthInfo();
		if(authInfo != null) {
			AgAuthResult authResult = authInfo.getAuthResult();
			if(authResult != null) 
			{
				IVPNConfiguration config = authResult.getVpnConfig(context.getApplicationContext());
				if(authResult.vpnCapable() && config == null)
				{
					//Dont start the VPN service. Inform the user about invalid configuration
					bCanStartVPNService = false;
					// The dialog is shown on the UI thread; its OK button releases the background
					// thread through notifyBackgroundThreadOnCompletion and marks the session as
					// not VPN capable.
					IUIActivityCallback uiActivityCallback = context.getUICallback();
					uiActivityCallback.runOnUiThread( new IUIActivityThreadRunnable(){

						@Override
						public void run(IUIActivityCallback uiCallback, IUIActivityThreadRunnableCallback callback) 
						{
							AlertHandler.showDialogWithOkButton(
									uiCallback.getVisibleActivity(),
									0,
									R.string.strInvalidVPNConfigError,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											callback.notifyBackgroundThreadOnCompletion();
											authInfo.setVpnCapable(false);
										}
									});
						}
					});
				}
				else if(!authResult.vpnCapable())
				{
					//Non VPN session. VPN service shouldn't be started
					bCanStartVPNService = false;
				}
			}
			else
			{
				//Valid authResult shouldn't be null here. Still if it is in inconsistent state, don't start VPN service.
				bCanStartVPNService = false;
			}
		}
		else
		{
			//Valid authInfo shouldn't be null here. Still if it is in inconsistent state, don't start VPN service.
			bCanStartVPNService = false;
		}
				
		if (bCanStartVPNService)
		{
			// Restart path: there is no permission prompt and no waiting, because the launch runs
			// on a separate LooperThread.
			if (mVpnServiceRestartNeeded) // Restart VPN Service when a restart was requested
			{  
				handleVPNPrepareSuccessOnRestart(context, profileData, vpnAllowedAppList);
			} 
			else 
			{  
				m_bVPNServicePrepareSuccess = false;
				// Blocks while the permission activity is shown; only a RESULT_OK answer sets the
				// flag.
				prepareVPNService(context, profileData, vpnAllowedAppList);

				// When VpnService.prepare returned null, prepareVPNService has already launched
				// the service and left the flag false, so control lands in the failure branch,
				// which does nothing.
				if (m_bVPNServicePrepareSuccess&&
				    profileData.m_agInfo != null &&
				    profileData.m_agInfo.isAuthenticated() &&
				    profileData.m_agInfo.isVPNCapable()) 
				{
					handleVPNPrepareSuccess(context, profileData, vpnAllowedAppList);
				} 
				else 
				{
					handleVPNPrepareFailure();
				}
			}
		}
	}

	/**
	 * Does nothing when no activity is visible. VpnService.prepare returns an intent only when the
	 * app has not yet been granted VPN permission; otherwise the service is launched at once.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void prepareVPNService(final DSClientExecutionContext context, final ProfileData profileData,  final ArrayList<String> vpnAllowedAppList) {
		IUIActivityCallback uiActivityCallback = context.getUICallback();
		final Activity activity = uiActivityCallback.getVisibleActivity();

		if(activity != null) {
			//See if there is any an activity to trigger
			final Intent vpnPrepareIntent = VpnService.prepare(activity);
			
			m_logger.d("prepare for VpnService return null intent? =  " + ((vpnPrepareIntent == null) ? "yes" : "no"));
			//intent == null =>  app is prepared to user VPNServiceLaunch
			if (vpnPrepareIntent != null)  
			{
				try {
					// Exceptions from the wait are only printed, which leaves the flag false.
					if(uiActivityCallback.startActivityAndWaitForResult(vpnPrepareIntent) == Activity.RESULT_OK)
					{
						m_bVPNServicePrepareSuccess = true;
					}
				} catch (DeliveryServicesException e) {

					e.printStackTrace();
				}
			} else {
				handleVPNPrepareSuccess(context, profileData, vpnAllowedAppList);
			}
		}

	}

	/**
	 * Registers callbacks, launches the service on the UI thread, and blocks the calling thread
	 * until a VPN event or a launch failure calls notifyAll on m_synLock. It then unregisters the
	 * callbacks. Does nothing when no activity is visible.
	 */
	private void handleVPNPrepareSuccess(DSClientExecutionContext context, final ProfileData profileData,  final ArrayList<String> vpnAllowedAppList)
	{
		final Activity activity = context.getUICallback().getVisibleActivity();

		if(activity != null) {
			final VpnServiceCallbacks callbacks = getVPNCallBack();
			VpnServiceMessenger.instance().registerCallback(callbacks);
			synchronized (m_synLock) {
			// The runnable is posted while this thread holds m_synLock, and its notifyAll needs
			// the same lock. It therefore cannot run before wait() below releases the lock, so its
			// wake-up is not lost.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_logger.d("going to run launcher for vpn service");
					boolean bVPNServiceStarted = VpnServiceUtil.launchVpnService(activity, profileData, vpnAllowedAppList, profileData.getKeyManagerData(context), callbacks);
					if(!bVPNServiceStarted)
					{
						//Can't launch VPN service, release the waiting thread.
						m_logger.d("VPN start failed.");
						synchronized (m_synLock) {
							m_synLock.notifyAll();
						}
					}
				}
			});

				try {
					// Waits with no timeout; an interrupt is printed and the method goes on to
					// remove the callbacks.
					m_synLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			VpnServiceMessenger.instance().removeCallback(callbacks);
		}
	}

	/**
	 * Launches with the application context from Monitor instead of a visible activity, and
	 * returns without waiting for the new thread. Does nothing if that context is null.
	 */
	private void handleVPNPrepareSuccessOnRestart(DSClientExecutionContext ctx, final ProfileData profileData, final ArrayList<String> vpnAllowedAppList)
	{
		Context context = Monitor.getAppContext();
		KeyManagerData keyMgr =  profileData.getKeyManagerData(ctx);
		if(context != null)
		{
			VpnServiceCallbacks callbacks = getVPNCallBack();
			VpnServiceMessenger.instance().registerCallback(callbacks);
			new LooperThread(context, profileData, vpnAllowedAppList, keyMgr).start();
			// Thread.start returns at once, so the callbacks are unregistered while the launch may
			// still be running.
			VpnServiceMessenger.instance().removeCallback(callbacks);
		}
	}


	/**
	 * Thread that launches the service with null callbacks and then keeps a Looper running on
	 * itself.
	 */
	class LooperThread extends Thread {

		Context ctx;
		ProfileData prof;
		KeyManagerData keyMgrD;
		ArrayList<String> allowedApps;
		LooperThread(Context context, final ProfileData profile, final ArrayList<String> vpnAllowedAppList, KeyManagerData keyMgrData)
		{	 
			ctx = context;
			prof = profile;
			keyMgrD = keyMgrData;
			// Copies the list so the thread works on its own snapshot of the allowed apps.
			allowedApps = new ArrayList<String>();
			for(String allowedApp : vpnAllowedAppList)
			{
				allowedApps.add(allowedApp);
			}
		}
		public void run() {
			Looper.prepare();

			// Returning false removes the handler after its first call, so this logs only once,
			// the first time the queue goes idle.
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				@Override
				public boolean queueIdle() {
					m_logger.d("exiting from Looper");
					return false;
				}});

			boolean bVPNServiceStarted = VpnServiceUtil.launchVpnService(ctx, prof, allowedApps, keyMgrD, null);
			if(!bVPNServiceStarted)
			{
				m_logger.e("Unable to launch VPN Service from WorxHome");
				// No service got this thread's messenger, so the thread needs no loop.
				return;
			}
			else
			{
				// Cleared only on success, so after a failed restart the next startVPNService
				// takes the restart path again.
				mVpnServiceRestartNeeded = false;
			}
			// The service now reports to this thread's messenger, so the previous restart thread
			// is idle: quit its looper.
			synchronized (VPNServiceClient.class)
			{
				// The class lock guards s_restartLooper, which all LooperThread instances share.
				if (s_restartLooper != null)
					s_restartLooper.quit();
				s_restartLooper = Looper.myLooper();
			}
			// Runs until a later restart thread quits this looper.
			Looper.loop();

		}
	}

	private void handleVPNPrepareFailure()
	{
		// No action taken on failure.
	}

	/**
	 * Builds a fresh callback set on each call; all callbacks except onVPNRestartDemanded log and
	 * wake waiters on m_synLock, so success and error events release a waiting caller alike.
	 */
	private VpnServiceCallbacks getVPNCallBack()
	{

		final VpnServiceCallbacks callbacks = new VpnServiceCallbacks() {
			@Override
			public void onVPNSessionTimeout(int profileRowId) {
				m_logger.d("onVPNSessionTimeout - Error");
				synchronized (m_synLock) {
					m_synLock.notifyAll();
				}
			}

			@Override
			public void onVPNInvalidCookie(int printcount) {
				m_logger.d("onVPNInvalidCookie - Error");
				synchronized (m_synLock) {
					m_synLock.notifyAll();
				}
			}

			@Override
			public void OnVPNEstablished(int printcount) {
				m_logger.d("OnVPNEstablished - Success");
				synchronized (m_synLock) {
					m_synLock.notifyAll();
				}
			}

			@Override
			public void OnVPNError(int status, int printcount) {
				m_logger.e("OnVPNError - Error");
				synchronized (m_synLock) {
					m_synLock.notifyAll();
				}
			}

			@Override
			public void OnVPNDisconnected(int printcount) {
				m_logger.d("OnVPNDisconnected - Success");
				synchronized (m_synLock) {
					m_synLock.notifyAll();
				}
			}

			@Override
			public void onVPNRestartDemanded(int printcount) {
			}
		};

		return callbacks;
	}

	/**
	 * Sends the stop request only when the messenger is connected, and waits for the service to
	 * stop only if that request succeeded; m_synLock is held during the wait.
	 */
	public void stopVPNService(DSClientExecutionContext context, ProfileData profileData)
	{
		m_logger.d("coming to stop vpnservice ");

		final VpnServiceCallbacks callbacks = getVPNCallBack();
		VpnServiceMessenger.instance().registerCallback(callbacks);
		if ( VpnServiceMessenger.instance().isConnected() && VpnServiceMessenger.instance().stopVPNService()){
			synchronized (m_synLock) {
				VpnServiceUtil.waitForVpnToStop(context.getApplicationContext());
				m_logger.d("VPN process has died exiting from wait");
			}
		}
		VpnServiceMessenger.instance().removeCallback(callbacks);
	}

	/**
	 * Makes the next startVPNService that passes the auth checks take the restart path.
	 */
	public void enableRestart()
	{
		mVpnServiceRestartNeeded = true;
	}
}

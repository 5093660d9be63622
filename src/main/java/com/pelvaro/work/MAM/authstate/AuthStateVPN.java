/*
 * Brings up the VPN tunnel for the profile during authentication, then always advances to the next
 * optional state. execute runs on the authentication thread and blocks on mLock after asking the
 * handler to start the VPN. executeUI either ends that wait at once (not capable, offline, no VPN
 * config, already connected) or starts the VPN service, asks the user for VPN permission, or tears
 * down another profile's tunnel. The VpnServiceCallbacks methods record success or error and call
 * stopWaiting. After the wait, execute may retry once, starts monitoring on success, marks VPN
 * trust failure on error, and unregisters the callback.
 */
package com.pelvaro.work.MAM.authstate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.ConnectivityUtils;
import com.pelvaro.work.vpnutils.VpnServiceCallbacks;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;
import com.pelvaro.work.vpnutils.VpnServiceUtil;

import java.util.ArrayList;
import com.pelvaro.work.vpnutils.VpnConstants;

public class AuthStateVPN extends AuthState implements VpnServiceCallbacks
{
	private static final Logger m_logger = Logger.getLogger(AuthStateVPN.class);
	private boolean hasValidCookie = false;
	private boolean bVpnError = false;
	public Boolean mSuccess;
	private Boolean mRetryAfterDisconnect;
	/**
	 * Static, so it is shared by every instance; execute resets it and launchVpnService sets it
	 * when it registers a callback.
	 */
	public static Boolean mRegisteredCallback;

	public AuthStateVPN()
	{
	}

	@Override
	public void execute(AuthenticateToStoreThread authThread, IAuthHandler authHandler)
	{
		mSuccess = false;
		mRetryAfterDisconnect = false;
		mRegisteredCallback = false;

		synchronized (mLock)
		{
			authHandler.doVpnInit(authThread);

			// Wait for the VPN connection to get established
			waitHere();
		}

		// If we had a different profile connected to the VPN tunnel earlier, once that's disconnected, connect to the new profile
		if (mRetryAfterDisconnect)
		{
			// When executeUI stopped another profile's tunnel, the disconnect callback ends the
			// first wait, and the init and wait run once more for this profile; only one such
			// retry is made.
			synchronized (mLock)
			{
				authHandler.doVpnInit(authThread);

				// Wait for the VPN connection to get established
				waitHere();
			}
		}

		if (mSuccess)
		{
			// Monitoring starts only after a confirmed tunnel, whether it was just established or
			// already up for this profile.
			authHandler.doVpnMonitoring(authThread);
		}

		if (hasValidCookie)
		{
			hasValidCookie = false;
		}

		if (bVpnError)
		{
			// get ProfileData from AuthState Result
			ProfileData cachedProfileData = authThread.getParams().authInfo.wProfileData;

			// The profile's AG info is marked not VPN-capable only when it is authenticated; the
			// trust-failure flag is set either way.
			if (cachedProfileData.m_agInfo != null && cachedProfileData.m_agInfo.isAuthenticated())
			{
				// change VPN capability to false
				cachedProfileData.getAGAuthenticationInfo().setVpnCapable(false);
			}
			authThread.getParams().bVPNTrustFailed = true;

			bVpnError = false;
		}

		// The callback is removed only if launchVpnService registered one, and it is removed on
		// every outcome so later VPN events don't reach this state.
		if (mRegisteredCallback)
		{
			VpnServiceMessenger.instance().removeCallback(this);
		}

		// The StartVPN operation is cleared and the flow advances whatever the VPN outcome, so a
		// failed VPN never stops authentication here.
		authThread.getParams().removeOperation(AuthenticateToStoreParams.AuthenticateToStoreOperations.StartVPN);
		authThread.setNextOptionalAuthState();
	}

	public static void launchVpnService(ProfileData profileData, Activity uiActivity, AndroidDatabaseHelper androidDbHelper, VpnServiceCallbacks callbacks)
	{
		// The allowed-app list is looked up by the profile's row id and its access gateway
		// address.
		ArrayList<String> androidVPNPackageList = MAMDBHelper.getVpnAllowedApps(uiActivity.getApplicationContext(), androidDbHelper, profileData.getProfileRowId(), profileData.m_agInfo.getAccessGatewayAddress());
		mRegisteredCallback = true;
		VpnServiceMessenger.instance().registerCallback(callbacks);
		VpnServiceUtil.launchVpnService(
				uiActivity, 
				profileData, 
				androidVPNPackageList, 
				profileData.getKeyManagerData(new DSClientExecutionContext(null, uiActivity.getApplicationContext())), 
				callbacks);
	}

	@SuppressLint("NewApi")
	public boolean executeUI(ProfileData profileData, Activity uiActivity, AndroidDatabaseHelper androidDbHelper)
	{
		boolean activityStarted = false;

		boolean isCapable = false;
		if (profileData == null)
		{
			m_logger.d("profileData is null; assuming not VPN-capable");
		}
		else if (profileData.m_agInfo == null)
		{
			m_logger.d("profileData.m_agInfo is null; assuming not VPN-capable");
		}
		else if (!profileData.m_agInfo.getAGAuthInfo().isAuthenticated())
		{
			m_logger.d("profileData.m_agInfo.m_authResult is null; assuming not VPN-capable");
		}
		else
		{
			isCapable = profileData.m_agInfo.getAGAuthInfo().isVPNCapable();
		}

		// Capability needs non-null profile data and AG info, an authenticated AG result and its
		// VPN-capable flag; any earlier miss leaves isCapable false.
		if (isCapable)
		{
			if (!VpnServiceMessenger.instance().isConnected())
			{
				if (!ConnectivityUtils.isOnline(uiActivity))
				{
					m_logger.d("Not Network Available, VPN cannot be established");
					mSuccess = false;
					stopWaiting();
				}
				else
				{
					// A missing VPN config means the VPN service can't be started
					boolean startVPNService = true;
					AGAuthenticationInfo agAuthInfo = profileData.m_agInfo.getAGAuthInfo();
					if (agAuthInfo != null)
					{
						AgAuthResult agAuthResult = agAuthInfo.getAuthResult();
						if (agAuthResult != null)
						{
							// A null VPN config sets bVpnError, so execute later records a trust
							// failure even though the service was never started.
							IVPNConfiguration vpnConfig = agAuthResult.getVpnConfig(uiActivity);
							if (vpnConfig == null)
							{
								bVpnError = true;
								startVPNService = false;
							}
						}
					}

					if (startVPNService)
					{
						// VpnService.prepare returns an intent only when the user must still grant
						// VPN permission; a null intent means the service can start right away.
						Intent intent = VpnService.prepare(uiActivity);
						if (intent != null)
						{
							// user has to grant VPN permission first
							uiActivity.startActivityForResult(intent, VpnConstants.VPN_LAUNCH_ACTIVITY);
							activityStarted = true;
						}
						else
						{
							launchVpnService(profileData, uiActivity, androidDbHelper, this);
						}
					}
					else
					{
						mSuccess = false;
						stopWaiting();
					}
				}
			}
			else
			{
				// A tunnel owned by another profile is stopped, and the wait is not ended here but
				// by the disconnect callback that follows.
				if (VpnServiceMessenger.instance().isAnotherProfileConnected(profileData.getProfileRowId()))
				{
					m_logger.d("VPN requires teardown, wrong profile");
					mRetryAfterDisconnect = true;
					VpnServiceMessenger.instance().stopVPNService();
				}
				else
				{
					m_logger.d("VPN already established");
					mSuccess = true;
					stopWaiting();
				}
			}
		}
		else
		{
			m_logger.e("not initializing VPN (capable=" + isCapable + " build=" + Build.VERSION.SDK_INT);
			mSuccess = false;
			stopWaiting();
		}

		// True only when the permission activity was started; the wait then goes on until a VPN
		// callback calls stopWaiting.
		return activityStarted;
	}

	@Override
	public void OnVPNEstablished(int profileRowId)
	{
		m_logger.d("VPN Established");
		mSuccess = true;
		stopWaiting();
	}

	@Override
	public void OnVPNDisconnected(int profileRowId)
	{
		// mSuccess is not set, so a disconnect counts as failure unless execute then retries.
		m_logger.d("VPN Disconnected");
		stopWaiting();
	}

	@Override
	public void OnVPNError(int errorCode, int profileRowId)
	{
		m_logger.e("VPN Error code = " + errorCode);
		// This error flag makes execute record a VPN trust failure for the profile.
		bVpnError = true;
		if (errorCode == 7006)
		{
			hasValidCookie = true;
		}

		stopWaiting();
	}

	@Override
	public void onVPNInvalidCookie(int profileRowId)
	{
		m_logger.e("onVPNInvalidCookie for profileRowId=" + profileRowId);
		stopWaiting();
	}

	@Override
	public void onVPNSessionTimeout(int profileRowId)
	{
		m_logger.e("onVPNSessionTimeout for profileRowId=" + profileRowId);
		stopWaiting();
	}

	@Override
	public void onVPNRestartDemanded(int profileRowId)
	{
		m_logger.w("onVpnRestartDemanded for profileId = " + profileRowId);
		
		stopWaiting();
	}
}

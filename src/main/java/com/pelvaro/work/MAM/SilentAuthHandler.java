/*
 * Runs the store authentication engine without any user interface. The class is an IAuthHandler
 * whose step callbacks either run one of the thread's state objects with null UI arguments or
 * cancel the steps that have no silent form, such as VPN setup, subscription and AG switching.
 * Each public static getter builds an AuthenticateToStoreParams for one operation, or for several
 * combined as bit flags, and calls runSilentAuthentication. That method installs a new
 * SilentAuthHandler on the params, starts the thread and can wait for it to finish. The getter
 * then reads its results back from the params and their authInfo, and known device and app states
 * are written to database tables. Each of these getters opens its own AndroidDatabaseHelper and
 * closes it before returning.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.MAM.AuthenticateToStoreParams.AuthenticateToStoreOperations;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;

public class SilentAuthHandler implements IAuthHandler {

	private static final Logger m_logger = Logger.getLogger(SilentAuthHandler.class);
	/**
	 * Passed to each state's executeUI call except the encryption-key step, which takes its
	 * context from the params.
	 */
	Context mContext;
	AndroidDatabaseHelper mDb;
	
	public SilentAuthHandler(Context ctx, AndroidDatabaseHelper dbhlpr){
		mContext = ctx;
		mDb = dbhlpr;
	}
	
	@Override
	public void doAGClearSessionState(AuthenticateToStoreThread authThread) {
		authThread.getParams().authInfo.wProfileData.clearAGSessionState(mContext);
	}
	
	@Override
	public void doDiscovery(AuthenticateToStoreThread authThread) {
		// In silent mode the UI arguments of executeUI are null, and the thread's params carry
		// both the inputs and the results of each step.
		authThread.wASDiscovery.executeUI(null, mContext, null, mDb, authThread.getParams());
	}
	@Override
	public void doCollectUserCredentialAndAuthenticate(AuthenticateToStoreThread authThread) {
			// Copies the attempt counters into authCustomArgs before the credential step runs, so
			// that step sees the current count and the limit.
			authThread.getParams().authCustomArgs.attempts        = authThread.getParams().attempts;
			authThread.getParams().authCustomArgs.attemptsAllowed = authThread.getParams().attemptsAllowed;
			authThread.wASCollectCredentialsAndSignIn.executeUI(null,mContext,null,mDb, authThread.getParams());
	}
	@Override
	public void doVpnInit(AuthenticateToStoreThread authThread) {
		// The VPN step is cancelled rather than run; the subscription step and AG switching are
		// handled the same way.
		authThread.wASVPN.cancel();
	}
	@Override
	public void doSubscriptionTask(AuthenticateToStoreThread authThread) {
		authThread.wASSubscribe.cancel();
	}
	@Override
	public void doAppPolicyUpdates(AuthenticateToStoreThread authThread) {
		authThread.wASAppPolicies.executeUI(null, mContext, authThread.getParams());
	}
	@Override
	public void doResourcesRetrieval(AuthenticateToStoreThread authThread) {
		authThread.wASResources.executeUI(null, mContext, null, authThread.getParams());
	}
	@Override
	public void doVpnMonitoring(AuthenticateToStoreThread authThread) {
		// TODO: Implement SilentAuth doVpnMonitoring
		
	}
	@Override
	public void doUpgrade(AuthenticateToStoreThread authThread) {
		//Do Nothing
	}
	@Override
	public void doSTATicket(AuthenticateToStoreThread authThread) {
		authThread.wASSTATicket.executeUI(null, mContext, null,  mDb, authThread.getParams());
	}
	@Override
	public void doInitialization(AuthenticateToStoreThread authThread) {
		authThread.wASInitialize.executeUI(null, mContext, authThread.getParams().authInfo.wProfileData, null, null);
	}
	@Override
	public void doDeviceCheck(AuthenticateToStoreThread authThread) {
		authThread.wASDeviceCheck.executeUI(null, mContext, null, mDb, authThread.getParams());
	}
	@Override
	public void doDataSAMLToken(AuthenticateToStoreThread authThread) {
		authThread.wASDataSAMLToken.executeUI(null, mContext, null, mDb, authThread.getParams());
	}
	@Override
	public void doGetClientCertificates(AuthenticateToStoreThread authThread) {
		authThread.wASClientCerts.executeUI(null, mContext, null, mDb, authThread.getParams());
	}
	@Override
	public void doGetAGTicketingUrl(AuthenticateToStoreThread authThread) {
		authThread.wASAGTicketing.executeUI(null, mContext, null, mDb, authThread.getParams());
	}
	@Override
	public void doTerminate(AuthenticateToStoreThread authThread) {
	
	}
	@Override
	public void doCancel(AuthenticateToStoreThread authThread) {
		// Cancels whichever state the thread is in at the time of the call.
		authThread.wASCurrentState.cancel();
		
	}

	public static void runSilentAuthentication(Context ctx, AuthenticateToStoreParams params, boolean bWaitForCompletion, AndroidDatabaseHelper dbhlpr){
		
		// Set before the thread is started from these params, so that this run uses the silent
		// step implementations.
		params.authHandler = new SilentAuthHandler(ctx,dbhlpr);
		params.initializeUIComponents(ctx, dbhlpr);		
		
		// A null thread means the engine is busy; the method then only logs, and callers read back
		// whatever the params held before the call.
		AuthenticateToStoreThread t = AuthenticateToStoreThread.startAuthThread(ctx, params);
		if(t != null){
			t.doResume(ctx);
			// Joining blocks the caller until the auth thread ends, which is what lets the static
			// getters read results from params right afterwards. If the wait is interrupted, the
			// stack trace is printed and the method returns without waiting further.
			if (bWaitForCompletion){
				try {
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			// Engine is busy, do nothing
			m_logger.w("SilentAuth failed as Authentication Engine is busy!"); 
		}
		return;
	}

	/**
	 * Runs a DeviceCheck and waits for it, then stores each state that came back known. A known
	 * device state is written to row deviceManagementId and passed to MAMDBHelper together with
	 * the state the run started from. A Lock or Wipe state also stops the VPN service. A known app
	 * state is stored for this profile and package. Unknown states are returned but not stored.
	 */
	public static DeviceAndAppStateResult getDeviceAndAppState(Context ctx, String pkgName, int profileId, int deviceManagementId) {

		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		DeviceAndAppStateResult res = new DeviceAndAppStateResult();
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, AuthenticateToStoreOperations.DeviceCheck, 0, pkgName, profileId);
		runSilentAuthentication(ctx, params, true, dbhlpr);
		
		res.appState = params.authInfo.appState;
		res.deviceState = params.authInfo.deviceState;
		
		if (res.deviceState != DeviceManagementConstants.DeviceState.Unknown){
			
			DeviceManagementTableHelper.setDeviceState(dbhlpr, deviceManagementId, res.deviceState.ordinal());
			MAMDBHelper.handleDeviceCheckResult(new DSClientExecutionContext(null, ctx), profileId, params.startingDeviceState, res.deviceState, dbhlpr);

			if (DeviceManagementConstants.DeviceState.Lock == params.authInfo.deviceState || 
				DeviceManagementConstants.DeviceState.Wipe == params.authInfo.deviceState){
				m_logger.d("Stopping any existing VPN due to device state");
				VpnServiceMessenger.instance().stopVPNService();
			}
		}
		if (res.appState != DeviceManagementConstants.AppState.Unknown){
			MobileAppManagementHelper.setMAMAppState(dbhlpr, profileId, pkgName, res.appState.ordinal());
		}
		dbhlpr.close();
		return res;
	}
	
	/**
	 * Stores states the same way as getDeviceAndAppState, but looks up the device-management row
	 * id itself. The device-state write is skipped when that id is INVALID_DEVICE_MANAGEMENT_ID,
	 * while the MAMDBHelper call and the VPN stop still run.
	 */
	private static void handleDeviceCheckResults(Context ctx, AuthenticateToStoreParams params, AndroidDatabaseHelper dbhlpr){
		
		if (params.authInfo.deviceState != DeviceManagementConstants.DeviceState.Unknown){
			
			int devMgmtId = DeviceManagementTableHelper.getDeviceManagementId(dbhlpr);
			if (devMgmtId != Constants.INVALID_DEVICE_MANAGEMENT_ID){
				DeviceManagementTableHelper.setDeviceState(dbhlpr, devMgmtId, params.authInfo.deviceState.ordinal());
			}
			MAMDBHelper.handleDeviceCheckResult(new DSClientExecutionContext(null, ctx), params.profileId, params.startingDeviceState, params.authInfo.deviceState, dbhlpr);
			if (DeviceManagementConstants.DeviceState.Lock == params.authInfo.deviceState || 
				DeviceManagementConstants.DeviceState.Wipe == params.authInfo.deviceState){
				m_logger.d("Stopping any existing VPN due to device state");
				VpnServiceMessenger.instance().stopVPNService();
			}
		}
		if (params.authInfo.appState != DeviceManagementConstants.AppState.Unknown){
			MobileAppManagementHelper.setMAMAppState(dbhlpr, params.profileId, params.pkgName, params.authInfo.appState.ordinal());
		}
	}
	
	/**
	 * Runs GetPolicies and waits, stores device and app states, and saves any returned policies
	 * XML for the package in both the application and the MAM app tables. Returns the XML, or an
	 * empty string when none came back.
	 */
	public static SilentAuthGetPoliciesResult getPoliciesXML(Context ctx, String pkgName, int profileId) {
		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		
		String xml = "";
		
		SilentAuthGetPoliciesResult res = new SilentAuthGetPoliciesResult();
		
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, AuthenticateToStoreOperations.GetPolicies, 0, pkgName, profileId);
		runSilentAuthentication(ctx, params, true, dbhlpr);
		
		handleDeviceCheckResults(ctx, params, dbhlpr);
		
		if (params.policiesXML != null){
			xml = new String(params.policiesXML);
			ApplicationHelper.updateMAMPoliciesForPackageName(dbhlpr, params.pkgName, params.profileId, params.policiesXML);
			MobileAppManagementHelper.updateMAMAppPolicies(dbhlpr, params.pkgName, params.profileId, params.policiesXML);

		}
		res.policiesXML = xml;
		// Converts the states by enum name, so the MAMAppInfo enums must accept every name used by
		// DeviceManagementConstants.
		res.appState = MAMAppInfo.AppState.fromString(params.authInfo.appState.name());
		res.devState = MAMAppInfo.DeviceState.fromString(params.authInfo.deviceState.name());
		
		dbhlpr.close();
		return res;
	}
	/**
	 * Returns a two-slot array: slot 0 holds the SAML token XML and slot 1 the auth result text.
	 * Either slot stays null when the run produced nothing for it.
	 */
	public static String[] getDataSAMLToken(Context ctx, String pkgName, int profileId, String shareFileDeviceId) {
		String[] tokenAndResult = new String[2];
		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, AuthenticateToStoreOperations.GetSAMLToken, 0, pkgName, profileId);
		// Must be set before the run, because the SAML step reads it from the params.
		params.shareFileDeviceId = shareFileDeviceId;
		runSilentAuthentication(ctx, params, true, dbhlpr);
		if (params.authInfo.wSAMLTokenXML != null){
			tokenAndResult[0] = params.authInfo.wSAMLTokenXML;
		}
		MAMAppInfo.AuthResult ar = params.authInfo.getAuthResult();
		if(ar!=null)
		{
			tokenAndResult[1] = ar.toString();
		}
		dbhlpr.close();
		return tokenAndResult;
	}
	/**
	 * Returns authInfo's response bundle from a GetClientCerts run for certLabel, or null when
	 * none came back.
	 */
	public static Bundle getClientCertificate(Context ctx, String pkgName,
			int profileId, String certLabel) {
		Bundle clientCertBdl = null;
		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, AuthenticateToStoreOperations.GetClientCerts, 0, pkgName, profileId);
		
		params.certLabel = certLabel;
		
		runSilentAuthentication(ctx, params, true, dbhlpr);
		if (params.authInfo.wResponseBundle != null){
			clientCertBdl = params.authInfo.wResponseBundle;
		}
		dbhlpr.close();
		return clientCertBdl;
	}
	/**
	 * Returns the response bundle from a GetAGOneTimeUrl run for agUrl, or null. Both the URL and
	 * the secure-browse flag are set on the params before the run.
	 */
	public static Bundle getAGUrlWithTicket(Context ctx, String pkgName,
			int profileId, String agUrl, boolean secureBrowseEnabled) {
		Bundle agUrlWithTicketBdl = null;
		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, AuthenticateToStoreOperations.GetAGOneTimeUrl, 0, pkgName, profileId);
		params.agUrlToBeTranslated = agUrl;
			
		params.secureBrowseEnabled = secureBrowseEnabled;
		
		runSilentAuthentication(ctx, params, true, dbhlpr);
		if(params.authInfo.wResponseBundle != null){
			agUrlWithTicketBdl = params.authInfo.wResponseBundle;
		}
		dbhlpr.close();
		return agUrlWithTicketBdl;
	}
	
	/**
	 * Returns the STA ticket from a GetSTATicket run, or an empty string when none came back.
	 */
	public static String getSTATicket(Context ctx, String pkgName, int profileId)
	{
		String staTicket = "";
		
		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, AuthenticateToStoreOperations.GetSTATicket, 0, pkgName, profileId);
		
		runSilentAuthentication(ctx, params, true, dbhlpr);
		
		if (params.authInfo.wSTATicket != null){
			staTicket = new String(params.authInfo.wSTATicket);
		}
		dbhlpr.close();
		return staTicket;
	}

	@Override
	public int getInterfaceHash() {
		return -2;
	}

	/**
	 * Starts a GetResources run without waiting for it; the method returns as soon as the thread
	 * has been resumed.
	 */
	public static void backgroundRefreshResources(Context ctx, String pkgName, int profileId) {
		m_logger.d("backgroundRefreshResources");
		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, AuthenticateToStoreOperations.GetResources, 0, pkgName, profileId);
		runSilentAuthentication(ctx, params, false, dbhlpr);
		dbhlpr.close();
		
		return;
	}

	@Override
	public void doEncryptionKeys(AuthenticateToStoreThread authThread) {
		authThread.wASEncryptionKeys.executeUI(null, authThread.getParams().getContext(), null, authThread.getParams());		
	}
	
	/**
	 * Combines GetEncryptionKeys with DeviceCheck and GetPolicies as bit flags in one run. For
	 * example, with both flags true the operation mask is GetEncryptionKeys | DeviceCheck |
	 * GetPolicies.
	 */
	public static Bundle getEncryptionKeys(Context ctx, String pkgName, int profileId, boolean bGetPolicies, boolean bDevCheck) {
		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		long ops = AuthenticateToStoreOperations.GetEncryptionKeys;
		if (bDevCheck){
			ops |= AuthenticateToStoreOperations.DeviceCheck;
		}
		if (bGetPolicies){
			ops |= AuthenticateToStoreOperations.GetPolicies;
		}
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, ops, 0, pkgName, profileId);
		runSilentAuthentication(ctx, params, true, dbhlpr);
		// Device and app states are stored only when a device check was requested.
		if (bDevCheck){
			handleDeviceCheckResults(ctx, params, dbhlpr);
		}
		
		// Policies are added to the key bundle under "Policies" only when they were requested,
		// came back, and a key bundle exists. The returned bundle may be null.
		if (bGetPolicies && params.policiesXML != null){
			if (params.authInfo.wKeyBundle != null){
				params.authInfo.wKeyBundle.putString("Policies", params.policiesXML);
			}
		}

		dbhlpr.close();
		return params.authInfo.wKeyBundle;
	}
	
	/**
	 * Returns the run's sessionError. A value of 0 is logged as a valid session and any other
	 * value as an invalid one.
	 */
	public static int getSessionCheck(Context ctx, String pkgName, int profileId){
		m_logger.i("Session Check...");
		AndroidDatabaseHelper dbhlpr = AndroidDatabaseHelper.getHelper(ctx);
		long ops = AuthenticateToStoreOperations.GetSessionCheck;
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(ctx, 
				null, ops, 0, pkgName, profileId);
		runSilentAuthentication(ctx, params, true, dbhlpr);
		if(params.sessionError == 0)
			m_logger.i("Session is valid.");
		else
			m_logger.i("Session is not valid.");
		dbhlpr.close();
		return params.sessionError;
		
	}

	@Override
	public void doSwitchAG(AuthenticateToStoreThread authThread) {
		authThread.wASSwitchAg.cancel();
		
	}

	@Override
	public void doForcedLogon(AuthenticateToStoreThread authThread) {
		authThread.wASForcedLogon.executeUI(null, mContext, null, mDb, authThread.getParams());
	}

@Override
	public void doSessionCheck(AuthenticateToStoreThread authThread) {
		authThread.wASSessionCheck.executeUI(null, mContext, mDb, authThread.getParams());		
	}
}

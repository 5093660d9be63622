/*
 * Runs a managed-app authentication flow for the app that called this activity for a result, then
 * returns what it produced and finishes. handleIntent turns the caller's boolean extras into an
 * operations bit mask and starts an AuthenticateToStoreThread. The thread requests UI work through
 * sendUImessage, and the Handler built in getHandler dispatches each request on the main thread to
 * the matching state's executeUI. On DO_TERMINATE, or when no thread could be started,
 * postResultsFromAuthThread writes changed state to the database, fills the result intent and
 * finishes. The lifecycle callbacks pause, resume or abort the thread based on mThread,
 * bForeground and m_IsActivityWaitingForResult.
 */
package com.pelvaro.work.MAM;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.MAM.authstate.AuthStateVPN;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.appmanagement.AppInstallerUIHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;
import com.tellelin.avenger.R;
import com.pelvaro.work.vpnutils.VpnConstants;

/**
 * Acts as a UIEventSink but ignores every progress callback; only the thread-driven UI steps and
 * the final result are handled here.
 */
public class AuthenticateToStore extends UICallbackActivity implements AsyncTaskEventSinks.UIEventSink{
	
	/**
	 * Set true in onCreate and onResume and false in onPause; the handler aborts the thread for
	 * any message that arrives while this is false.
	 */
	boolean bForeground = false;
	/**
	 * The one authentication thread this activity serves; the handler compares each message's
	 * thread against it, so a message from a replaced thread is rejected.
	 */
	private AuthenticateToStoreThread mThread;
	/**
	 * Created in onCreate, so sendUImessage works only after onCreate has run.
	 */
	private Handler m_handler;
		
	/**
	 * Message codes sent from the auth thread; each message's "what" field carries the constant's
	 * ordinal.
	 */
	protected enum UIMessage {
		UNKNOWN,
		DO_CANCEL,
		DO_FORCED_LOGON,
		DO_RESOURCES_RETRIEVAL,
		DO_DISCOVERY,
		DO_CLEAR_AUTH_STATE,
		DO_TERMINATE,
		DO_UPGRADE,
		DO_DATA_SAML_TOKEN,
		DO_STA_TOKEN,
		DO_HTTP_INIT,
		DO_DEVICE_CHECK,
		DO_VPN_INIT,
		DO_APP_POLICIES_UPDATES,
		DO_SUBSCRIPTION_TASK,
		DO_GET_ENCRYPTION_KEYS,
		DO_GET_CLIENT_CERTIFICATES,
		DO_GET_AG_ONETIME_URL,
		DO_SWITCH_AG,
		DO_SIGN_IN,
		DO_SESSION_CHECK;
		

		/**
		 * Maps a "what" value back to a constant; the case numbers must stay equal to declaration
		 * order because toInt uses ordinal(). A value outside 0..20 yields UNKNOWN, which the
		 * handler logs as an unknown command.
		 */
		public static UIMessage fromInt( int x )
		{
			UIMessage msg = UNKNOWN;
			
			switch( x )
			{
			case 0: 	msg = UNKNOWN;				break;
			case 1: 	msg = DO_CANCEL;			break;
			case 2: 	msg = DO_FORCED_LOGON;		break;
			case 3:		msg = DO_RESOURCES_RETRIEVAL;	break;
			case 4: 	msg = DO_DISCOVERY;				break;
			case 5:		msg = DO_CLEAR_AUTH_STATE;		break;
			case 6:		msg = DO_TERMINATE;				break;
			case 7:		msg = DO_UPGRADE;				break;
			case 8:		msg = DO_DATA_SAML_TOKEN;		break;
			case 9:		msg = DO_STA_TOKEN;				break;
			case 10:	msg = DO_HTTP_INIT;				break;
			case 11:	msg = DO_DEVICE_CHECK;			break;
			case 12:	msg = DO_VPN_INIT;				break;
			case 13:	msg = DO_APP_POLICIES_UPDATES;	break;
			case 14:	msg = DO_SUBSCRIPTION_TASK;		break;
			case 15:	msg = DO_GET_ENCRYPTION_KEYS;	break;
			case 16:	msg = DO_GET_CLIENT_CERTIFICATES;	break;			
			case 17:	msg = DO_GET_AG_ONETIME_URL;	break;
			case 18:	msg = DO_SWITCH_AG;				break;	
			case 19:	msg = DO_SIGN_IN;				break;
			case 20:	msg = DO_SESSION_CHECK;				break;
			}
			
			
			return msg;
		}
		
		/**
		 * Inverse of fromInt, e.g. DO_VPN_INIT is 12, the 13th constant.
		 */
		public static int toInt( UIMessage msg )
		{
			return msg.ordinal();
		}
	}	
	
	/**
	 * Sets up the handler, database helper and UI helpers before handleIntent, because the thread
	 * it starts may post UI messages right away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		
		m_logger.d("onCreate");
		
		super.onCreate(savedInstanceState);
		if(getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// A Handler built with no Looper argument binds to the main thread's looper, so
		// handleMessage always runs on the UI thread.
		m_handler = getHandler();
		db = AndroidDatabaseHelper.getHelper(this);
		mAsyncTaskEventHandler = new AsyncTaskEventHandler(this);
		bForeground = true;
		m_upgradeUIHandler = new AppInstallerUIHandler(this);
		
		Intent intent = getIntent();

		handleIntent(intent);
		
	}

	/**
	 * A second launch replaces the running flow: the old thread is aborted and dropped before the
	 * new intent starts a fresh one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onCreate may not be called again if the activity is already running.
		// The new intent is received here instead.
		setIntent(intent);

		// Closes any dialog or progress UI left over from the previous flow before the new one
		// begins.
		mAsyncTaskEventHandler.dismiss();
		
		if (mThread != null) {
	    	// cancel existing thread/url requests if already running
	    	if (mThread.isAlive()) {
	    		mThread.doAbort();
	    	}	
	    	mThread = null;
	    }
		
		handleIntent(intent);
	}
	
	/**
	 * Builds the operations bit mask and parameters from the intent extras and starts the auth
	 * thread. If no thread can be started, it returns a result at once so the caller is never left
	 * waiting.
	 */
	private void handleIntent(Intent intent) {
		// A new flow starts with no outstanding sub-activity, so onStop may abort the thread
		// again.
		m_IsActivityWaitingForResult = false;     
		boolean bLaunched = false;
		
		// getCallingPackage is non-null only when this activity was started for a result; the
		// package name is what ties the flow to a profile.
		String pkgName = getCallingPackage();
		boolean bForceLogon = false;
		boolean bRefresh = false;
		boolean bGetDataSAMLToken = false;
		boolean bGetSTATicket = false;
		boolean bGetPolicies = false;
		boolean bUpdate_NeedsImplementation = false;
		boolean bdoDeviceCheck = false;
		boolean vpnRequired = false;
		boolean bGetEncryptionKeys = false;
		boolean bgetSFClientCertificate = false;
		long wrapperVersion = 0;
		String shareFileDeviceId = null;
		int subscribeProfileId = -1;	// initialize with -1 to indicate invalid profile id to subscribe to
		
		AuthenticateToStoreParams params = null;
		int operations = 0;
		// Defaults to one attempt when the caller gives no count.
		int logonAttempts = 1;
				
		Bundle inBundle = intent.getExtras();			
    	if ( inBundle != null )	{
	    	bForceLogon = inBundle.getBoolean( "Force", false );
	    	bRefresh = inBundle.getBoolean( "Refresh", false );
	    	bGetDataSAMLToken = inBundle.getBoolean( "GetDataSAMLToken", false );
	    	bGetSTATicket = inBundle.getBoolean( "GetSTATicket", false );
			bdoDeviceCheck = inBundle.getBoolean( "DoDeviceCheck", false );
			bGetPolicies = inBundle.getBoolean( "GetPolicies", false );
			bUpdate_NeedsImplementation= inBundle.getBoolean("Update", false);
			vpnRequired = inBundle.getBoolean("VpnRequired", false);
			bGetEncryptionKeys = inBundle.getBoolean("GetEncryptionKeys", false);
			bgetSFClientCertificate = inBundle.getBoolean("GetSFClientCertificate", false);
			logonAttempts = inBundle.getInt("LogonAttempts", 1);
			subscribeProfileId = inBundle.getInt("Subscribe", -1);
			shareFileDeviceId = inBundle.getString("ShareFileDeviceId");
			// getLong returns 0 when the key is absent.
			wrapperVersion = inBundle.getLong("wrapperversion");

			// Each flag adds one bit; e.g. Force and GetPolicies both true give ForceLogOn |
			// GetPolicies, and all other bits stay clear.
			if (bForceLogon) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.ForceLogOn;
			if ( bRefresh ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.GetResources;
	    	if ( bGetPolicies ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.GetPolicies;
	    	if ( bUpdate_NeedsImplementation ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.Upgrade;
	    	if ( bGetDataSAMLToken ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSAMLToken;
	    	if ( bGetSTATicket ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSTATicket;
	    	if ( bdoDeviceCheck ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.DeviceCheck;
	    	if ( vpnRequired ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.StartVPN;
	    	if ( bGetEncryptionKeys ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.GetEncryptionKeys;
	    	if ( bgetSFClientCertificate ) operations |= AuthenticateToStoreParams.AuthenticateToStoreOperations.GetClientCerts;
	    	// Any profile id other than -1, including 0, requests a subscription.
	    	if ( subscribeProfileId != -1) operations |=AuthenticateToStoreParams.AuthenticateToStoreOperations.SubscribeApp;	    	
    	}
    	
    	if(null != pkgName) {
    		// A result of -1 means the calling package has no profile; that is allowed only when a
    		// subscribe profile id was supplied.
    		int profileId = MAMDBHelper.getProfileId(db, getPackageManager(), pkgName);

    		if( (-1 == profileId) && ( -1 == subscribeProfileId ) )
    			m_logger.e("invalid profile ID without any subscribe option");
    		else {
	    		// Each new params gets its own ActivityAuthHandler bound to this activity.
	    		params = new AuthenticateToStoreParams(this, new ActivityAuthHandler(this), operations, logonAttempts, pkgName, profileId);
	    		params.wrapperVersion = wrapperVersion;
	    		params.shareFileDeviceId = shareFileDeviceId;
	    		params.subscribeProfileId = subscribeProfileId;
	    		params.initializeUIComponents(this, db);
	    		// The started thread is stored so that the handler and the lifecycle methods can
	    		// match and control it.
	    		mThread = AuthenticateToStoreThread.startAuthThread(this, params);
	    		bLaunched = true;
    		}
    	}
    	else {
    		m_logger.e("calling package is null");
    	}
    	// we will post results directly !
    	if(!bLaunched)
    		postResultsFromAuthThread(this, params);	
	}

	/**
	 * Only re-inflates the logon layout after a configuration change; the activity and its thread
	 * are kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setContentView(R.layout.mam_logon);
		
	}
	
	/**
	 * Resumes a live thread with this activity. If the thread already ended while the activity was
	 * paused, its last results are posted immediately, because any DO_TERMINATE sent during the
	 * pause would have been rejected as not in the foreground.
	 */
	@Override
    public void onResume()  {
    	super.onResume();
    	bForeground = true;
    	// Returning to the foreground means any sub-activity launched for a result has closed.
    	m_IsActivityWaitingForResult = false;
    	// check status of authentication thread
	    if (mThread != null) {
	    	// send resume status to running thread
	    	if (mThread.isAlive()) {
	    		mThread.doResume(this);
	    	}
	    	else {
	    		// if the thread is not active then just return the current results immediately
	    		// thread may have completed while we were paused
	    		postResultsFromAuthThread(this, mThread.getParams());
	    	}	
	    }
    }
	
	/**
	 * When the activity is finishing, the thread is aborted outright; otherwise it is only paused
	 * so onResume can continue it.
	 */
	@Override
	protected void onPause() {
		m_logger.d("onPause");
    	super.onPause();
    	bForeground = false;
    	    	
    	if (mThread != null) {
    		
        	if(isFinishing()) {
        		mThread.doAbort();
        	}
        	else {
        		mThread.doPause();
        	}
    	}
	}
    
	/**
	 * Cancels any running async task and closes its UI. The thread is kept only while a launched
	 * sub-activity (sign-in or VPN permission) is pending and the activity is not finishing.
	 */
	@Override
	protected void onStop() {
		super.onStop();		
		m_logger.d("onStop");

		mAsyncTaskEventHandler.cancelAsyncTask();
		mAsyncTaskEventHandler.dismiss();
		
		// abort the thread unless we are waiting for onActivityResult
		// and not finishing.
        if (mThread != null)  {
        	if((!m_IsActivityWaitingForResult) || isFinishing()) {
        		if (mThread.isAlive()) {
        			mThread.doAbort();
        		}
        	}
        }	
    }
	
	/**
	 * Aborts the thread unless it is dead or already killed, so doAbort is not repeated. The
	 * database helper is closed before the base class teardown.
	 */
	@Override
	protected void onDestroy() {

		m_logger.d("onDestroy");
		
		// abort the thread if it is still running and has not been killed yet
		if (mThread != null) {
			if (!mThread.isKillThreadCalled() && mThread.isAlive() ) {
    			mThread.doAbort();
    		}
	    }
		
		if (db!= null)
		{
			db.close();
		}
		
		super.onDestroy();
	}
	

	/**
	 * Builds the result intent from the thread's params, saves changed policy, device and app
	 * state, and finishes the activity. With null params the caller still receives RESULT_OK, but
	 * with no extras.
	 */
	private static void postResultsFromAuthThread(AuthenticateToStore activity, AuthenticateToStoreParams params) {
		final Intent it = new Intent();
		
		// params is null which would be a corner case. And also we might not have any results to be set.
		if(params != null) {
		
			// results of the logon flow returned to the caller
			Bundle bundle = new Bundle();	    	
			
			//set resources policy 
			if(params.policiesXML != null) {
				// New policy XML is stored in two tables, keyed by package name and profile id.
				ApplicationHelper.updateMAMPoliciesForPackageName(activity.db, params.pkgName, params.profileId,  params.policiesXML);
				MobileAppManagementHelper.updateMAMAppPolicies(activity.db, params.pkgName, params.profileId, params.policiesXML);
			}
			
			//set data saml token if any
			if( params.authInfo.wSAMLTokenXML != null ) {
				// The SAML result string is added only together with a token.
				bundle.putString("DataSAMLToken", params.authInfo.wSAMLTokenXML);
				
				MAMAppInfo.AuthResult ar = params.authInfo.getAuthResult();
				if(ar != null) 
					bundle.putString("DataSAMLResult", ar.toString());
			}
			
			//set sta ticket if any
			if( params.authInfo.wSTATicket != null )
				bundle.putString("STATicket", params.authInfo.wSTATicket);
	    	
			//update device state in db if changed
			if( params.startingDeviceState != params.authInfo.deviceState ) {
				// The database is written only when the device state differs from its value at the
				// start of the flow; the new state is stored by ordinal.
				DeviceManagementTableHelper.setDeviceState(activity.db, params.authInfo.deviceManagementId, params.authInfo.deviceState.ordinal());					
				MAMDBHelper.handleDeviceCheckResult(new DSClientExecutionContext(activity, activity.getApplicationContext()), params.profileId, params.startingDeviceState, params.authInfo.deviceState, activity.db);
				if(DeviceManagementConstants.DeviceState.Lock == params.authInfo.deviceState || DeviceManagementConstants.DeviceState.Wipe == params.authInfo.deviceState ) {
					// stop vpn as soon as we notice that device is locked or wiped
					m_logger.d("Stopping any existing VPN due to device state");
					VpnServiceMessenger.instance().stopVPNService();
				}
			}
			
	    	// Bundle.putAll overwrites existing keys, so keys from the response bundle and from
	    	// the later puts below replace same-named keys from the key bundle.
	    	if (params.authInfo.wKeyBundle != null && !params.authInfo.wKeyBundle.isEmpty()) {
	    		bundle.putAll(params.authInfo.wKeyBundle);
	    	}

	    	if (params.authInfo.wResponseBundle != null && !params.authInfo.wResponseBundle.isEmpty()) {
	    		bundle.putAll(params.authInfo.wResponseBundle);
	    	}
	    	
	    	// Adds the stored auth state for the profile to the bundle; it runs after both merges,
	    	// so any key it writes replaces a merged one.
	    	MAMDBHelper.readAuthState(activity, params.profileId, activity.db, bundle);
	    	
	    	if (params.pkgName != null) {
	    		MAMDBHelper.getApplicationInfo(activity, params.pkgName, activity.db, bundle);
	    		
	    		//Update if the app state has changed
	    		if(params.startingAppState != params.authInfo.appState){
	    			// The app state is stored by ordinal and converted to the MAMAppInfo enum by
	    			// name, so both enums must keep matching constant names.
	    			MobileAppManagementHelper.setMAMAppState(activity.db, params.profileId, params.pkgName, params.authInfo.appState.ordinal());
	    			MAMAppInfo.AppState appState = MAMAppInfo.AppState.fromString(params.authInfo.appState.name());
	    			bundle.putSerializable("AppState", appState);
	    		}
	    	}
	    	// The final puts here always run for non-null params, so AuthResult, userChallenged
	    	// and VpnTrust always reach the caller.
	    	MAMDBHelper.getVPNConfigInfo(activity, activity.db, bundle, params.profileId);
	    	bundle.putSerializable("AuthResult", params.authInfo.getAuthResult());
	    	bundle.putBoolean("userChallenged", params.authInfo.bUserChallenged);
	    	bundle.putBoolean("VpnTrust", params.bVPNTrustFailed);

	    	it.putExtras(bundle);
		}

    	// RESULT_OK is used in every case; the caller must read AuthResult and the other extras to
    	// tell success from failure.
    	activity.setResult(RESULT_OK, it);
     	activity.mAsyncTaskEventHandler.dismiss();

     	// Finish the activity.
     	activity.finish();
	}
	
	/**
	 * Posts a UI request from the auth thread to the main thread, passing the thread itself as
	 * msg.obj so the handler can verify it is still current.
	 */
	protected void sendUImessage( AuthenticateToStoreThread thread, UIMessage cmd ) {
    	Message msg = m_handler.obtainMessage( UIMessage.toInt( cmd ) );
    	msg.obj = thread;
    	m_handler.sendMessage(msg);	
	}
	
	/**
	 * Dispatches each UI request to the state object that owns it, only while the message's thread
	 * is the current one and the activity is in the foreground.
	 */
	@SuppressLint("HandlerLeak")
	private Handler getHandler() {
		Handler handler = new Handler() {
		    @Override
		    public void handleMessage( Message msg ) {
		    	// verify we were given an auth thread object
		    	if (msg.obj.getClass() != AuthenticateToStoreThread.class) {
		    		// Objects of any other class are only logged, and no thread is aborted.
		    		m_logger.e( "Got message with Invalid object argument" );
		    	}
		    	else {
		    		// The exact-class check above allows this cast.
		    		AuthenticateToStoreThread thread = (AuthenticateToStoreThread)msg.obj;
		    		AuthenticateToStore activity = AuthenticateToStore.this;
		    		// ensure that this message is intended for the current authentication thread
		    		if (thread == mThread  && activity != null && bForeground) {
		    			// Every UIMessage handled below has a matching case; any other value,
		    			// UNKNOWN included, reaches the default branch.
		    			UIMessage uimsg = UIMessage.fromInt( msg.what );
						
			    		switch( uimsg )
						{
						// Final step: if the flow authenticated but got no resources, a background
						// service call fetches them for this package and profile before the result
						// is posted.
						case DO_TERMINATE:
							activity.mAsyncTaskEventHandler.dismiss();
							// authenticated without resources: refresh them in the background
							if (thread.getParams().isAuthenticated && !thread.getParams().isGotResources) {
								m_logger.d("Sending new request to service to run background refresh of resources for profileId = " + thread.getParams().profileId);
								Intent svc = new Intent();
								svc.setClassName(activity.getApplicationInfo().packageName, ManagedAppHelperService.class.getName());
								svc.setAction("RefreshResources");
								svc.putExtra("pkgName", thread.getParams().pkgName);
								svc.putExtra("profileId", thread.getParams().profileId);
								activity.startService(svc);
							}
							postResultsFromAuthThread(activity, thread.getParams());
							break;

						case DO_SIGN_IN:
						{  
							// The returned flag records whether a sign-in activity was launched;
							// onStop then keeps the thread alive until onActivityResult clears it.
							m_IsActivityWaitingForResult = thread.wASCollectCredentialsAndSignIn.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());
							
							break;
						}
						case DO_CANCEL:
		    				// Cancels the state the thread is currently running.
		    				thread.wASCurrentState.cancel();
		    				break;
						
		    			case DO_FORCED_LOGON:
		    			{
		    				thread.wASForcedLogon.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());
		    				break;
		    			}
		    			
		    			case DO_RESOURCES_RETRIEVAL:
		    			{
		    				thread.wASResources.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, thread.getParams());
		    				break;
		    			}
		    			case DO_DISCOVERY:
		    			{
		    				thread.wASDiscovery.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());	
		    				break;
		    			}    			
		    			
		    			case DO_CLEAR_AUTH_STATE:
		    				// Clears the stored gateway session state of the profile.
		    				thread.getParams().authInfo.wProfileData.clearAGSessionState(activity);
		    				break;
		    				
						case DO_UPGRADE:
							thread.getASAppOpen().executeUI(activity, activity.getApplicationContext(), thread.getParams(), activity.mAsyncTaskEventHandler, activity.db, activity.m_upgradeUIHandler);
		    				break;
		    					    				
		    			case DO_DATA_SAML_TOKEN:
		    			{
		    				thread.wASDataSAMLToken.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());
		    				break;
		    			}
		    			
		    			case DO_STA_TOKEN:		    			
		    			{
		    				thread.wASSTATicket.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());
		    				break;
		    			}
		    			
		    			case DO_HTTP_INIT:
		    				// Here "this" is the anonymous Handler itself, not the activity.
		    				thread.wASInitialize.executeUI(activity, activity.getApplicationContext(), thread.getParams().authInfo.wProfileData, this, activity.mAsyncTaskEventHandler);
		    				break;
		    				
		    			case DO_DEVICE_CHECK:
		    				thread.wASDeviceCheck.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());
		    				break;
		    				
		    			case DO_VPN_INIT:
		    				// VPN setup runs only on API level 14 or higher; on lower levels the
		    				// VPN state is cancelled so the thread does not wait for it.
		    				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    					// True when a VPN permission activity was started; its answer
		    					// comes back through onActivityResult with VPN_LAUNCH_ACTIVITY.
		    					activity.m_IsActivityWaitingForResult = thread.wASVPN.executeUI(thread.getParams().authInfo.wProfileData, activity, activity.db);
		    				}
		    				else {	// cannot start VPN as not supported	
		    					m_logger.d("VPN not supported, sdk version = " + Build.VERSION.SDK_INT);
		    					thread.wASVPN.cancel();
		    				}
		    				break;
							
		    			case DO_APP_POLICIES_UPDATES:
		    				thread.wASAppPolicies.executeUI(activity, activity.getApplicationContext(), thread.getParams());
		    				break;

						case DO_SUBSCRIPTION_TASK:
							thread.wASSubscribe.executeUI(activity, activity.getApplicationContext(), activity.db, activity.mAsyncTaskEventHandler, thread.getParams());
							break;
						
						case DO_GET_ENCRYPTION_KEYS:
							thread.wASEncryptionKeys.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, thread.getParams());
							break;
						case DO_GET_CLIENT_CERTIFICATES:
							thread.wASClientCerts.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());
							break;
		    			case DO_GET_AG_ONETIME_URL:
		    				thread.wASAGTicketing.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());
		    				break;
		    			case DO_SWITCH_AG:
		    				thread.wASSwitchAg.executeUI(activity, activity.getApplicationContext(), activity.mAsyncTaskEventHandler, activity.db, thread.getParams());
		    				break;
		    			case DO_SESSION_CHECK:
		    				thread.wASSessionCheck.executeUI(activity, activity.getApplicationContext(), db, thread.getParams());
		    				break;
		    				
		    			default:
		    				// Reached by UNKNOWN or any unmapped code; the message is logged and
		    				// the thread keeps running.
		    				m_logger.e("Unknown command sent to UI handler!" );
		    				break;
						}
		    		}
		    		else {
    					// Either the thread no longer matches or the activity is gone, abort!
    					if (thread.wASCurrentState != null)
    						thread.wASCurrentState.cancel();
    					// A message from a replaced thread, or one received in the background,
    					// cancels that thread's current state and aborts it so it cannot act on UI
    					// it no longer owns.
    					thread.doAbort();
    				}
		    	}
		    }
		};
		return handler;
	}

	/**
	 * Routes results from the two sub-activities this flow launches to the current thread's
	 * states; any other request code goes to the base class.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		m_IsActivityWaitingForResult = false;
		// With permission granted, the VPN service starts only if the profile's gateway info
		// reports authentication; otherwise the VPN state is cancelled.
		if (requestCode == VpnConstants.VPN_LAUNCH_ACTIVITY) {
			if (mThread != null) {
				if(resultCode == RESULT_OK) {// handle user permission
					AuthenticateToStoreParams params = mThread.getParams();
					ProfileData wProfileData = params.authInfo.wProfileData;

					if (null != wProfileData.m_agInfo && wProfileData.m_agInfo.isAuthenticated()) { 
						AuthStateVPN.launchVpnService( wProfileData, this, db, mThread.wASVPN);
					}
					else {
						m_logger.d("VPN could not be launched as auth result was null");
						mThread.wASVPN.cancel();
					}
				}
				else {	// The user chose not to allow VPN permission. Cancel authentication
					m_logger.d("VPN launch was Cancelled by user with responseCode: " + resultCode);
					mThread.wASVPN.cancel();
					// A refused permission is reported to the caller as VpnTrust = true in the
					// result bundle.
					mThread.getParams().bVPNTrustFailed = true;
				}
			}
			else {
				m_logger.e( "Unhandled response from VPN launch... AuthStateVPN no longer valid");
			}
		}
		else if(requestCode == 10000) {
			if (mThread != null) {
				// The sign-in activity's result code and data are turned into a
				// SignInActivityResult and handed to the sign-in state, which continues the flow.
				SignInActivityResult authUIRes = SignInActivity.getAuthResponseStatus(resultCode, data);
				mThread.wASCollectCredentialsAndSignIn.onSignInComplete(authUIRes);	
			}
			else {
				m_logger.e( "Unhandled response from Sign in Activity... mCurrentThread is null");
			}
		}
		else {
		    super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Progress and cancel callbacks from async tasks are ignored here.
	 */
	@Override
	public void onAysncTaskPreExecute(Object task,
			AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback,
			boolean bShowProgressDialog) {
		//NOP
	}

	@Override
	public void dismiss() {
		//NOP
	}

	@Override
	public void onUpdateProgressMessage(String message) {
		//NOP
	}

	@Override
	public void onUpdateDataProgressValue(Integer bytes) {
		//NOP
	}

	@Override
	public void onDataAsyncTaskCancelRequest() {
		//NOP
	}
	
	private static final Logger m_logger = Logger.getLogger(AuthenticateToStore.class);
	/**
	 * True while a sub-activity started by a UI step is showing; onStop does not abort the thread
	 * while this is set and the activity is not finishing.
	 */
	private boolean m_IsActivityWaitingForResult;
	/**
	 * Opened in onCreate, closed in onDestroy, and shared with every state's executeUI call and
	 * with the result writing.
	 */
	private AndroidDatabaseHelper db;
	private AsyncTaskEventHandler mAsyncTaskEventHandler;
	private AppInstallerUIHandler m_upgradeUIHandler;
}

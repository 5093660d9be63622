/*
 * Runs an authentication workflow on its own thread as a state machine of AuthState objects. Each
 * loop pass waits on the wPaused ConditionVariable, calls the current state's execute with this
 * thread and the params' auth handler, then moves to whatever wASNextState holds. States and
 * handlers choose that state through setNextState, through setAsyncTaskResult, which maps a result
 * status to a next step, or through setNextOptionalAuthState, which picks the next step from the
 * requested operations. The constructor builds every state, starts at initialization and adjusts
 * the operation set from the params and any stored profile. The loop ends on a null next state or
 * a kill request, after which the handler's doTerminate runs and the database helper is closed.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.os.ConditionVariable;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.MAM.AuthenticateToStoreParams.AuthenticateToStoreOperations;
import com.pelvaro.work.MAM.authstate.AuthState;
import com.pelvaro.work.MAM.authstate.AuthStateAGTicketing;
import com.pelvaro.work.MAM.authstate.AuthStateAppOpen;
import com.pelvaro.work.MAM.authstate.AuthStateAppPolicies;
import com.pelvaro.work.MAM.authstate.AuthStateClientCertificates;
import com.pelvaro.work.MAM.authstate.AuthStateDataSAMLToken;
import com.pelvaro.work.MAM.authstate.AuthStateDeviceCheck;
import com.pelvaro.work.MAM.authstate.AuthStateDiscovery;
import com.pelvaro.work.MAM.authstate.AuthStateEncryptionKeys;
import com.pelvaro.work.MAM.authstate.AuthStateForcedLogOn;
import com.pelvaro.work.MAM.authstate.AuthStateInitialization;
import com.pelvaro.work.MAM.authstate.AuthStateResources;
import com.pelvaro.work.MAM.authstate.AuthStateSTATicket;
import com.pelvaro.work.MAM.authstate.AuthStateSessionCheck;
import com.pelvaro.work.MAM.authstate.AuthStateSignIn;
import com.pelvaro.work.MAM.authstate.AuthStateSubscribe;
import com.pelvaro.work.MAM.authstate.AuthStateSwitchGateways;
import com.pelvaro.work.MAM.authstate.AuthStateVPN;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileHelper;

import org.apache.http.HttpEntity;
import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;

public final class AuthenticateToStoreThread extends Thread {

    private final static Logger m_logger = Logger.getLogger(AuthenticateToStoreThread.class);

	/**
	 * Static lock shared by all instances; startAuthThread holds it while constructing and
	 * starting each thread, so two creations never interleave.
	 */
	private static Object mThreadLock = new Object ();

    /**
     * True when DeviceCheck is the only requested operation and no subscribe profile is given;
     * setNextOptionalAuthState then ends the chain once DeviceCheck is no longer present.
     */
    private boolean bDeviceCheckOnly;

    /**
     * Set when the discovery state is chosen, so setNextOptionalAuthState picks discovery at most
     * once per thread; the IOException retry in setAsyncTaskResult is allowed only while this is
     * still false.
     */
    boolean bDidDiscovery = false;
    /**
     * Set on the first invalid AG cookie to force the AG sign-in branch of
     * setNextOptionalAuthState even when the profile looks logged on; cleared when that branch
     * picks the sign-in state.
     */
    boolean bDoAGAuth = false;
        
    // AuthState Machine
    AuthState wASNextState;
    /**
     * State run by the next loop pass. wASNextState keeps its value between passes and starts
     * null, so a first state that sets no next state ends the loop.
     */
    AuthState wASCurrentState;

    AuthStateInitialization     wASInitialize;
    AuthStateResources          wASResources;
    private AuthStateAppOpen    wASAppOpen;
    AuthStateDataSAMLToken      wASDataSAMLToken;
    AuthStateSTATicket          wASSTATicket;
    AuthStateDeviceCheck        wASDeviceCheck;
    AuthStateAppPolicies        wASAppPolicies;
    AuthStateVPN                wASVPN;
    AuthStateSubscribe          wASSubscribe;
    AuthStateEncryptionKeys     wASEncryptionKeys;
    AuthStateClientCertificates wASClientCerts;
    AuthStateAGTicketing        wASAGTicketing;
    AuthStateDiscovery          wASDiscovery;
    AuthStateSwitchGateways     wASSwitchAg;
    AuthStateSignIn             wASCollectCredentialsAndSignIn;
    AuthStateForcedLogOn        wASForcedLogon;
    AuthStateSessionCheck       wASSessionCheck;

    /**
     * Set by doExit and doAbort; run checks it both before and after blocking, so a kill request
     * also ends a paused thread.
     */
    private boolean wKillThread;
    /**
     * Gate for each loop pass: while closed, run blocks before the next state; while open, it
     * proceeds.
     */
    protected ConditionVariable wPaused;
    private AuthenticateToStoreParams mParams;
    private AndroidDatabaseHelper wdb;

    private HttpEntity wHttpEntity;

    /**
     * Counts invalid-AG-cookie statuses, including unexpected resources responses; only the first
     * one clears the AG client session and forces AG re-authentication.
     */
    private int wInvalidCookieCounter;    
    
    public AuthenticateToStoreThread(AuthenticateToStoreParams params) {
        wKillThread = false;  
        bDeviceCheckOnly = false;
        bDidDiscovery = false;
        bDoAGAuth = false;
        wInvalidCookieCounter = 0;
        
        // Must come before any getParams call below, since they all read mParams.
        setParams(params);
        
        getParams().attempts = 0;
        // Android's ConditionVariable starts closed, so run blocks on its first pass until
        // doResume, doExit or doAbort opens it.
        wPaused = new ConditionVariable();  
        // This helper is closed at the end of run, unless setProfileDatabase installs another one
        // first, in which case that one is closed.
        wdb = AndroidDatabaseHelper.getHelper(params.context);
        
        m_logger.d( "Params:  VPN="+getParams().isOperationPresent(AuthenticateToStoreOperations.StartVPN)
                            +" devchk="+getParams().isOperationPresent(AuthenticateToStoreOperations.DeviceCheck)
                            +" resources="+getParams().isOperationPresent(AuthenticateToStoreOperations.GetResources)
                            +" policies="+getParams().isOperationPresent(AuthenticateToStoreOperations.GetPolicies)                            
                            +" sta="+getParams().isOperationPresent(AuthenticateToStoreOperations.GetSTATicket)
                            +" saml="+getParams().isOperationPresent(AuthenticateToStoreOperations.GetSAMLToken)
                            +" upgrade="+getParams().isOperationPresent(AuthenticateToStoreOperations.Upgrade)
                            +" subscribe="+getParams().isOperationPresent(AuthenticateToStoreOperations.SubscribeApp)
                            +" getClientCert="+getParams().isOperationPresent(AuthenticateToStoreOperations.GetClientCerts)
                            +" getAGOneTimeUrl="+getParams().isOperationPresent(AuthenticateToStoreOperations.GetAGOneTimeUrl)
                            +" getSessionCheck="+getParams().isOperationPresent(AuthenticateToStoreOperations.GetSessionCheck)
                );
        
        // Setup initial state
        wASInitialize = new AuthStateInitialization();
        wASDiscovery = new AuthStateDiscovery();
        wASResources = new AuthStateResources();
        wASAppOpen = new AuthStateAppOpen();
        wASDataSAMLToken = new AuthStateDataSAMLToken();
        wASSTATicket = new AuthStateSTATicket();
        wASDeviceCheck = new AuthStateDeviceCheck();
        wASAppPolicies = new AuthStateAppPolicies();
        wASVPN = new AuthStateVPN();
        wASSubscribe = new AuthStateSubscribe();        
        wASEncryptionKeys = new AuthStateEncryptionKeys();
        wASClientCerts = new AuthStateClientCertificates();
        wASAGTicketing = new AuthStateAGTicketing();
        wASSwitchAg = new AuthStateSwitchGateways();
        wASCollectCredentialsAndSignIn = new AuthStateSignIn();
        wASForcedLogon = new AuthStateForcedLogOn();
        wASSessionCheck = new AuthStateSessionCheck();
        
        // Every run starts with initialization; later transitions go through wASNextState.
        wASCurrentState = wASInitialize;
        
        // A missing profile id falls back to the subscribe profile id. For example, profileId -1
        // and subscribeProfileId 5 give profileId 5, and the check below then adds GetResources.
        if ( mParams.profileId == -1 )
            mParams.profileId = mParams.subscribeProfileId;
        
        if ( mParams.subscribeProfileId != -1 )
        {
            getParams().addOperation(AuthenticateToStoreOperations.GetResources);
        }

        // If we already have existing profile info, remember the starting app and
        // device states and decide whether a forced log on is still needed.
        if ( ((getParams().profileId != -1) && (getParams().loadFromDatabase()) ) )
        {
            // Recorded before any state runs, while authInfo still holds the values just loaded
            // from the database.
            getParams().startingAppState = getParams().authInfo.appState;
            getParams().startingDeviceState = getParams().authInfo.deviceState;
            
            // ForceLogOn survives only when the profile is already logged in: to the preferred AG
            // if the custom args name one, otherwise logged in at all. A request for a logged-out
            // profile drops the operation.
            boolean bForce = false;
            if ( getParams().isOperationPresent( AuthenticateToStoreOperations.ForceLogOn) )
            {
                if ( (getParams().authCustomArgs != null) && (getParams().authCustomArgs.isAuthenticationAGSpecified() ))
                    bForce = ProfileHelper.isLoggedOnToPrefferedAG(getParams().authInfo.wProfileData,getParams().getPreferredAGFQDN());
                else
                  	bForce = getParams().authInfo.wProfileData.isLoggedIn();
            }
            
            if ( bForce ) {
                // A forced log-on also adds GetPolicies, which comes later than ForceLogOn in the
                // setNextOptionalAuthState order.
                getParams().addOperation( AuthenticateToStoreOperations.ForceLogOn);
                getParams().addOperation(AuthenticateToStoreOperations.GetPolicies);
            }
            else
                getParams().removeOperation( AuthenticateToStoreOperations.ForceLogOn);
            
        }

        // Remember when the device check is the only operation, so the state
        // machine stops after it instead of checking again.
        bDeviceCheckOnly = ( getParams().operations == AuthenticateToStoreOperations.DeviceCheck );
        // A subscribe profile always adds GetResources above, so the thread is never
        // device-check-only in that case.
        if ( mParams.subscribeProfileId != -1 )
            bDeviceCheckOnly = false;

    }
    
    public AuthStateResources getASResources(){
    	return wASResources;
    }
    
    public AuthStateAppPolicies getwASAppPolicies(){
    	return wASAppPolicies;
    }
        
    public AuthStateDataSAMLToken getwASDataSAMLToken(){
    	return wASDataSAMLToken;
    }
    
    public AuthStateSTATicket getwASSTATicket(){
    	return wASSTATicket;
    }
    
    /**
     * Closes the gate so run blocks before the next state; a state already executing is not
     * interrupted. Always returns true.
     */
    public boolean doPause ()
    {
    	boolean bgood = true;
    	
        wPaused.close();
    	
    	return bgood;
    }

    /**
     * Opens the gate so run executes the next state; the gate stays open until doPause closes it,
     * so passes continue back to back.
     */
    public boolean doResume (Context context)
    {
        wPaused.open();
        return true;
    }
    
    /**
     * Sets the kill flag before opening the gate, so a blocked run wakes, sees the flag and exits;
     * doTerminate and the database close still run.
     */
    public boolean doExit ()
    {
        boolean bgood = true;
        wKillThread = true;
        wPaused.open();
        return bgood;
    }
    
    /**
     * Same effect as doExit; neither waits for run to finish.
     */
    public boolean doAbort ()
    {
        // Non blocking
        wKillThread = true;
        wPaused.open();
        return true;
    }

    /**
     * Lets code holding the thread poll for a pending exit or abort request.
     */
    public boolean isKillThreadCalled () {
        return wKillThread;
    }
    
   /**
      * Main work is done here.  Loop forever, but waiting to be signaled
      * to wake up.
      */
      @Override
      public void run() {
          
    	  // The loop ends when a step leaves the next state null or when the kill flag is set.
    	  while ((wASCurrentState != null) && (!wKillThread)) {
              wPaused.block();
              // Rechecked after waking, because doExit and doAbort open the gate only to release
              // this wait.
              if (wKillThread)
                  break;
              
              // call into state
              wASCurrentState.execute(this,getParams().authHandler);
              
              // Advances to the state chosen during execute; a null choice ends the loop.
              wASCurrentState = wASNextState;
          }
          
          // Runs once however the loop ended, and before the database helper is closed.
          getParams().authHandler.doTerminate(this);
          
          wdb.close();

      }
      
      // /////////////////////////////////////////////////////////
      // Thread state machine
      public boolean setAsyncTaskResult (DeliveryServicesResult res) {
          // Maps a result status to the next state. Returns true only for the invalid-cookie,
          // unexpected-resources, AG-credentials-required and StoreFront credentials or forms
          // statuses; every other status returns false, and several of them end the chain with a
          // null next state.
          boolean bContinueOptionalState = false;
          
          AsyncTaskStatus status = res.getStatus();
          switch (status) {
              // No break: an unexpected resources response is handled exactly like an invalid AG
              // cookie.
              case StatusErrorUnexpectedResourcesResponse:
                  m_logger.d("Treating unexpected response as an invalid AG cookie");
              case StatusErrorInvalidAGCookie: {
                    m_logger.d( "AG Cookie is invalid" );
                
                    // Make sure to clear AG Cookie, so there's no leftover crud
                    getParams().authInfo.wProfileData.clearAGSessionState(getParams().context);

                    // Only the first occurrence clears the AG client session and sets bDoAGAuth.
                    // For example, a second invalid cookie raises the counter to 2 and only clears
                    // the cookie before the next state is chosen.
                    if ( ++wInvalidCookieCounter == 1) {
                        // Clear the AG client session and re-authenticate after this.
                        m_logger.d( "Clearing AG Session state" );
                        getParams().authHandler.doAGClearSessionState(this);            
                        bDoAGAuth = true;
                    }
                    setNextOptionalAuthState();
                    bContinueOptionalState = true;
                    break;
                }
                
                case StatusApplicationRemoved: {
                    m_logger.d("got Async Task Status of Application Removed");
                    // The app is recorded as not found and the chain stops.
                    getParams().authInfo.appState = DeviceManagementConstants.AppState.NotFound;
                    setNextState(null); 
                    break;
                }
                
                case StatusErrorResourceDisabled: {
                    // Disabled, locked and wiped states are recorded in authInfo, but the chain
                    // continues with the next optional state instead of stopping.
                    getParams().authInfo.appState = DeviceManagementConstants.AppState.Disabled;
                    setNextOptionalAuthState();                    
                    break;
                }
                
                case StatusErrorDeviceStatusLocked: {
                    getParams().authInfo.deviceState = DeviceManagementConstants.DeviceState.Lock;
                    setNextOptionalAuthState();
                    break;
                }
                
                case StatusErrorDeviceStatusWiped:{
                    getParams().authInfo.deviceState = DeviceManagementConstants.DeviceState.Wipe;
                    setNextOptionalAuthState();
                    break;
                }
                
                case StatusDeliveryServicesChallengeReceived: {
                    // Terminate for now
                	setNextState(null);
                    break;
                }
                
                case StatusUserCancelled: {
                    // Cancellation reports CANCELLED as the auth result and stops the chain.
                    mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
                    m_logger.e( "Cancelled = "+status);
                    setNextState(null);
                    break;
                }
                
                case StatusAGAuthenticationCredentialsRequired: {
                    // Force the collect credentials
                    m_logger.e( "AG Auth failure = "+status);
                    bContinueOptionalState = true;
                    // AG credential prompts run the sign-in state without a StoreFront challenge,
                    // unlike the two StoreFront statuses below.
                    getParams().authInfo.wSFChallenge = null;
                    setNextState(wASCollectCredentialsAndSignIn);
                    break;
                }
                
                // Both statuses go to the sign-in state, passing on the StoreFront challenge if there is one.
                case StatusSFUpdateCredentials:
                case StatusSFFormsReceived: {
                    // Force the collect credentials
                    m_logger.e( "SF Auth failure = "+status);
                    bContinueOptionalState = true;
                    // Only a DeliveryServicesAuthenticationException is kept as the challenge; any
                    // other exception, or none at all, leaves it null.
                    if ( (res.exception != null ) && (res.exception instanceof DeliveryServicesAuthenticationException) )
                        getParams().authInfo.wSFChallenge = (DeliveryServicesAuthenticationException)res.exception;
                    else
                        getParams().authInfo.wSFChallenge = null;
                    setNextState(wASCollectCredentialsAndSignIn);
                    break;
                }
                
                case StatusAGAuthenticationFailed: { 
                    m_logger.e( "AG Auth failure = "+status);
                    // AG failure and bad credentials both report CREDENTIAL_ERROR and stop without
                    // retrying sign-in.
                    getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
                    setNextState(null);
                    break;
                }

                case StatusBadCredentials: {
                    m_logger.e( "Bad credentials = "+status);
                    getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
                    setNextState(null);
                    break;
                }

                case StatusIOException: {
                	// Retry once through network discovery before giving up.
                	if(!bDidDiscovery && getParams().authInfo.wProfileData.
                			getNetworkLocation(getParams().getContext()) != NetworkLocationDiscoveryUtil.NetworkLocation.Unknown){
                		// The retry is allowed only while discovery has not been chosen and the
                		// stored location is known. After the reset to Unknown, a further
                		// IOException with the location still Unknown ends the chain.
                		m_logger.d("IO Exception : Retrying with Network Discovery");
                		getParams().authInfo.wProfileData.setNetworkLocation(getParams().getContext(), NetworkLocationDiscoveryUtil.NetworkLocation.Unknown);
                		setNextOptionalAuthState();
                	}
                	else {
                		m_logger.e("IO Exception : terminating auth process");
                		setNextState(null);
                	}
                	
                    break;
                }
                
                default:
                    // Terminate for now
                    m_logger.e( "Unrecoverable error = "+status);
                    // Any status not listed above ends the chain.
                    setNextState(null);
                    break;
            }
          return bContinueOptionalState;
    }
        
    /**
     * Only records the choice; run applies it after the current state's execute returns.
     */
    public void setNextState(AuthState state) {
        wASNextState = state;
    }
       
    // This routine sees what was passed in the operation parameter, and looks
    // for the appropriate next state to set.
    public void setNextOptionalAuthState() {
        
        // Branches are tried in a fixed priority order and the first match wins. For example, with
        // both GetPolicies and GetSTATicket present, the policy state is chosen.
        Context appContext = getParams().getContext();
        // Discovery runs at most once per thread, and only when the stored network location is not
        // Unknown.
        if (!bDidDiscovery && !(NetworkLocationDiscoveryUtil.NetworkLocation.Unknown).equals(
        		getParams().authInfo.wProfileData.getNetworkLocation(appContext))) {
            setNextState(wASDiscovery);
            bDidDiscovery = true;
        }
        else if ( getParams().isOperationPresent(AuthenticateToStoreOperations.DeviceCheck) ) {
            // Chosen every time this is called while DeviceCheck remains in the operation set.
            setNextState(wASDeviceCheck);
        }
        
        else if ( bDeviceCheckOnly ) {
            // Returns early: a device-check-only thread stops once DeviceCheck is gone.
            setNextState(null);
            return;
        }
        
        else if (!(NetworkLocationDiscoveryUtil.NetworkLocation.Inside).equals(
        		getParams().authInfo.wProfileData.getNetworkLocation(appContext))
        		&& (bDoAGAuth || 
                (getParams().authInfo.wProfileData.m_agInfo != null)
                		&& !ProfileHelper.isLoggedOnToPrefferedAG(getParams().authInfo.wProfileData,
                				getParams().getPreferredAGFQDN())
                )) {
 
            // Reached when the location is not Inside and either bDoAGAuth is set or AG info
            // exists without a log-on to the preferred AG (&& binds before ||). If the custom args
            // name an AG that the profile is not configured with, the gateway switch state comes
            // first.
            if (getParams().authCustomArgs != null && getParams().authCustomArgs.isAuthenticationAGSpecified()
            		&& !ProfileHelper.isConfiguredWithPrefferedAG(getParams().authInfo.wProfileData, 
            				getParams().getPreferredAGFQDN())){
            	setNextState(wASSwitchAg);
            }
            // certificate-only AG auth: clear the StoreFront challenge before signing in
            else if ( getParams().authInfo.wProfileData.m_agInfo.getAgAuthMode() == AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_ONLY ) {
                // Certificate-only AG auth runs sign-in with no StoreFront challenge; unlike the
                // branch below, it keeps ForceLogOn.
                getParams().authInfo.wSFChallenge = null;
                setNextState(wASCollectCredentialsAndSignIn);
                bDoAGAuth = false;
            }
            else {
            	// With ForceLogOn dropped, later calls skip the forced log-on branch.
            	getParams().removeOperation(AuthenticateToStoreOperations.ForceLogOn);
                setNextState(wASCollectCredentialsAndSignIn);
                bDoAGAuth = false;
            }
            
        }
        

        else if ( getParams().isOperationPresent(AuthenticateToStoreOperations.ForceLogOn) ) {
            setNextState(wASForcedLogon);
        }
        
        else if ( getParams().isOperationPresent(AuthenticateToStoreOperations.GetResources) ) {
            // A missing resources address ends the chain rather than moving on to the next
            // operation; the policy address check below does the same.
            if ( getParams().authInfo.wResourcesAddress == null ) {
                m_logger.e( "Cannot get resources as resourcesUrl is null" );
                setNextState(null);
            } else
                setNextState(wASResources);
        }        
        else if ( getParams().isOperationPresent(AuthenticateToStoreOperations.GetPolicies) ) {
            if ( getParams().authInfo.wProfileData.getAccountServices().m_policyServiceAddress == null ) {
                m_logger.e( "Cannot get policies as policiesUrl is null" );
                setNextState(null);
            } else      
                setNextState(wASAppPolicies);
        }
        else if ( getParams().isOperationPresent(AuthenticateToStoreOperations.GetSTATicket) ) {
            setNextState(wASSTATicket);
        }
        else if ( getParams().isOperationPresent(AuthenticateToStoreOperations.GetSAMLToken) ) {
            setNextState(wASDataSAMLToken);
        }
        else if ( getParams().isOperationPresent(AuthenticateToStoreOperations.GetClientCerts) ) {
            setNextState(wASClientCerts);
        }
        else if ( getParams().isOperationPresent( AuthenticateToStoreOperations.GetAGOneTimeUrl )) {
            setNextState(wASAGTicketing);
        }
        else if (getParams().isOperationPresent(AuthenticateToStoreOperations.GetSessionCheck)) {
        	setNextState(wASSessionCheck);
        }
        else if (!(NetworkLocationDiscoveryUtil.NetworkLocation.Inside).equals(
               getParams().authInfo.wProfileData.getNetworkLocation(appContext)) && getParams().isOperationPresent(AuthenticateToStoreOperations.StartVPN)) {
        	// The VPN state starts whenever the location is not Inside, including when it is
        	// Unknown.
        	setNextState(wASVPN);
        }
        else if (getParams().isOperationPresent(AuthenticateToStoreOperations.Upgrade)) {
            setNextState( wASAppOpen );
        }
        else if (getParams().isOperationPresent(AuthenticateToStoreOperations.SubscribeApp)) {
            setNextState( wASSubscribe );
        }
        else if (getParams().isOperationPresent(AuthenticateToStoreOperations.GetEncryptionKeys)) {
            setNextState( wASEncryptionKeys );
        }
        
        else {
            // No requested operation is left to run, so the chain ends.
            m_logger.d( "Thread out of options" );
            setNextState( null );
        }
            
    }
    
    public AuthenticateToStoreParams getParams() {
        return mParams;
    }
    
    public void setParams (AuthenticateToStoreParams params) {
        mParams = params;
    }
    
    public AuthStateSignIn getASSignIn() {
        return wASCollectCredentialsAndSignIn;
    }

    /**
     * Holds an entity that is set and read only through these accessors; the thread itself never
     * reads it.
     */
    public HttpEntity getHttpEntity() {
        return wHttpEntity;
    }

    public void setHttpEntity(HttpEntity entity) {
        wHttpEntity = entity;
    }

    public AuthStateAppOpen getASAppOpen() {
        return wASAppOpen;
    }

    /**
     * Replaces the state instance that the Upgrade branch of setNextOptionalAuthState chooses.
     */
    public void setASAppOpen( AuthStateAppOpen appOpen ) {
        wASAppOpen = appOpen;
    }    
    
    public AndroidDatabaseHelper getDbHelper() {
        return wdb;
    }
    
    /**
     * Replaces the helper that run closes when it ends.
     */
    public void setProfileDatabase(AndroidDatabaseHelper d) {
        wdb = d;
    }
    
    public static AuthenticateToStoreThread startAuthThread( Context context, AuthenticateToStoreParams params) {
        
    	AuthenticateToStoreThread thread = null;
        // Construction and start happen under the shared lock; the started thread then waits on
        // its closed gate until doResume, doExit or doAbort is called.
        synchronized (mThreadLock) {
            m_logger.d("Creating new auth thread");
            thread = new AuthenticateToStoreThread(params);
            if (thread != null) {
	            thread.start();
	        }
        }
        return thread;
    }
}

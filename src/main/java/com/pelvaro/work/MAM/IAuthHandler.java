/*
 * Callback contract that AuthenticateToStoreThread drives. The thread passes the handler to every
 * state's execute call and hands itself to each method, so a handler can read the params and steer
 * the machine through setNextState or setAsyncTaskResult.
 */
package com.pelvaro.work.MAM;

public interface IAuthHandler {
    
    public void doInitialization(AuthenticateToStoreThread thread);
    public void doDiscovery(AuthenticateToStoreThread thread);    
    public void doResourcesRetrieval(AuthenticateToStoreThread thread);
    public void doDataSAMLToken (AuthenticateToStoreThread thread);
    public void doSTATicket(AuthenticateToStoreThread thread);
    public void doUpgrade(AuthenticateToStoreThread thread);
    public void doDeviceCheck(AuthenticateToStoreThread thread);
    public void doAppPolicyUpdates(AuthenticateToStoreThread thread);
    public void doVpnInit(AuthenticateToStoreThread thread);
    public void doVpnMonitoring(AuthenticateToStoreThread thread);
    /**
     * Called by run after the loop exits, whether the chain ran out of states or doExit or doAbort
     * set the kill flag.
     */
    public void doTerminate(AuthenticateToStoreThread thread);
    public void doSubscriptionTask(AuthenticateToStoreThread thread);
    public void doEncryptionKeys(AuthenticateToStoreThread thread);
    public void doGetClientCertificates(AuthenticateToStoreThread thread);
    public void doCollectUserCredentialAndAuthenticate(AuthenticateToStoreThread thread);
    public void doGetAGTicketingUrl( AuthenticateToStoreThread thread );
    public void doSwitchAG(AuthenticateToStoreThread thread);
    public void doForcedLogon ( AuthenticateToStoreThread thread );
    public void doCancel ( AuthenticateToStoreThread thread );
    public void doSessionCheck(AuthenticateToStoreThread thread);
    /**
     * Called from setAsyncTaskResult only on the first invalid-cookie status, before bDoAGAuth is
     * set.
     */
    public void doAGClearSessionState(AuthenticateToStoreThread thread);

    public int getInterfaceHash();
}

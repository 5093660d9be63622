/*
 * Implements IAuthHandler by turning each authentication step that an AuthenticateToStoreThread
 * asks for into a UIMessage posted to the AuthenticateToStore activity, with the requesting thread
 * passed along. The activity reference is the only state the handler keeps. doVpnMonitoring and
 * getInterfaceHash are the two members that post no message: one starts a service directly, the
 * other computes a value on the calling thread.
 */
package com.pelvaro.work.MAM;

import android.content.Intent;

import com.pelvaro.work.util.ConnectivityUtils;

public class ActivityAuthHandler implements IAuthHandler
{
    /**
     * Target of every posted message, and also the Context used to start the service in
     * doVpnMonitoring and to look up the network interface in getInterfaceHash.
     */
    AuthenticateToStore activity;

    public ActivityAuthHandler(AuthenticateToStore _activity)
    {
        activity = _activity;
    }

    /**
     * Each do method that posts a message passes ast through unchanged, so the activity receives
     * both the step and the thread that requested it.
     */
    @Override
    public void doCancel(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_CANCEL);
    }

    @Override
    public void doInitialization(AuthenticateToStoreThread ast)
    {
        // Several message names differ from their method names: initialization posts DO_HTTP_INIT,
        // credential collection posts DO_SIGN_IN, and the STA ticket step posts DO_STA_TOKEN;
        // search by the enum value when tracing a step.
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_HTTP_INIT);
    }

    @Override
    public void doDiscovery(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_DISCOVERY);
    }

    @Override
    public void doCollectUserCredentialAndAuthenticate(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_SIGN_IN);
    }

    @Override
    public void doResourcesRetrieval(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_RESOURCES_RETRIEVAL);
    }

    @Override
    public void doTerminate(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_TERMINATE);
    }

    @Override
    public void doUpgrade(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_UPGRADE);
    }

    @Override
    public void doDataSAMLToken(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_DATA_SAML_TOKEN);
    }

    @Override
    public void doSTATicket(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_STA_TOKEN);
    }

    @Override
    public void doDeviceCheck(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_DEVICE_CHECK);
    }

    @Override
    public void doVpnInit(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_VPN_INIT);
    }

    @Override
    public void doVpnMonitoring(AuthenticateToStoreThread ast)
    {
        // Posts no UIMessage and ignores ast; the service is started at once on the calling thread
        // with the action string "startVPN".
        Intent intent = new Intent();
        // Names the component explicitly within this app's own package, so the intent resolves
        // only to ManagedAppHelperService.
        intent.setClassName(activity.getApplicationInfo().packageName, ManagedAppHelperService.class.getName());
        intent.setAction("startVPN");
        activity.startService(intent);
    }

    @Override
    public void doAppPolicyUpdates(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_APP_POLICIES_UPDATES);
    }

    @Override
    public void doAGClearSessionState(AuthenticateToStoreThread ast)
    {
        // Clearing the session state is posted as DO_CLEAR_AUTH_STATE.
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_CLEAR_AUTH_STATE);
    }

    @Override
    public int getInterfaceHash()
    {
        // Computed directly from the activity's context and returned to the caller; no message is
        // posted.
        return ConnectivityUtils.getActiveInterfaceHash(activity);
    }

    @Override
    public void doSubscriptionTask(AuthenticateToStoreThread ast)
    {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_SUBSCRIPTION_TASK);
    }

    @Override
    public void doEncryptionKeys(AuthenticateToStoreThread ast)
    {
        // Posts DO_GET_ENCRYPTION_KEYS, and the ticketing URL step below posts
        // DO_GET_AG_ONETIME_URL.
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_GET_ENCRYPTION_KEYS);
    }

    @Override
    public void doGetClientCertificates(AuthenticateToStoreThread ast){
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_GET_CLIENT_CERTIFICATES);
    }

    @Override
    public void doGetAGTicketingUrl(AuthenticateToStoreThread ast){
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_GET_AG_ONETIME_URL);
    }

    @Override
    public void doSwitchAG(AuthenticateToStoreThread ast){
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_SWITCH_AG);
    }

    @Override
    public void doForcedLogon(AuthenticateToStoreThread ast) {
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_FORCED_LOGON);
    }

    @Override
    public void doSessionCheck(AuthenticateToStoreThread ast){
        activity.sendUImessage(ast, AuthenticateToStore.UIMessage.DO_SESSION_CHECK);
    }
}

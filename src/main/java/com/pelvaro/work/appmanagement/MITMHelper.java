/*
 * Starts a proxy through Helper, only on KitKat and only when the profile's access gateway has
 * client certificates enabled and traffic goes through it. A static flag keeps the setup from
 * running twice. startMITM gives ClientCertSSLSocketFactory the key and trust managers from the
 * profile's HTTP client, initializes Helper with the gateway URI, then stores Helper's port and id
 * in a shared preferences file. getProxyPort and getProxyId read those values back and return -1
 * or an empty string when nothing is available.
 */
package com.pelvaro.work.appmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelvaro.MAM.Android.AuthSSO.MITM.ClientCertSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.MITM.SplitTunnelRules;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.work.Utils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.util.httputilities.UserAgentHelper;

import java.net.URI;
import java.net.URISyntaxException;

public class MITMHelper
{
    private static final Logger m_logger = Logger.getLogger(MITMHelper.class.getName());
    public static final String PREFERENCES_FILENAME = "ctxmdx_preferences";
    private static final String PROXY_PORT = "proxyPort";
    private static final String PROXY_ID = "proxyId";
    /**
     * Set only after the port and id are stored, so a failure earlier in startMITM leaves it false
     * and a later call tries again.
     */
    private static boolean isMITMInitialized = false;
    
    public static void startMITM(final ProfileData profileData, final DSClientExecutionContext context) throws DeliveryServicesException
    {
        // The client-certificate proxy is only needed on API level 19
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
        {
            if (profileData.m_agInfo != null && profileData.m_agInfo.isClientCertEnabled() && profileData.getAGAuthenticationInfo().isGoingViaAG())
            {
                URI host;
                try
                {
                    // Parsed before the flag check, so a malformed gateway address throws even
                    // after the proxy has started.
                    host = UriUtils.getURI(profileData.m_agInfo.getAccessGatewayAddress());
                    if (!isMITMInitialized)
                    {
                        // The socket factory gets its key and trust managers before Helper is
                        // initialized with the gateway host.
                        ClientCertSSLSocketFactory.setKeyManager(profileData.getDSHttpClient(context).getKeyManager());
                        ClientCertSSLSocketFactory.setTrustManager(profileData.getDSHttpClient(context).getTrustManager());
                        final String userAgent = UserAgentHelper.getUserAgentString();
                        final SplitTunnelRules rules = new SplitTunnelRules(null, null);
                        Helper.initializeForWH(true, false, host, userAgent,
                                context.getApplicationContext(), Utils.getMITMId(), null, true,
                                true, rules, true);
                        // Port and id are read from Helper only after initialization, then written
                        // out so getProxyPort and getProxyId can return them.
                        setProxyIdAndPort(context.getApplicationContext(), Helper.getPort(), Helper.getId());
                        isMITMInitialized = true;
                    }
                }
                catch (URISyntaxException e)
                {
                    m_logger.w("AG address parsing failed");
                    e.printStackTrace();
                    // Callers see only DeliveryServicesException, which wraps the parse error.
                    throw new DeliveryServicesException(e);
                }
            }
        }
    }

    /**
     * Writes the port and id through one editor, and commit() is synchronous, so both values are
     * stored by the time this returns.
     */
    public static void setProxyIdAndPort(final Context context, final int proxyPort, final String proxyId)
    {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_MULTI_PROCESS);
        final SharedPreferences.Editor prefsEdit = preferences.edit();
        prefsEdit.putInt(PROXY_PORT, proxyPort);
        prefsEdit.putString(PROXY_ID, proxyId);
        prefsEdit.commit();
    }

    public static String getProxyId(final Context context)
    {
        // A null context gives the same empty string as a missing key.
        if (context == null) { return ""; }
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_MULTI_PROCESS);
        return preferences.getString(PROXY_ID, "");
    }

    /**
     * -1 means either a null context or no port stored yet.
     */
    public static int getProxyPort(final Context context)
    {
        if (context != null)
        {
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_MULTI_PROCESS);
            return preferences.getInt(PROXY_PORT, -1);
        }
        else { return -1; }
    }
    /**
     * Reports only this process's flag and does not check the stored port and id.
     */
    public static boolean isInitialized(){
        return isMITMInitialized;
    }

}

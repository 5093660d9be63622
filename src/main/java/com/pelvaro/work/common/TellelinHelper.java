/*
 * Static helpers that connect the app's enrollment and management screens to the device-management
 * server and its auto-discovery service. Server connection details live in the "FileConn" shared
 * preferences. Several methods write them (from discovery results, a bundled XML settings file or
 * user input), and getServerInfo reads them back when KernelService has no live connection.
 * Discovery lookups also save certificate-checking and re-enroll flags through DiscoveryManager,
 * and each failure kind leaves its own pattern of flags. Policy refresh and deployment requests go
 * to KernelService, either by starting the service or by posting a packet on its existing
 * connection. A one-slot blocking queue acts as a shared lock so that only one caller at a time
 * can show the shared activity.
 */
package com.pelvaro.work.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvaro.work.Constants.ServerType;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.SharedPreferencesUtils;
import com.tellelin.avenger.autodiscovery.DiscoveryException;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;
import com.tellelin.avenger.autodiscovery.ServerInfo;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Pwd;
import com.tellelin.avenger.communication.ServletDef;
import com.tellelin.avenger.configuration.Shortcut;
import com.tellelin.avenger.enroll.EnrollUtil;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;
import com.tellelin.avenger.gui.MDMUIManager;
import com.tellelin.avenger.xml.ParsingXML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to interact with Tellelin APIs
 *
 */
public class TellelinHelper {
    private static final Logger m_logger = Logger
            .getLogger(TellelinHelper.class.getSimpleName());

    /**
     * Capacity-one queue used as a binary token: a present element means the activity lock is
     * free, and an empty queue means it is held.
     */
    public static BlockingQueue<Boolean> activityPendingQueue = new ArrayBlockingQueue<Boolean>(1);

    // app name the last shortcut was added for
    public static String shortcutForApp = null;

    static {
        // Seeds the single token so that the first getSharedActivityLock call gets it straight
        // away.
        activityPendingQueue.add(true);
    }

    /**
     * Gets exclusive access to the activity being shown
     */
    public static synchronized void getSharedActivityLock() {
        try {
            // Waits up to 60 seconds for the token. If none arrives in that time, poll returns
            // null and the method still returns normally.
            activityPendingQueue.poll(60, TimeUnit.SECONDS);
            // Empties the queue after taking the token, so the lock is held until
            // returnSharedActivityLock puts a token back.
            activityPendingQueue.clear();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases exclusive access to the activity being shown
     */
    public static void returnSharedActivityLock() {
        // offer returns false instead of blocking when the queue is full, so releasing twice still
        // leaves only one token.
        activityPendingQueue.offer(true);
    }

    /**
     * Checks if MDM unenrol is in progress
     */
    public static boolean isMDMUnEnrolling() {
        // Reads the flag that scheduleSelectiveWipeNoResponse sets on KernelService.
        return KernelService.getScheduledSelectiveWipeNoResponse();
    }

    /**
     * Gets the server info for a domain address from the auto-discovery service.
     * Updates auto discover service information
     */
    public static ServerInfo getZDMServerAddressFromTellelinDatabase(Context context, String domainAddress)
            throws NetworkDiscoveryException {
        ServerInfo serverInfo = null;
        try {
            // Looks up the domain through auto-discovery, passing 7 as the last argument. If this
            // throws, serverInfo stays null and only the catch branches update the stored flags.
            serverInfo = DiscoveryManager.getServerInfo(domainAddress, 7);
            // Both the server-certificate check and the AG certificate check take the same value
            // from the discovery response.
            DiscoveryManager.setCheckServerCert(context, serverInfo.getCheckServerCert());
            DiscoveryManager.setAGCheckServerCert(context, serverInfo.getCheckServerCert());

            // On success both exception flags are reset to false, so later readers see that the
            // last lookup worked.
            DiscoveryManager.setCertificatePinned(context, serverInfo.isCertPinningRequired());
            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, false);
            DiscoveryManager.setDiscoveryExceptionOccured(context, false);
            DiscoveryManager.setShowReEnroll(context, serverInfo.isAllowReEnroll());
        } catch (NetworkDiscoveryException e) {
            // Set the default value to true
            DiscoveryManager.setCheckServerCert(context, true);
            // On a network failure every certificate check, pinning and re-enroll are forced to
            // true, and the network-exception flag is set while the discovery-exception flag is
            // cleared.
            DiscoveryManager.setAGCheckServerCert(context, true);

            DiscoveryManager.setCertificatePinned(context, true);
            DiscoveryManager.setShowReEnroll(context, true);
            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, true);
            DiscoveryManager.setDiscoveryExceptionOccured(context, false);

            m_logger.e("auto-discovery service not available");
            m_logger.e(e.getMessage());
        } catch (DiscoveryException e) {
            // On a discovery error each stored flag is kept if an entry for it exists. Otherwise
            // the certificate-related flags default to false and re-enroll defaults to true,
            // unlike the all-true defaults used for network failures.
            if (DiscoveryManager.isCheckServerCertEntryPresent(context))
                DiscoveryManager.setCheckServerCert(context,
                        DiscoveryManager.getCheckServerCert(context));
            else
                DiscoveryManager.setCheckServerCert(context, false);

            if (DiscoveryManager.isAGCheckServerCertEntryPresent(context))
                DiscoveryManager.setAGCheckServerCert(context,
                        DiscoveryManager.getAGCheckServerCert(context));
            else
                DiscoveryManager.setAGCheckServerCert(context, false);

            if (DiscoveryManager.isCertificatePinnedPresent(context))
                DiscoveryManager.setCertificatePinned(context,
                        DiscoveryManager.getCertificatePinned(context));
            else
                DiscoveryManager.setCertificatePinned(context, false);

            // isShowReEnroll is used here as the guard in place of a presence check. When it
            // reports true the stored value is written back, otherwise true is stored.
            if (DiscoveryManager.isShowReEnroll(context))
                DiscoveryManager.setShowReEnroll(context,
                        DiscoveryManager.getShowReEnroll(context));
            else
                DiscoveryManager.setShowReEnroll(context, true);

            // Marks the opposite exception flag from the network branch, so callers can tell which
            // kind of failure happened last.
            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, false);
            DiscoveryManager.setDiscoveryExceptionOccured(context, true);

            // autodiscovery doesn't set server need to revert
            // revert to previous autodiscovery service if possible
            m_logger.w(e.getMessage());
        }

        // Returns null whenever either discovery exception was caught, so callers must check for
        // null before using the result.
        return serverInfo;
    }

    /**
     * Gets the server info for a ZDM server address from the auto-discovery service.
     * Updates auto discover service information
     */
    public static ServerInfo getServerInfoFromTellelinDatabase(Context context, String zdmServerAddress)
            throws NetworkDiscoveryException {
        ServerInfo serverInfo = null;
        try {
            // The port comes from the URL. Otherwise the logic is identical to
            // getZDMServerAddressFromTellelinDatabase, so changes to the flag handling belong in
            // both.
            ServletDef sd = ServletDef.fromURL(zdmServerAddress);
            // Same discovery call as getZDMServerAddressFromTellelinDatabase, but with the port
            // parsed from the address URL. Every flag update below mirrors that method.
            serverInfo = DiscoveryManager.getServerInfo(zdmServerAddress, sd.port, 7);
            DiscoveryManager.setCheckServerCert(context, serverInfo.getCheckServerCert());
            DiscoveryManager.setAGCheckServerCert(context, serverInfo.getCheckServerCert());

            DiscoveryManager.setCertificatePinned(context, serverInfo.isCertPinningRequired());
            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, false);
            DiscoveryManager.setDiscoveryExceptionOccured(context, false);
            DiscoveryManager.setShowReEnroll(context, serverInfo.isAllowReEnroll());
        } catch (NetworkDiscoveryException e) {
            // Set the default value to true
            DiscoveryManager.setCheckServerCert(context, true);
            // Network failure leaves the same all-true flag defaults as the domain-based lookup.
            DiscoveryManager.setAGCheckServerCert(context, true);

            DiscoveryManager.setCertificatePinned(context, true);
            DiscoveryManager.setShowReEnroll(context, true);
            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, true);
            DiscoveryManager.setDiscoveryExceptionOccured(context, false);

            m_logger.e("auto-discovery service not available or untrusted");
            m_logger.e(e.getMessage());
        } catch (DiscoveryException e) {
            // Discovery errors keep existing stored flags exactly as the domain-based lookup does.
            if (DiscoveryManager.isCheckServerCertEntryPresent(context))
                DiscoveryManager.setCheckServerCert(context,
                        DiscoveryManager.getCheckServerCert(context));
            else
                DiscoveryManager.setCheckServerCert(context, false);

            if (DiscoveryManager.isAGCheckServerCertEntryPresent(context))
                DiscoveryManager.setAGCheckServerCert(context,
                        DiscoveryManager.getAGCheckServerCert(context));
            else
                DiscoveryManager.setAGCheckServerCert(context, false);

            if (DiscoveryManager.isCertificatePinnedPresent(context))
                DiscoveryManager.setCertificatePinned(context,
                        DiscoveryManager.getCertificatePinned(context));
            else
                DiscoveryManager.setCertificatePinned(context, false);

            if (DiscoveryManager.isShowReEnroll(context))
                DiscoveryManager.setShowReEnroll(context,
                        DiscoveryManager.getShowReEnroll(context));
            else
                DiscoveryManager.setShowReEnroll(context, true);

            DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(context, false);
            DiscoveryManager.setDiscoveryExceptionOccured(context, true);
            // autodiscovery doesn't set server need to revert
            // revert to previous autodiscovery service if possible
            m_logger.w(e.getMessage());
        }

        // Null when either discovery exception occurred.
        return serverInfo;
    }

    /**
     * Returns the info about the ZDM server that is connected to
     *
     * @param context
     */
    public static ServletDef getServerInfo(Context context) {
        // Prefers the server of the live connection and falls back to the saved connection
        // preferences only when there is none.
        ServletDef result = null;

        // Checking shtp for null is required, because it is null whenever no connection exists.
        if (KernelService.shtp != null) {
            //In situations where ZenEngine connection is not present, Kernel Services shtp is null
            result = KernelService.shtp.getCurrentServer();
        }
        // Also taken when shtp exists but reports no current server.
        if (result == null) {
            //Read the server details from shared preferences
            result = new ServletDef();
            final SharedPreferences mPrefs = context
                    .getSharedPreferences("FileConn",
                            Context.MODE_PRIVATE);
            // Missing keys give port 0, no SSL, no proxy, an empty hostname and instance "zdm", so
            // the result is never null but may point nowhere.
            result.port = mPrefs.getInt("port", 0);
            result.useSSL = mPrefs.getBoolean("usePortSSL", false);
            result.useProxy = mPrefs.getBoolean("useProxy", false);
            result.hostname = mPrefs.getString("ip", "");
            result.instance = mPrefs.getString("path", "zdm");
        }
        return result;
    }

    /**
     * Replaces the AG client certificate only when the caller's ID matches the one stored now.
     * This keeps a stale revocation request from replacing a certificate that was already renewed.
     */
    public static void revokeAndFetchNewAGClientCert(Context ctx, String oldClientCertId)
            throws DeliveryServicesException {
        if (WorkUtils.isAGClientCertEnabled(ctx)) {
            // Read before the comparison. A null oldClientCertId never matches, so nothing is
            // fetched.
            final String currentClientCertId = AGUserCertificateClient.getCertificateId(ctx);

            // only replace the certificate if the given ID is the one currently stored
            if (oldClientCertId != null && oldClientCertId.equals(currentClientCertId)) {
                // Fetches and stores a new certificate, passing the old ID.
                AGUserCertificateClient.fetchAndStoreCertificate(ctx, oldClientCertId, true);
            } else {
                m_logger.d("Not revoking valid/new certificate " + oldClientCertId);
            }
        } else {
            m_logger.d("AG user certificate generation not enabled");
        }
    }

    /**
     * Returns null when AG client certificates are disabled or none could be obtained. Otherwise
     * it returns the certificate with the stored certificate ID attached.
     */
    public static ClientCertificate getAGUserCertificate(Context context) throws DeliveryServicesException {
        ClientCertificate clientCertificate = null;

        if (WorkUtils.isAGClientCertEnabled(context)) {
            clientCertificate = AGUserCertificateClient.getAGClientCertificate(context);

            if (clientCertificate != null) {
                // The ID is read separately from the certificate and attached to it, so callers
                // get both in one object.
                final String certificateId = AGUserCertificateClient.getCertificateId(context);
                clientCertificate.setCertificateId(certificateId);
            }
        } else {
            m_logger.d("AG user certificate generation not enabled");
        }

        return clientCertificate;
    }

    // returns false if the chain is empty or one or more certificates are expired/not yet valid
    public static boolean isCertificateChainValid(X509Certificate[] certificateChain) {
        // Stays false for a null or empty array, so an absent chain counts as invalid.
        boolean bCertificateChainValid = false;

        if (certificateChain != null && certificateChain.length > 0) {
            try {
                for (X509Certificate certificate : certificateChain) {
                    // checkValidity compares each certificate with the current time. The first
                    // expired or not-yet-valid one throws and ends the loop, leaving the result
                    // false.
                    certificate.checkValidity();
                }
                bCertificateChainValid = true;
            } catch (CertificateExpiredException e) {
                m_logger.d("AG user certificate is expired");
            } catch (CertificateNotYetValidException e) {
                m_logger.d("AG user certificate is not yet valid");
            }
        }

        return bCertificateChainValid;
    }

    /**
     * Checks to see if the server is a ZDM server or not.
     */
    public static boolean isZDMServer(Context context, String server) throws NetworkDiscoveryException, Exception {
        // A server counts as a match when the default enrollment probe returns non-empty text
        // containing the XML status tag.
        boolean bZDMServer = false;
        String status = getZDMResponse(context, server);

        if (!TextUtils.isEmpty(status) && status.contains(EnrollUtil.XML_STATUS_TAG))
            bZDMServer = true;
        return bZDMServer;
    }

    /**
     * Checks to see if the server is a legacy ZDM server or not.
     */
    public static boolean isLegacyZDMServer(Context context, String server) {
        boolean bZDMServer = false;

        // The legacy check probes with EnrollUtil.checkLegacyZDM and looks for the
        // protocol-version tag instead of the status tag.
        ServletDef servletDef = ServletDef.fromURL(server);
        String status = EnrollUtil.checkLegacyZDM(context, servletDef);

        if (!TextUtils.isEmpty(status) && status.contains(EnrollUtil.XML_PROTOCOL_VERSION_TAG))
            bZDMServer = true;
        return bZDMServer;
    }

    /**
     * Splits the address into host, port, SSL flag and instance with ServletDef.fromURL and passes
     * them to the enrollment probe. Any exception from the probe reaches the caller.
     */
    private static String getZDMResponse(Context context, String server) throws NetworkDiscoveryException, Exception {
        ServletDef servletDef = ServletDef.fromURL(server);
        return EnrollUtil.checkDefautEnroll(context, servletDef.hostname, servletDef.port,
                servletDef.useSSL, servletDef.instance);
    }

    /**
     * Uses the EnrollUtil class to parse the enrollment modes and shared work properties XML
     * file from the Tellelin server.
     *
     * @return a boolean, true if the server response contained a status
     */
    public static boolean loadZDMAttributes(Context context, String server) throws NetworkDiscoveryException, Exception {
        // Runs the same probe as isZDMServer. When the response qualifies, it also parses
        // enrollment modes and shared-work properties from that response text.
        String status = getZDMResponse(context, server);
        boolean result = false;

        // Nothing is parsed for an empty or tag-less response, and the method then returns false.
        if (!TextUtils.isEmpty(status) && status.contains(EnrollUtil.XML_STATUS_TAG)) {
            EnrollUtil.parseEnrollModesAndSharedWorkProperties(context, status);
            result = true;
        }
        return result;
    }

    /**
     * Sets the selective-wipe flag on KernelService and then requests a policy refresh at once.
     */
    public static void scheduleSelectiveWipe(Context appContext) {
        KernelService.setScheduledSelectiveWipe(true);
        refreshMDMPolicies(appContext);
    }

    public static void scheduleSelectiveWipeNoResponse(Context appContext) {
        // Only sets the flag, with no refresh. isMDMUnEnrolling reports this flag.
        KernelService.setScheduledSelectiveWipeNoResponse(true);
    }

    /**
     * Builds a deploy request with ID 0 and no payload, wraps it in a Packet, serialises it and
     * posts it on KernelService's connection. shtp must be non-null here.
     */
    public static void postDeployPacket(Context appContext) throws IOException {
        // Build the deploy request packet
        SimpleRequestCommand src = new SimpleRequestCommand(SimpleRequestServiceHandler.CMD_REQ);
        src.setId(0);
        src.setFunctionCode(SimpleRequestServiceHandler.FUNC_DEPLOY);
        src.setBuffer(null);
        SimpleRequestServiceHandler srs = new SimpleRequestServiceHandler(src);
        Packet p = new Packet(srs);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // writeCounted serialises the packet into the in-memory stream, so the whole packet is
        // ready before it is posted.
        p.writeCounted(os, null);
        // Posts the serialised bytes as one buffer on the existing connection.
        KernelService.shtp.postPacket(ByteBuffer.wrap(os.toByteArray()));
        m_logger.d("asked for MDM deployment");
    }

    public static void mdmDeploy(Context appContext) {
        // The deploy packet is sent only when the connection is up and app-download tracking is
        // enabled. In every other case a refresh is tried instead.
        if (KernelService.connectionState == ConnectionState.STATE_CONNECTED
                && WorkUtils.isAppDownloadTrackEnabled(appContext)) {
            try {
                postDeployPacket(appContext);
            } catch (Exception e) {
                // Any failure while posting, including a missing connection object, falls back to
                // the safe refresh path.
                m_logger.w("MDM deploy failed, trying a safe reconnect", e);
                safeRefreshMDMPolicies(appContext);
            }
        } else {
            safeRefreshMDMPolicies(appContext);
        }
    }

    /**
     * Refreshes at once if KernelService reports that reconnecting is safe. Otherwise it only sets
     * a flag asking KernelService to reconnect later.
     */
    public static void safeRefreshMDMPolicies(Context appContext) {
        if (KernelService.isSafeToReconnect()) {
            refreshMDMPolicies(appContext);
        } else {
            // reconnect later, once it is safe to do so
            m_logger.w("Schedule a safe refresh MDM policies");
            KernelService.setShouldReconnectOnceIsSafe(true);
        }
    }

    /**
     * Starts KernelService with the boolean extra "up" set to true. startService is called even if
     * the service is already running.
     */
    public static void refreshMDMPolicies(Context appContext) {
        // start the KernelService to refresh the policies
        Intent startupHttp = new Intent(appContext, KernelService.class);
        startupHttp.putExtra("up", true);
        appContext.startService(startupHttp);
    }


    /**
     * Rebuilds a home-screen shortcut for an application and account, both loaded from the
     * database by row ID.
     */
    public static void repopulateShortcut(Context context, String app, int appDBRowId, int accountDBRowId) {
        // Removes every carriage return, line feed and space from the name before saving it in the
        // shared static shortcutForApp. For example, "My App\n" becomes "MyApp".
        shortcutForApp = app.replaceAll("(\\r|\\n| )", "");
        m_logger.d("Adding shortcut for " + shortcutForApp);

        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        // Uses the application row's full name for both the shortcut label and the icon lookup,
        // rather than the cleaned name.
        Application fullApp = ApplicationHelper.getApplication(helper, appDBRowId);
        Account fullAccount = AccountHelper.getAccount(helper, accountDBRowId);
        try {
            String uri = getShortcutUriAsString(context, fullApp, fullAccount);
            // The icon name may be null when no entry for this app exists in the "shortcuts"
            // preferences.
            Shortcut.create(context, fullApp.m_fName, uri, getIconName(context, fullApp.m_fName));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no scanned data and no bundled default settings.
     */
    public static Intent getMDMInvitationOrInjectionIntent(Context context, Intent scannedIntent) {
        Intent intent = null;
        if (scannedIntent != null && scannedIntent.getData() != null) {
            // The scanned URI is passed on as the "invitation" extra.
            intent = new Intent(context, MDMUIManager.class);
            intent.putExtra("invitation", scannedIntent.getData().toString());
        }

        // load the ZDM settings
        if (loadZDMSettings(context)) {
            // Bundled default settings take priority. This replaces any invitation intent built
            // above, and loadZDMSettings is called, and commits its preferences, even when an
            // invitation is present.
            intent = new Intent(context, MDMUIManager.class);
            intent.putExtra("disableDiscovery", true);
            intent.putExtra("enroll", true);
        }

        return intent;
    }

    /**
     * Treats the presence of any stored certificates as a legacy upgrade.
     */
    public static boolean isMDMLegacyUpgrade(Context context) {
        return Cert.haveCerts(context);
    }

    /**
     * Chooses between adding a MAM account and opening the MDM account view. This may first reload
     * server attributes when no app catalog URL is known.
     */
    public static Intent getMDMAccountLaunchIntent(Context context, Cursor listOfAccounts) {
        // Failures in the reload are only logged, and the empty-URL check below then routes to the
        // MDM view.
        if (TextUtils.isEmpty(WorkUtils.getAppCURL(context))) {
            try {
                if (!reloadZDMServerInfo(context)) {
                    m_logger.w("Failed to load enrollment modes!");
                }
            } catch (Exception e) {
                m_logger.e(e.getMessage());
            }
        }

        boolean isMamAccountConfigured = MAMHelper.isAnyMAMAccountConfigured(context);

        Intent intent;
        // The MAM path needs a known catalog URL, no configured MAM account, and a device that is
        // not in shared mode.
        if (!TextUtils.isEmpty(WorkUtils.getAppCURL(context)) && !isMamAccountConfigured &&
                SharedDevice.getStatus(context) == SharedDevice.STATUS_NOT_SHARED) {
            final SharedPreferences mPrefs = context
                    .getSharedPreferences("FileConn",
                            Context.MODE_PRIVATE);
            String upn = GenericSecretVault.getStringValue(context, "username");
            // The password is read through Pwd using the connection preferences, and the username
            // comes from the secret vault.
            String password = Pwd.get(context, mPrefs);
            intent = MAMHelper.getMAMAccountAddIntent(context, WorkUtils.getAppCURL(context), upn, password);
        } else {
            //If there are other accounts, then show them rather than showing the MDM Add Account view
            intent = new Intent(context, MDMUIManager.class);
            // Moves the caller's cursor to its first row. An empty cursor leaves the intent
            // without an account ID.
            if (listOfAccounts.moveToFirst()) {
                // just open the first one, we only need to open one View that has list of all the accounts
                intent.putExtra("accountDBRowIdIntentKey", listOfAccounts.getInt(listOfAccounts.getColumnIndex("_id")));
            }
        }
        return intent;
    }

    /**
     * A profile ID of -1, or a null row, gives an intent with no account ID extra.
     */
    public static Intent getMDMAccountLaunchIntent(Context context, Account serviceRecordRow) {
        final Intent intent = new Intent(context, MDMUIManager.class);

        if (null != serviceRecordRow && serviceRecordRow.m_profileId != -1) {
            intent.putExtra("accountDBRowIdIntentKey", serviceRecordRow.m_profileId);
        }

        return intent;
    }

    /**
     * True only for the two password-based device-manager server types.
     */
    public static boolean isZDMServerType(ServerType serverType) {
        return ((serverType == ServerType.TELLELIN_DEVICE_MANAGER_PASSWORD_ONLY) ||
                (serverType == ServerType.TELLELIN_DEVICE_MANAGER_PASSWORD_SECURITYTOKEN));
    }

    /**
     * Saves the discovered server's host, port, SSL flag and tenant into the connection
     * preferences, and saves the user's input as the username. It then returns an intent that
     * starts enrollment.
     */
    public static Intent getMDMAccountAddIntent(Context context, String userInputAddress, ServerInfo serverInfo) {
        Intent intent = new Intent(context, MDMUIManager.class);
        intent.putExtra("enroll", true);

        final SharedPreferences mPrefs = context
                .getSharedPreferences("FileConn",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("disableDiscovery", true);
        GenericSecretVault.setStringValue(context, "username", userInputAddress);
        // Unlike getMDMEnrollmentIntent, every field is written unconditionally here, including
        // the port.
        ed.putString("ip", serverInfo.getHost());
        ed.putInt("port", serverInfo.getPort());
        ed.putBoolean("usePortSSL", serverInfo.getSSL());
        // Leading and trailing slashes are removed from the tenant, so "/acme/" is stored as
        // "acme".
        ed.putString("path", Util.removeLeadingAndEndingSlash(serverInfo.getTenant()));

        // commit writes synchronously, so the settings are saved before the intent is returned and
        // used.
        ed.commit();
        return intent;
    }

    /**
     * Clears every entry in the connection preferences and several related stores. The
     * "FileConfig" preferences are left alone, and that is the only thing clearZDMSettings clears
     * in addition.
     */
    public static void clearZDMSettingsWithoutDeletingDeviceId(Context context) {
        // Wipe out all the ZDM settings
        SharedPreferences mPrefs = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.clear();
        ed.commit();
        EnrollUtil.clearTANDCAcceptanceStatus(context);
        DiscoveryManager.clearAutoDiscoverySettings(context);
        SharedPreferencesUtils.SdCard.clearSDCardSettings(context);
        MDMSharedPrefUtils.clearSharedPrefWork(context);
        MDMSharedPrefUtils.clearSharedPrefLocalValue(context);
        MDMSharedPrefUtils.clearSharedPrefSPValue(context);
        MDMSharedPrefUtils.clearSharedPrefSecureBrowserPolicy(context);

        m_logger.d("Cleared MDM settings but did not clear the device Id");
    }

    // note: call this if we want to clear the deviceId as well
    public static void clearZDMSettings(Context context) {
        // Does the partial clear first, then wipes the "FileConfig" preferences as well.
        clearZDMSettingsWithoutDeletingDeviceId(context);
        clearFileConfigSettings(context);

        m_logger.d("Cleared MDM settings");
    }


    public static void clearFileConfigSettings(Context context) {
        SharedPreferences mPrefs = context
                .getSharedPreferences("FileConfig",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.clear();
        ed.commit();
    }

    /**
     * The username is kept in the secret vault rather than in the connection preferences, so
     * clearing "FileConn" does not touch it here.
     */
    public static void storeUsername(Context context, String uName) {
        GenericSecretVault.setStringValue(
                context,
                "username",
                uName);
    }

    public static String getUsername(Context context) {
        return GenericSecretVault
                .getStringValue(context, "username");
    }

    /**
     * Turns an auto-discovery result into saved connection settings and returns an intent that
     * starts enrollment.
     */
    public static Intent getMDMEnrollmentIntent(Context context, AutoDiscoveryResult autoDiscoveryResult, String enrollmentAddress) {
        Intent intent = new Intent(context, MDMUIManager.class);
        URL url = autoDiscoveryResult.getUrl();
        String server = url.getHost();

        // Set the real server name into shared preferences
        intent.putExtra("enroll", true);
        final SharedPreferences mPrefs = context
                .getSharedPreferences("FileConn",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("disableDiscovery", true);

        // The username is saved only when discovery resolved a UPN-type domain.
        if (autoDiscoveryResult.getServerInfo() != null
                && autoDiscoveryResult.getServerInfo().getDomainType() == ServerInfo.DomainType.UPN) {
            // if enrolling using the username, then store the username. If the domain is entered
            // instead, enrollmentAddress would contain the domain server and hence it should not be
            // stored.
            GenericSecretVault
                    .setStringValue(
                            context,
                            "username",
                            enrollmentAddress);
        }

        ed.putString("ip", server);
        // getPort returns -1 when the URL has no explicit port. In that case no port is written
        // and any value stored earlier stays.
        if (url.getPort() != -1)
            ed.putInt("port", url.getPort());
        ed.putBoolean("usePortSSL", url.getProtocol().equals("https"));
        // An empty path is skipped, leaving any earlier path in place.
        if (url.getPath() != null && !"".equals(url.getPath()))
            ed.putString("path", Util.removeLeadingAndEndingSlash(url.getPath()));

        // Certificates are turned off only for the password-plus-security-token server type. Every
        // other type, including a null type, sets useCert to true.
        if (autoDiscoveryResult.getServerType() == ServerType.TELLELIN_DEVICE_MANAGER_PASSWORD_SECURITYTOKEN) {
            ed.putBoolean("useCert", false);
        } else {
            ed.putBoolean("useCert", true);
        }

        ed.commit();
        return intent;
    }

    //////////////////////////////////////////////////////////////////
    ////////////////////// Private functions /////////////////////////
    //////////////////////////////////////////////////////////////////
    /**
     * Get Tellelin settings if available
     */
    private static boolean loadZDMSettings(Context ctx) {
        // Reads name/value pairs from the bundled XML settings into the connection preferences,
        // but only when a useDefaultSettings entry says true. Returns that flag.
        boolean result = false;

        SharedPreferences sp = ctx.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ParsingXML parseur = new ParsingXML();
        parseur.read(ctx);
        ArrayList<String> nom = new ArrayList<>();
        ArrayList<String> valeur = new ArrayList<>();

        nom = parseur.getNom();
        valeur = parseur.getValeur();

        // nom and valeur are parallel lists, so index i in one matches index i in the other.
        for (int i = 0; i < nom.size(); i++) {
            // Only the first useDefaultSettings entry is looked at, and the break below ends the
            // outer loop whether it was true or false.
            if (nom.get(i).equals("useDefaultSettings")) {
                result = Boolean.parseBoolean(valeur.get(i));
                if (result) {

                    // A second full pass applies every recognised key, wherever it sits in the
                    // list. If a key appears twice, the later value overwrites the earlier one in
                    // the editor.
                    for (int j = 0; j < nom.size(); j++) {
                        if (nom.get(j).equals("npsName")) {
                            String s = valeur.get(j);
                            ed.putString("ip", s);
                        }
                        if (nom.get(j).equals("npsPort")) {
                            // A non-numeric npsPort makes parseInt throw NumberFormatException out
                            // of this method before anything is committed.
                            int port = Integer.parseInt(valeur.get(j));
                            ed.putInt("port", port);
                        }
                        if (nom.get(j).equals("npsRoot")) {
                            String npsRoot = rootPathSeparator(valeur.get(j));
                            ed.putString("path", npsRoot);
                        }
                        if (nom.get(j).equals("noStrongId")) {
                            boolean noEditTextStrongId = false;
                            // The boolean keys use a case-sensitive endsWith("true"), while
                            // useDefaultSettings goes through parseBoolean, which ignores case. So
                            // "TRUE" enables defaults here but counts as false for these flags.
                            if (valeur.get(j).endsWith("true"))
                                noEditTextStrongId = true;
                            ed.putBoolean("noStrongId", noEditTextStrongId);
                        }
                        if (nom.get(j).equals("npsUseSSL")) {
                            boolean usePortSSL = false;
                            if (valeur.get(j).endsWith("true"))
                                usePortSSL = true;
                            ed.putBoolean("usePortSSL", usePortSSL);
                        }
                        if (nom.get(j).equals("npsUseProxy")) {
                            boolean useProxy = false;
                            if (valeur.get(j).endsWith("true"))
                                useProxy = true;
                            ed.putBoolean("useProxy", useProxy);
                        }
                    }
                    // Committed only when defaults are enabled. Otherwise the editor is dropped
                    // and no preferences change.
                    ed.commit();
                    // we found settings - should bypass discovery
                }
                // only the first useDefaultSettings entry counts
                break;
            }
        }
        return result;
    }

    /**
     * Returns the text between the first and last slash. For example, "/zdm/" gives "zdm"
     * (positions 0 and 4), and "/a/b/" gives "a/b".
     */
    private static String rootPathSeparator(String rootPath) {
        int posDebut = rootPath.indexOf('/');
        int posFin = rootPath.lastIndexOf('/');
        // Applies when the string has no slash (both positions -1) or exactly one slash (both
        // positions equal). Only leading and trailing slashes are then removed.
        if (posFin <= posDebut) {
            return Util.removeLeadingAndEndingSlash(rootPath);
        }
        // Builds the string from a char array with an offset and a count: it starts one character
        // after the first slash, and the length is the number of characters before the last slash.
        return new String(rootPath.toCharArray(), posDebut + 1, posFin
                - posDebut - 1);
    }

    /**
     * Probes the server from getServerInfo and loads its attributes. Probe exceptions reach the
     * caller.
     */
    private static boolean reloadZDMServerInfo(Context context) throws Exception {
        String server = getServerInfo(context).getServer();
        return loadZDMAttributes(context, server);
    }

    /**
     * Returns the icon name stored in the "shortcuts" preferences under the app's full name, or
     * null when there is none.
     */
    private static String getIconName(Context context, String fName) {
        return context.getSharedPreferences("shortcuts", Context.MODE_PRIVATE)
                .getString(fName, null);
    }

    /**
     * Builds an AppMgmt/AppInstall URI with query parameters for the store (account service
     * record), the app resource ID, the username and the app details URL.
     */
    private static String getShortcutUriAsString(Context context, Application application, Account account) throws UnsupportedEncodingException {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("com.pelvaro.meatwork")
                .authority("AppMgmt")
                .appendPath("AppInstall");
        builder.appendQueryParameter("store", account.m_serviceRecordId);
        builder.appendQueryParameter("app", application.m_dsResourceId);
        builder.appendQueryParameter("user", getUsername(context));
        // appendQueryParameter percent-encodes its value, so the stored URL is decoded first to
        // keep it from being encoded twice. A null details URL would make decode throw.
        builder.appendQueryParameter("appURL", URLDecoder.decode(application.m_dsResourceDetailsURL, "UTF-8"));
        Uri uri = builder.build();
        return uri.toString();
    }

}

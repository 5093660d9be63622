/*
 * Serves a content provider under the authority mdxmdm, from which managed apps on the device
 * fetch their app info, policies, tokens, certificates, gateway lists, pinning data and
 * data-sharing decisions. onCreate registers all 26 paths with a static UriMatcher. query first
 * runs a one-time vault upgrade, opens the database helper, maps the URI to a code and dispatches
 * to a handler, then closes the helper. Most handlers first resolve the calling package through
 * MAMDBHelper.getAuthorizedAppPackage and then its profile id, and return a cursor without rows
 * when either is missing. Larger results are written into a Bundle, marshalled through a Parcel
 * and usually Base64-encoded into a single-column row; insert handles only clipboard data, and
 * update, delete and getType change nothing.
 */
package com.pelvaro.work.MAM;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.lib.AccountInfo;
import com.pelvaro.mdx.lib.CitrixAppType;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.work.MAM.clipboard.MAMClipboardHelper;
import com.pelvaro.work.Utils;
import com.pelvaro.work.VERSION;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.database.helpers.GatewayHelper;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.database.helpers.MobileAppSignaturesTableHelper;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.util.PackageManagerUtils;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;
import com.tellelin.avenger.monitor.Monitor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-instance state is only the clipboard helper and the init flag, while the matcher is static
 * and shared. Android may call query and update concurrently from binder threads, which is why
 * slowInit locks before running the vault upgrade.
 */
public class MDXProvider extends ContentProvider {

    private static final Logger m_logger = Logger.getLogger(MDXProvider.class);

    /**
     * Bundle keys for the profile an unregistered caller may opt into, and for that profile's
     * hash. The hash key also names a column of the cursor built by handleEnumProfiles, so both
     * uses must keep the same string.
     */
    private static final String KEY_OPT_IN_PROFILE_ID = "OPT_IN_PROFILE_ID";
    private static final String KEY_OPT_IN_PROFILE_HASH = "OPT_IN_PROFILE_HASH";

    /**
     * Column names of the cursors the handlers return. Clients read results by these names, so
     * renaming one changes what every client must look up.
     */
    public static final String COLUMN_APP_INFO_BUNDLE = "AppInfoBundle";
    private static final String COLUMN_POLICIES_XML = "PoliciesXML";
    private static final String COLUMN_DATA_SAML_TOKEN = "DataSAMLToken";
    private static final String COLUMN_DATA_SAML_RESULT = "DataSAMLResult";
    private static final String COLUMN_ACCOUNT_TYPE = "AccountType";
    private static final String COLUMN_ACCOUNT_AUTH_TYPE = "AccountAuthType";
    private static final String COLUMN_CERT = "cert";
    private static final String COLUMN_AG_FQDN = "AG_FQDN";
    private static final String COLUMN_TRANSLATED_TOKEN = "translatedtoken";
    private static final String COLUMN_IS_INTERNAL_URL = "InternalURL";

    private static final String COLUMN_STA_TICKET = "STATicket";
    private static final String COLUMN_HOST = "host";
    private static final String COLUMN_KEY = "pinnedPublicKey";
    private static final String COLUMN_PINNING_REQUIRED = "pinningRequired";
    private static final String COLUMN_VAULT_STATUS = "VaultStatus";

    /**
     * The mail package is compared ignoring case to unlock gateway-certificate and
     * background-gateway behavior. The web lite package is compared exactly and is the only caller
     * given the secure-browser policy.
     */
    private static final String WORX_MAIL_PACKAGE_NAME = "com.pelvaro.mail";

    private static final String WORX_WEB_LITE_PACKAGE_NAME = "com.pelvaro.worxweb";

    /**
     * Shared by all instances of this provider and filled in onCreate. A URI matched before
     * registration gives NO_MATCH and falls to the default branch of query.
     */
    private static final UriMatcher mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes returned by mURIMatcher. Each one is paired with one path constant below and one
     * case in query. The codes only need to be distinct and must differ from UriMatcher.NO_MATCH,
     * which is -1.
     */
    private static final int CODE_APP_LAUNCH = 1;
    private static final int CODE_APP_REFRESH = 2;
    private static final int CODE_GET_POLICIES_XML = 3;
    private static final int CODE_ENUM_PROFILES = 4;
    private static final int CODE_REGISTER_WITH_PROFILE = 5;
    private static final int CODE_UNREGISTER = 6;
    private static final int CODE_CLIPBOARD = 7;
    private static final int CODE_OPEN_IN = 8;
    private static final int CODE_DEVICE_CHECK = 9;
    private static final int CODE_CONTENT_PROVIDER = 10;
    private static final int CODE_GET_STA_TICKET = 11;
    private static final int CODE_GET_DATA_SAML_TOKEN = 12;
    private static final int CODE_SVC_LAUNCH = 13;
    private static final int CODE_GET_USERNAME = 14;
    private static final int CODE_GET_TRANSLATED_URL = 15;
    private static final int CODE_GET_APP_CERT = 16;
    private static final int CODE_REVOKE_APP_CERT = 17;
    private static final int CODE_GET_MDM_POLICIES_XML = 18;
    private static final int CODE_GET_ACCOUNT_INFO = 19;
    private static final int CODE_GET_AG_CERT = 20;
    private static final int CODE_REVOKE_AG_CERT = 21;
    private static final int CODE_GET_AG_FQDN_LIST = 22;
    private static final int CODE_IS_INTERNAL_URL = 23;
    private static final int CODE_UE_VAULT_STATUS = 24;
    private static final int CODE_GET_PINNED_KEYS = 25;
    private static final int CODE_IS_PINNING_REQUIRED = 26;

    /**
     * Sentinel for a client uid that is absent from the content-provider selection string or
     * cannot be parsed from it.
     */
    private static final int INVALID_UID = -1;


    /**
     * Authority and path segments registered in onCreate. A request URI uses this authority, one
     * of these paths, and optionally the query parameters below.
     */
    private static final String URI_AUTHORITY = "mdxmdm";
    private static final String URI_PATH_APP_LAUNCH = "appLaunch";
    private static final String URI_PATH_APP_REFRESH = "appRefresh";
    private static final String URI_PATH_GET_POLICIES_XML = "policiesXML";
    private static final String URI_PATH_ENUM_PROFILES = "enumProfiles";
    private static final String URI_PATH_REGISTER_WITH_PROFILE = "registerWithProfile";
    private static final String URI_PATH_UNREGISTER = "unregister";
    private static final String URI_PATH_CLIPBOARD = "clipboard";
    private static final String URI_PATH_OPEN_IN = "openin";
    private static final String URI_PATH_DEVICE_CHECK = "deviceCheck";
    private static final String URI_PATH_CONTENT_PROVIDER = "contentprovider";
    private static final String URI_PATH_GET_STA_TICKET = "staTicket";
    private static final String URI_PATH_GET_DATA_SAML_TOKEN = "dataSAMLToken";
    private static final String URI_PATH_SVC_LAUNCH = "svcLaunch";
    private static final String URI_PATH_GET_USERNAME = "getUsername";
    private static final String URI_PATH_GET_TRANSLATED_URL = "getTransLatedUrl";
    private static final String URI_PATH_GET_APP_CERT = "getAppCert";
    private static final String URI_PATH_REVOKE_APP_CERT = "revokeAppCert";
    private static final String URI_PATH_GET_MDM_POLICIES_XML = "mdmPoliciesXML";
    private static final String URI_PATH_GET_ACCOUNT_INFO = "accountInfo";
    private static final String URI_PATH_GET_AG_CERT = "getAGCert";
    private static final String URI_PATH_REVOKE_AG_CERT = "revokeAGCert";
    private static final String URI_PATH_GET_AG_FQDN = "getAGFQDN";
    private static final String URI_PATH_IS_INTERNAL_URL = "isInternalURL";
    private static final String URI_PATH_UE_VAULT_STATUS = "ueVaultStatus";
    private static final String URI_PATH_GET_PINNED_KEYS = "getPinnedPublicKeys";
    private static final String URI_PATH_IS_PINNING_REQUIRED = "isPinningRequired";

    /**
     * Query parameter names read from the request URI. profileHash and pkgId drive registration;
     * getKeys, policyRefresh and appType drive refresh; urltorewrite, SBCapable and prefixAG drive
     * URL translation; idOfAGCertToRevoke is read by both revoke paths; url is read by the
     * internal-URL check.
     */
    private static final String URI_QUERY_PROFILE_HASH = "profileHash";
    private static final String URI_QUERY_GET_KEYS = "getKeys";
    private static final String URI_QUERY_PKGID = "pkgId";
    private static final String URI_QUERY_APPTYPE = "appType";
    private static final String URI_QUERY_POLICY_REFRESH = "policyRefresh";
    private static final String URI_QUERY_REWRITE_URL = "urltorewrite";
    private static final String URI_QUERY_SB_CAPABLE = "SBCapable";
    private static final String URI_QUERY_PREFIX_AG = "prefixAG";
    private static final String URI_QUERY_REVOKE_AG_CERT_ID = "idOfAGCertToRevoke";
    private static final String URI_QUERY_URL = "url";

    /**
     * Flags are matched against this with equalsIgnoreCase, so TRUE or True also count. Any other
     * value, or a missing parameter, is false.
     */
    private static final String URI_VALUE_TRUE = "true";

    /** Delimiter separating the provider's security group and the client uid
     * in the selection string of a content provider query.
     */
    private static final String CONTENT_PROVIDER_SELECTION_SEPERATOR = ":";

    /**
     * Created in onCreate and used by the clipboard insert and query paths. It is null until
     * onCreate has run.
     */
    private MAMClipboardHelper mMAMClipboardhelper   = null;
   
    /**
     * Volatile so that the unsynchronized first check in slowInit sees a write made inside the
     * synchronized block by another thread.
     */
    private volatile boolean mSlowInitComplete = false;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Opens the same database helper as query and closes it afterwards. Only the clipboard
        // path does any work, and the method returns null for every URI.
        final AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(getContext());
        final int uriType = mURIMatcher.match(uri);
        switch(uriType){
            case CODE_CLIPBOARD:                   
                handleClipboardInsert(db, values);
                break;
       }
        db.close();
        return null;
    }

    /**
     * Stores clipboard content for the authorized caller, tagged with that caller's security
     * group; the query path hands the reader's group to the same helper. The group is computed
     * before the package check. For a null package the group is null and the insert is skipped
     * with an error log. A caller whose policies lack SecurityGroup still reaches handleInsert,
     * with a null group.
     */
    private void handleClipboardInsert(AndroidDatabaseHelper db, ContentValues values) {

        String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        String sg = getSecurityGroupByPkgname(db, pkgName);

        if(null != pkgName) {
            mMAMClipboardhelper.handleInsert(values, sg);
        } else {
            m_logger.e("Got invalid package name");
        }
    }

    @Override
    public boolean onCreate() {
        Logger.initialize(getContext().getApplicationContext());
        
        // Initialize the version class
        VERSION.initialize(getContext());

        mMAMClipboardhelper          = new MAMClipboardHelper(getContext().getApplicationContext());

        // Each path maps to exactly one code. A new path needs a constant, a code and a case in
        // query; without the case, its requests fall to the default branch.
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_APP_LAUNCH, CODE_APP_LAUNCH);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_APP_REFRESH, CODE_APP_REFRESH);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_POLICIES_XML, CODE_GET_POLICIES_XML);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_ENUM_PROFILES, CODE_ENUM_PROFILES);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_REGISTER_WITH_PROFILE, CODE_REGISTER_WITH_PROFILE);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_UNREGISTER, CODE_UNREGISTER);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_CLIPBOARD, CODE_CLIPBOARD);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_OPEN_IN, CODE_OPEN_IN);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_DEVICE_CHECK, CODE_DEVICE_CHECK);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_CONTENT_PROVIDER, CODE_CONTENT_PROVIDER);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_STA_TICKET, CODE_GET_STA_TICKET);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_DATA_SAML_TOKEN, CODE_GET_DATA_SAML_TOKEN);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_SVC_LAUNCH, CODE_SVC_LAUNCH);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_USERNAME, CODE_GET_USERNAME);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_TRANSLATED_URL, CODE_GET_TRANSLATED_URL);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_APP_CERT, CODE_GET_APP_CERT);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_REVOKE_APP_CERT, CODE_REVOKE_APP_CERT);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_MDM_POLICIES_XML, CODE_GET_MDM_POLICIES_XML);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_ACCOUNT_INFO, CODE_GET_ACCOUNT_INFO);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_AG_CERT, CODE_GET_AG_CERT);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_REVOKE_AG_CERT, CODE_REVOKE_AG_CERT);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_AG_FQDN, CODE_GET_AG_FQDN_LIST);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_IS_INTERNAL_URL, CODE_IS_INTERNAL_URL);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_UE_VAULT_STATUS, CODE_UE_VAULT_STATUS);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_GET_PINNED_KEYS, CODE_GET_PINNED_KEYS);
        mURIMatcher.addURI(URI_AUTHORITY, URI_PATH_IS_PINNING_REQUIRED, CODE_IS_PINNING_REQUIRED);
        return true;
    }

    /**
     * Double-checked locking: once the flag is set, the fast path skips the lock, and the second
     * check inside the lock stops two first callers from both running the upgrade. The flag is set
     * only after checkAndPerformSecretVaultUpgrade returns. If the upgrade throws, the flag stays
     * false and the next query or update tries again.
     */
    private void slowInit() {
        if (!mSlowInitComplete) {
            synchronized (this) {
                if (!mSlowInitComplete) {
                    SecretVaultUtil.checkAndPerformSecretVaultUpgrade(getContext());
                    mSlowInitComplete = true;
                }
            }
        }
    }


    /**
     * Reads the security group from the MDX policies of the given package.
     *
     * @return The security group, or null if the package or its policies are missing.
     */
    private String getSecurityGroupByPkgname(AndroidDatabaseHelper db, String pkgname){
        String sg = null;
        if (!TextUtils.isEmpty(pkgname)) {
            // Policies come straight from MobileAppManagement for the package rather than from a
            // profile bundle. Empty or missing XML leaves the group null.
            String policyXml = MobileAppManagement.getAppPolicies(getContext(), pkgname);
            if( !TextUtils.isEmpty(policyXml)) {
                PolicyParser policyParser = new PolicyParser(policyXml);
                // The group is returned as stored. The Open-In and provider checks compare groups
                // ignoring case.
                sg = policyParser.getString("SecurityGroup");
            }
        }
        return sg;
    }

    /**
     * Wrapper to get the security group of the caller application.
     */
    private String getSecurityGroupOfCaller(AndroidDatabaseHelper db){
        // Null when the caller is not an authorized managed app or has no SecurityGroup policy. In
        // that case query skips the clipboard and Open-In handlers and returns a null cursor.
        final Context context = getContext();
        String pkgname = MAMDBHelper.getAuthorizedAppPackage(context, db);
        return getSecurityGroupByPkgname(db, pkgname);
    }

    /**
     * The query method is used for querying the MDX Provider. The query can be an internal query by first party MDX apps
     * like worx mail, worxhome or query from MDX like clipboard or cross application communication query.
     *
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Runs the one-time vault upgrade before any handler reads secrets from the vaults.
        slowInit();

        final Context context = getContext();
        // One helper serves the whole request and is closed after the switch, so handlers must
        // finish their database work before they return.
        final AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);

        Cursor resultCursor = null;

        // A path that was never registered gives UriMatcher.NO_MATCH and reaches the default
        // branch. That branch returns an empty cursor with no columns instead of null.
        final int uriType = mURIMatcher.match(uri);

        switch (uriType) {

            case CODE_APP_REFRESH:
                resultCursor = handleRefresh(context, db, uri, false);
                break;

            case CODE_APP_LAUNCH:
                resultCursor = handleLaunch(db);
                break;

            case CODE_GET_POLICIES_XML:
                resultCursor = handlePoliciesXML(db);
                break;

            // Profile enumeration and unregistration are switched off as direct requests and leave
            // the cursor null. Enumeration still runs internally during refresh and registration.
            case CODE_ENUM_PROFILES:
                m_logger.e("enumProfiles disabled for this release");
                break;

            case CODE_REGISTER_WITH_PROFILE:
                // Registration needs pkgId to be present. The profile hash may be absent, in which
                // case enumeration accepts every profile that matches the caller's signature, and
                // the first one is used.
                final String sProfileHash = uri.getQueryParameter(URI_QUERY_PROFILE_HASH);
                final String sPkgId = uri.getQueryParameter(URI_QUERY_PKGID);
                if (sPkgId != null)
                    resultCursor = handleRegisterWithProfile(db, uri, sProfileHash, sPkgId);
                else
                    m_logger.e("Invalid arguments = " + sPkgId);
                break;

            case CODE_UNREGISTER:
                m_logger.e("unregisterWithProfile disabled for this release");
                break;

            // Clipboard and Open-In both require a security group in the caller's policies;
            // without one the result is a null cursor.
            case CODE_CLIPBOARD:
                String securityGroup = getSecurityGroupOfCaller(db);
                if (securityGroup != null) {
                    resultCursor = handleClipboardQuery(db, uri, projection, securityGroup);
                }
                break;

            case CODE_OPEN_IN:
                securityGroup = getSecurityGroupOfCaller(db);
                if (securityGroup != null)
                    resultCursor = handleOpenInQuery(db, projection, securityGroup);
                break;

            case CODE_DEVICE_CHECK:
                resultCursor = handleDeviceCheck(context, db);
                break;

            // The selection string carries the provider's security group and the client uid,
            // written as group:uid.
            case CODE_CONTENT_PROVIDER:
                resultCursor = handleContentProviderQuery(db, projection, selection);
                break;

            case CODE_GET_STA_TICKET:
                resultCursor = handleGetSTATicket(db);
                break;

            // The selection string is passed through unchanged as the shareFileDeviceId argument.
            case CODE_GET_DATA_SAML_TOKEN:
                resultCursor = handleGetDataSAMLToken(db, selection);
                break;

            // Service launch reuses the refresh path with keys forced on. policyRefresh and
            // getKeys in the URI are then ignored, and no policy refresh happens.
            case CODE_SVC_LAUNCH:
                resultCursor = handleRefresh(context, db, uri, true);
                break;

            case CODE_GET_USERNAME:
                resultCursor = handleGetUserName(db);
                break;

            case CODE_GET_TRANSLATED_URL: {
                // Boolean.valueOf gives false for null and for anything except a case-insensitive
                // true, so a missing SBCapable or prefixAG means false. A missing urltorewrite is
                // passed on as null.
                String url = uri.getQueryParameter(URI_QUERY_REWRITE_URL);
                String isSBCapable = uri.getQueryParameter(URI_QUERY_SB_CAPABLE);
                String prefixAG = uri.getQueryParameter(URI_QUERY_PREFIX_AG);
                resultCursor = handleGetTranslatedUrl(db, url, Boolean.valueOf(isSBCapable).booleanValue(), Boolean.valueOf(prefixAG).booleanValue());
                break;
            }

            case CODE_GET_APP_CERT:
                resultCursor = handleAppCert(db);
                break;

            case CODE_REVOKE_APP_CERT: {
                // The app-cert revoke path reads the same idOfAGCertToRevoke parameter as the
                // AG-cert revoke path.
                String certificateId = uri.getQueryParameter(URI_QUERY_REVOKE_AG_CERT_ID);
                resultCursor = handleRevokeAppCert(db, certificateId);
                break;
            }
            case CODE_GET_MDM_POLICIES_XML:
                resultCursor = handleMDMPoliciesXML(db);
                break;

            case CODE_GET_ACCOUNT_INFO:
                resultCursor = handleGetAccountInfo(db);
                break;

            case CODE_GET_AG_CERT:
                resultCursor = handleAGCert(db);
                break;

            case CODE_REVOKE_AG_CERT: {
                String certificateID = uri.getQueryParameter(URI_QUERY_REVOKE_AG_CERT_ID);
                resultCursor = handleRevokeAGCert(db, certificateID);
                break;
            }
            case CODE_GET_AG_FQDN_LIST:
                resultCursor = handleAGFQDNList(db);
                break;

            case CODE_IS_INTERNAL_URL: {
                String url = uri.getQueryParameter(URI_QUERY_URL);
                resultCursor = handleIsInternalURL(db,url);
                break;
            }

            case CODE_UE_VAULT_STATUS: {
            	resultCursor = handleUEVaultStatus();
            	break;	
            }
            
            case CODE_GET_PINNED_KEYS: {
                resultCursor = handleGetPinnedKeys();
                break;
            }
            
            case CODE_IS_PINNING_REQUIRED: {
                resultCursor = handleIsPinningRequired();
                break;
            }
            
            default:
                m_logger.e("Unhandled URI = " + uri.toString());
                resultCursor = new MatrixCursor(new String[]{});
        }
        // Closed after whichever handler ran, including the branches that left the cursor null.
        db.close();

        return resultCursor;
    }

    /**
     * Asks the VPN configuration of the caller's profile whether url is internal and answers with
     * one Boolean row. The row is added only when the caller is authorized, has a profile with
     * gateway info and a VPN configuration, and url is non-empty. In every other case the cursor
     * has the column but no rows, so an empty cursor means no answer rather than false.
     */
    private Cursor handleIsInternalURL(AndroidDatabaseHelper db, String url) {
        MatrixCursor  resultCursor = new MatrixCursor(new String[]{COLUMN_IS_INTERNAL_URL});

        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(!TextUtils.isEmpty(packagename)){
            Bundle appInfoBundle = new Bundle();
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, appInfoBundle);
            if (profileId != -1){
                ProfileData profileData = null;
                try {
                    profileData = ProfileManager.getProfile(db, profileId);
                    if (profileData != null && profileData.m_agInfo != null){
                        // The VPN configuration is reached through the gateway info's auth result
                        // for this context.
                        IVPNConfiguration ivpnConfiguration = profileData.m_agInfo.getAGAuthInfo().getAuthResult().getVpnConfig(getContext());
                        if (ivpnConfiguration != null && !TextUtils.isEmpty(url)) {
                            boolean isInternalURL = ivpnConfiguration.isInternalURL(url);
                            resultCursor.addRow(new Object[]{isInternalURL});
                        }
                    }
                } catch (DeliveryServicesException e) {
                    // A profile load failure is printed and leaves the cursor without rows.
                    e.printStackTrace();
                }
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return  resultCursor;
    }

    /**
     * Collects the gateway addresses of the caller's profile into a string list under
     * AG_FQDN_LIST, encodes the bundle and returns it as one row. An unauthorized caller, or one
     * without a profile, gets no rows.
     */
    private Cursor handleAGFQDNList(AndroidDatabaseHelper db) {
        MatrixCursor  resultCursor = new MatrixCursor(new String[]{COLUMN_AG_FQDN});

        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null){
            Bundle agFQdnBundle = new Bundle();
            Bundle appInfoBundle = new Bundle();
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, appInfoBundle);
            if (profileId != -1){
                // Addresses are added in the collection's iteration order and are not deduplicated
                // among themselves.
                ArrayList<String> gatewayList = new ArrayList<String>();
                Collection<Gateway> zpAppGateway = GatewayHelper.getAllGateways(db, profileId);
                if(zpAppGateway != null){
                    Iterator<Gateway> iter= zpAppGateway.iterator();
                    while(iter.hasNext()){
                        Gateway gateway = iter.next();
                        String gatewaystr = gateway.m_gatewayAddress;
                        gatewayList.add(gatewaystr);
                    }
                 }
                // The mail app also gets its BackgroundServicesGateway policy value, appended only
                // if it is non-empty and not already listed. Example: gateways [g1, g2] with
                // background gateway g2 stay [g1, g2], while a background gateway g3 gives [g1,
                // g2, g3].
                if(packagename.equalsIgnoreCase(WORX_MAIL_PACKAGE_NAME))
                {
                    String policies = appInfoBundle.getString("Policies");
                    PolicyParser parser = new PolicyParser(policies);
                    String bsgateway = parser.getString("BackgroundServicesGateway");
                	
                	if (!TextUtils.isEmpty(bsgateway)) {
                	    if (!gatewayList.contains(bsgateway))
                	    {
                	        gatewayList.add(bsgateway);
                	    }
                	}
                }
                agFQdnBundle.putStringArrayList("AG_FQDN_LIST", gatewayList);
                
                // The bundle is marshalled into a Parcel and Base64-encoded with NO_WRAP, so the
                // string has no line breaks. The Parcel is recycled once its bytes have been
                // copied out.
                Parcel p = Parcel.obtain();
                p.writeBundle(agFQdnBundle);
                String agFQdnBundleEncoded = Base64.encodeToString(p.marshall(), Base64.NO_WRAP);
                p.recycle();                
                resultCursor.addRow(new Object[]{agFQdnBundleEncoded});
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return  resultCursor;
    }

    /**
     * Revokes the gateway client certificate whose id the caller passes, fetches the replacement
     * and returns its marshalled bundle as raw bytes in the cert column. Any authorized caller
     * with a loadable profile takes this path. A null or empty id skips the revoke and yields no
     * rows.
     */
    private Cursor handleRevokeAGCert(AndroidDatabaseHelper db, String certificateID) {
        com.pelvaro.work.util.cursor.MatrixCursor resultCursor = new com.pelvaro.work.util.cursor.MatrixCursor(new String[]{COLUMN_CERT});

        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null){
            Bundle appInfoBundle = new Bundle();
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, appInfoBundle);
            if (profileId != -1){
                ProfileData profileData = null;
                try {
                    profileData = ProfileManager.getProfile(db, profileId);
                    if (profileData != null){
                        Bundle certBundle = null;

                      /*
                       * if CertID has been passed, then it's an ID of the AG client cert to revoke.
                       */
                        if((null != certificateID) && (!TextUtils.isEmpty(certificateID)) ) {
                            // Revoke and fetch run first. The profile's key manager is then
                            // cleared before the new certificate is read.
                            TellelinHelper.revokeAndFetchNewAGClientCert(getContext(), certificateID);
                            profileData.clearKeyManager();

                            ClientCertificate newAGClientCert = TellelinHelper.getAGUserCertificate(getContext());

                            if (newAGClientCert != null) {
                                ClientCertResult certResult = new ClientCertResult(newAGClientCert);
                                certBundle = certResult.createCertBundle();
                            }
                            if(certBundle != null){
                                // The bytes from Parcel.marshall are stored as they are, not
                                // Base64-encoded as in the string bundles the other handlers
                                // return.
                                Parcel p = Parcel.obtain();
                                p.writeBundle(certBundle);
                                resultCursor.addRow(new Object[]{p.marshall()});
                                p.recycle();
                            }
                        }

                    }
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                }
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    /**
     * Returns the current gateway user certificate as a marshalled bundle to any authorized caller
     * with a profile. The profile itself is never loaded; its id only gates the request. A fetch
     * failure is printed and yields no rows.
     */
    private Cursor handleAGCert(AndroidDatabaseHelper db) {
        com.pelvaro.work.util.cursor.MatrixCursor resultCursor = new com.pelvaro.work.util.cursor.MatrixCursor(new String[]{COLUMN_CERT});

        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null){
            Bundle appInfoBundle = new Bundle();
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, appInfoBundle);
            if (profileId != -1){

                Bundle certBundle = null;

                ClientCertificate agClientCert = null;

                try {
                    agClientCert = TellelinHelper.getAGUserCertificate(getContext());
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                }

                if(agClientCert != null){
                    ClientCertResult certResult = new ClientCertResult(agClientCert);
                    certBundle = certResult.createCertBundle();
                }
                if(certBundle != null){
                    Parcel p = Parcel.obtain();
                    p.writeBundle(certBundle);
                    resultCursor.addRow(new Object[]{p.marshall()});
                    p.recycle();
                }
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    /**
     * Reports how the device is managed for the first package from getCallingAppPackages. The
     * result is MDM_MDX when that package has a profile and the device is MDM enrolled, MDX with a
     * profile alone, MDM with enrollment alone, and Unknown when neither holds. A missing calling
     * package gives no rows.
     */
    private Cursor handleGetAccountInfo(AndroidDatabaseHelper db) {
        MatrixCursor resultCursor = new MatrixCursor(new String[]{COLUMN_ACCOUNT_TYPE,COLUMN_ACCOUNT_AUTH_TYPE});

        final String[] callingAppPkgList = MAMDBHelper.getCallingAppPackages(getContext());

        if(callingAppPkgList != null && callingAppPkgList.length > 0) {

            AccountInfo accountInfo = new AccountInfo();
            String callingPackageName = callingAppPkgList[0];

            /* Whether the device is MDM enrolled */
            boolean bMDM = WorkUtils.isMDMEnrolled(getContext());

            /* check if devices  has MAM account setup */
            int profileId = MAMDBHelper.getProfileId(db, getContext().getPackageManager(), callingPackageName);

            if( -1 != profileId) {

                // In the two profile cases the auth type is left at whatever AccountInfo starts
                // with.
                accountInfo.m_AccountType = (bMDM) ? AccountInfo.ACCOUNT_TYPE.MDM_MDX : AccountInfo.ACCOUNT_TYPE.MDX;
                //Authentication type is not set for MDX/MDM+MDX
            } else if (bMDM) {

                /* MAM profile_id not found - but MDM is in place, hence the account type is MDM only */
                accountInfo.m_AccountType = AccountInfo.ACCOUNT_TYPE.MDM;
                accountInfo.m_AuthType   = AccountInfo.AUTH_TYPE.Other;
            } else {
                m_logger.w("Neither MAM nor MDM Account configured");
                accountInfo.m_AccountType = AccountInfo.ACCOUNT_TYPE.Unknown;
                accountInfo.m_AuthType  = AccountInfo.AUTH_TYPE.Unknown;
            }

            // Enum names are written as strings, for example MDM and Other, so clients parse them
            // by name.
            resultCursor.addRow(new Object[]{ accountInfo.m_AccountType.name(), accountInfo.m_AuthType.name()});
        } else {
            m_logger.w("Got invalid package name");
        }

        return resultCursor;
    }


    /**
     * Only the web lite package, matched exactly and with case, receives the secure-browser policy
     * from MDM shared preferences. Every other caller gets the column with no rows.
     */
    private Cursor handleMDMPoliciesXML(AndroidDatabaseHelper db) {
        MatrixCursor resultCursor = new MatrixCursor(new String[]{COLUMN_POLICIES_XML});

        final String[] callingAppPkgList = MAMDBHelper.getCallingAppPackages(getContext());

        if(callingAppPkgList != null && callingAppPkgList.length > 0) {

            String callingPackageName = callingAppPkgList[0];
            if (WORX_WEB_LITE_PACKAGE_NAME.equals(callingPackageName)) {
                resultCursor.addRow(new Object[]{MDMSharedPrefUtils.getSharedPrefSecureBrowserPolicy(getContext())});
            }else {
                m_logger.e("Got invalid package name");
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    /**
     * Revokes the caller's client certificate and returns a newly fetched one.
     *
     * @param db The database helper.
     * @param certificateID ID of the AG client cert to revoke.
     * @return Cursor holding the marshalled certificate bundle, if any.
     */
    private Cursor handleRevokeAppCert(AndroidDatabaseHelper db, String certificateID) {
        com.pelvaro.work.util.cursor.MatrixCursor resultCursor = new com.pelvaro.work.util.cursor.MatrixCursor(new String[]{COLUMN_CERT});

        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null){
            Bundle appInfoBundle = new Bundle();
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, appInfoBundle);
            if (profileId != -1){
                ProfileData profileData = null;
                try {
                    profileData = ProfileManager.getProfile(db, profileId);
                    if (profileData != null){

                        // The CertificateLabel policy chooses the branch. The mail app with no
                        // label and a non-empty id revokes and refetches the gateway certificate.
                        // Every other case revokes the labelled certificate in the profile's
                        // client cache and fetches a fresh one through SilentAuthHandler. Example:
                        // mail with an empty label and id x takes the first branch; mail with
                        // label L takes the second.
                        String policies = appInfoBundle.getString("Policies");
                        PolicyParser parser = new PolicyParser(policies);
                        String certLabel = parser.getString("CertificateLabel");

                        Bundle certBundle = null;

                        /*
                         * if CertID has been passed, then it's an ID of the AG client cert to revoke.
                         */
                        if (TextUtils.isEmpty(certLabel) && packagename.equalsIgnoreCase(WORX_MAIL_PACKAGE_NAME)
                                && (null != certificateID) && (!TextUtils.isEmpty(certificateID)) ) {
                            TellelinHelper.revokeAndFetchNewAGClientCert(getContext(), certificateID);
                            // The key manager is cleared between revoke and fetch, in the same
                            // order as handleRevokeAGCert.
                            profileData.clearKeyManager();

                            ClientCertificate newAGClientCert = TellelinHelper.getAGUserCertificate(getContext());

                            if (newAGClientCert != null) {
                                ClientCertResult certResult = new ClientCertResult(newAGClientCert);
                                certBundle = certResult.createCertBundle();
                            }

                         } else {
                            // This branch also runs for the mail app when it has no label and no
                            // id, in which case the label passed on is empty.
                            profileData.getClientCacheMgr().revokeCert(certLabel);
                            certBundle = SilentAuthHandler.getClientCertificate(getContext(), packagename, profileId, certLabel);
                        }

                        if(certBundle != null){
                            Parcel p = Parcel.obtain();
                            p.writeBundle(certBundle);
                            resultCursor.addRow(new Object[]{p.marshall()});
                            p.recycle();
                        }

                    }
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                }
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Runs the deferred vault upgrade, but changes no data and reports zero rows.
        slowInit();
        return 0;
    }

    /**
     * Builds the launch bundle for the authorized caller from several parts: app info with the
     * user-entropy check and keys requested, the auth state, and, for a valid profile, the
     * encryption keys and VPN configuration. The bundle is encoded even when empty, so the cursor
     * always holds exactly one row. readAuthState runs even when the profile id is -1.
     */
    private Cursor handleLaunch(AndroidDatabaseHelper db) {

        MatrixCursor newCursor = new MatrixCursor(new String[]{COLUMN_APP_INFO_BUNDLE});
        Bundle resultBundle = new Bundle();

        String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(null != pkgName) {
            int profileId = MAMDBHelper.getApplicationInfoWithUECheck(getContext(), pkgName, db, resultBundle, true);
            MAMDBHelper.readAuthState(getContext(), profileId, db, resultBundle);
            if (profileId != -1){
                readEncryptionKeys(getContext(), db, resultBundle, pkgName, profileId);
                MAMDBHelper.getVPNConfigInfo(getContext(), db, resultBundle, profileId);
            }
        } else {
            m_logger.e("Got invalid package name");
        }

        Parcel p = Parcel.obtain();
        p.writeBundle(resultBundle);
        // NO_PADDING drops the trailing equals signs but keeps Base64's default line wrapping.
        // Decoders must therefore accept both missing padding and embedded line breaks.
        String resultBundleEncoded = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);
        p.recycle();
        newCursor.addRow(new Object[]{resultBundleEncoded});
        return newCursor;
    }

    /**
     * Reads the app's encryption keys into resultBundle on a separate ReadEncryptionKeyThread and
     * blocks until that thread ends. The bundle is complete on return unless the wait is
     * interrupted. The method is public and static, so it needs no provider instance.
     */
    public static void readEncryptionKeys(Context context, AndroidDatabaseHelper db, Bundle resultBundle, String pkgName, int profileId) {
        ReadEncryptionKeyThread readthread = new ReadEncryptionKeyThread(context, db, resultBundle, pkgName, profileId);
        readthread.start();
        try {
            readthread.join();
        } catch (InterruptedException e1) {
            // An interrupt ends the wait and is only printed; the method then returns without
            // rethrowing.
            e1.printStackTrace();
        }
    }


    /**
     * Handles an app refresh or service launch query from a client.
     */
    private static Cursor handleRefresh(Context context, AndroidDatabaseHelper db, Uri uri, boolean bForceGetKeys) {

        String pkgName = MAMDBHelper.getAuthorizedAppPackage(context, db);
        MatrixCursor newCursor = new MatrixCursor(new String[]{COLUMN_APP_INFO_BUNDLE});

        boolean bPolicyRefresh = false;
        boolean bGetKeys = bForceGetKeys;

        if (!bForceGetKeys)
        {
            // Example: a URI with policyRefresh=TRUE and no getKeys gives bPolicyRefresh true and
            // bGetKeys false.
            bPolicyRefresh = URI_VALUE_TRUE.equalsIgnoreCase(uri.getQueryParameter(URI_QUERY_POLICY_REFRESH));
            bGetKeys = URI_VALUE_TRUE.equalsIgnoreCase(uri.getQueryParameter(URI_QUERY_GET_KEYS));
        }

        // appType is passed on so that an MDX-only app skips the opt-in profile lookup in the
        // worker.
        String sAppType = uri.getQueryParameter(URI_QUERY_APPTYPE);

        return handleRefreshWorker(context, pkgName, newCursor, db, uri, bGetKeys, bPolicyRefresh, sAppType);

    }


    /**
     * Public entry to the refresh worker for callers that already know the package name and supply
     * their own cursor. The flags are taken as arguments rather than read from the URI.
     */
    public static Cursor handleRefreshAPI(Context context, String pkgName, MatrixCursor aCursor, AndroidDatabaseHelper db, Uri uri, boolean bGetEncKeys, boolean bPolicyRefresh, String sAppType)
    {
        return  handleRefreshWorker(context, pkgName, aCursor, db, uri, bGetEncKeys, bPolicyRefresh, sAppType);
    }



    /**
     * Adds one Base64 app-info bundle row to newCursor. An unresolved caller that is not MDX-only
     * gets an opt-in profile offer. A resolved caller gets app info, keys on request and, on
     * policy refresh, fresh policies plus device and app state. The cursor always receives exactly
     * one row, even when the bundle is empty.
     */
    private static Cursor  handleRefreshWorker(Context context, String pkgName, MatrixCursor newCursor, AndroidDatabaseHelper db, Uri uri, boolean bGetEncKeys, boolean bPolicyRefresh, String sAppType)
    {

        Bundle resultBundle = new Bundle();

        /*
         * If the caller is not authorized yet and is not an MDX-only app, the first
         * enumerated profile is returned in KEY_OPT_IN_PROFILE_ID and its hash in
         * KEY_OPT_IN_PROFILE_HASH.
         */
        if (pkgName == null && !CitrixAppType.MDXONLY.toString().equalsIgnoreCase(sAppType) ) {
            // The opt-in lookup uses the first calling package and a null hash. It therefore
            // offers the first profile whose recorded certificate hash matches that package's
            // signature.
            String[] callingApppkgList = MAMDBHelper.getCallingAppPackages(context);

            if (callingApppkgList != null && callingApppkgList.length > 0) {

                Cursor profileList = handleEnumProfiles(context, db, uri, callingApppkgList[0], null);
                if (profileList != null) {
                    if (profileList.moveToFirst()) {
                        // _id is read as an int although handleEnumProfiles stores it as a string.
                        // MatrixCursor parses the stored text on getInt.
                        int tmpProfileId = profileList.getInt(profileList.getColumnIndex("_id"));
                        if (tmpProfileId != -1) {
                            int profileHash = profileList.getInt(profileList.getColumnIndex(KEY_OPT_IN_PROFILE_HASH));
                            resultBundle.putInt(KEY_OPT_IN_PROFILE_ID, tmpProfileId);
                            resultBundle.putString(KEY_OPT_IN_PROFILE_HASH, String.valueOf(profileHash));
                        }
                    }
                    profileList.close();
                }
            }
        }

        if (pkgName != null) {
            // bGetEncKeys is passed to the UE-checked app-info read as well as deciding the key
            // read below.
            int profileId = MAMDBHelper.getApplicationInfoWithUECheck(context, pkgName, db, resultBundle, bGetEncKeys);
            if (profileId != -1) {
                if (bGetEncKeys) {
                    readEncryptionKeys(context, db, resultBundle, pkgName, profileId);
                }
                if (bPolicyRefresh) {
                    // Non-empty policies replace the Policies value that the app-info read put in
                    // the bundle, and PolicyTime is stamped with the current wall-clock
                    // milliseconds. Empty policies remove the key, so the earlier copy is not sent
                    // as current.
                    SilentAuthGetPoliciesResult silentAuthResult = SilentAuthHandler.getPoliciesXML(context, pkgName, profileId);
                    // set current policies
                    if (!TextUtils.isEmpty(silentAuthResult.policiesXML)) {
                        resultBundle.putString("Policies", silentAuthResult.policiesXML);
                        resultBundle.putLong("PolicyTime", Calendar.getInstance().getTimeInMillis());
                    } else {
                        resultBundle.remove("Policies");
                    }
                    //send the DeviceState and App State to the client.

                    if (silentAuthResult.appState != MAMAppInfo.AppState.Unknown) {
                        // An Unknown app or device state leaves its key absent rather than writing
                        // Unknown.
                        resultBundle.putSerializable("AppState", silentAuthResult.appState);
                    }
                    if (silentAuthResult.devState != MAMAppInfo.DeviceState.Unknown) {
                        resultBundle.putSerializable("DeviceState", silentAuthResult.devState);
                    }
                }
            }
        } else {
            // An unresolved package still yields a row, carrying the opt-in keys if a profile was
            // found.
            m_logger.e("Failed to find package name from uid or pid");
        }

        Parcel p = Parcel.obtain();
        p.writeBundle(resultBundle);
        String aliasedAppInfoBundle = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);
        p.recycle();
        newCursor.addRow(new Object[]{aliasedAppInfoBundle});

        return newCursor;


    }


    /**
     * Returns the raw Policies string from the caller's app-info bundle as one row. The value is
     * null if the bundle has no Policies entry. No row is added when the caller is unauthorized or
     * has no profile.
     */
    private Cursor handlePoliciesXML(AndroidDatabaseHelper db) {
        MatrixCursor resultCursor = new MatrixCursor(new String[]{COLUMN_POLICIES_XML});
        Bundle resultBundle = new Bundle();
        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null){
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, resultBundle);
            if (profileId != -1){
                resultCursor.addRow(new Object[]{resultBundle.getString("Policies")});
            } else {
                m_logger.e("Got invalid profile id getting policies xml");
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    /**
     * Lists the profiles the calling package may join. For each application record with this
     * package name whose mdxCertificateHash equals the package's single signing-certificate value,
     * it loads the profile and hashes host name, vault user name and domain. Rows hold _id,
     * profileName, hostName and that hash; when sProfileHash is given, only matching rows are
     * kept. A package with zero or several certificates gets an empty cursor.
     */
    public static Cursor handleEnumProfiles(Context context, AndroidDatabaseHelper db, Uri uri, String callingAppPkg, String sProfileHash) {
        MatrixCursor multiProfileCursor = new MatrixCursor(new String[]{"_id", "profileName", "hostName", KEY_OPT_IN_PROFILE_HASH});

        Integer[] calleeCertificates = PackageManagerUtils.getCertsFromPM(context.getPackageManager(), callingAppPkg);

        /*
         *  The code assumes that one and only one certificate exists
         *  for the calling package.
         */
        if (null != calleeCertificates && calleeCertificates.length == 1) {

            Cursor apps = ApplicationHelper.getApplicationByMAMPackageName(db, callingAppPkg);

            if (apps != null) {

                if (apps.moveToFirst()) {
                    while (!apps.isAfterLast()) {

                        // calleeCertificates[0] is unboxed, so this is a value comparison with the
                        // stored int. A mismatch only logs and moves on to the next record.
                        int mdxcertificationhash = apps.getInt(apps.getColumnIndex("mdxCertificateHash")); 
                        boolean certificate = mdxcertificationhash == calleeCertificates[0];
                        if (certificate) {
                            final int profileId = apps.getInt(apps.getColumnIndex("profileId"));

                            Cursor profileCursor = AccountHelper.getProfileWithColumns(db, profileId, new String[]{"_id", "profileName", "hostName", "domain"});
                            if (profileCursor != null) {
                                if (profileCursor.moveToFirst()) {
                                    // The user name comes from the shared vault rather than the
                                    // profile row, so every profile is hashed with the same user
                                    // name.
                                    byte[] byteEmail = GenericSecretVault.getValue(Monitor.getAppContext(),"username");
                                    String username = Utils.convertBytesToString(byteEmail);
                                    String hashStr = profileCursor.getString(profileCursor.getColumnIndex("hostName")) + username + profileCursor.getString(profileCursor.getColumnIndex("domain"));
                                    // The hash is String.hashCode of the concatenation, and a null
                                    // part is concatenated as the text null. Example: host h, user
                                    // u and domain d give hud, whose hash is 104*961 + 117*31 +
                                    // 100 = 103671.
                                    int profileHash = hashStr.hashCode();
                                    // Without a requested profile hash every matching profile is returned
                                    if ((sProfileHash == null))
                                    {
                                        multiProfileCursor.addRow(new Object[]{
                                                profileCursor.getString(profileCursor.getColumnIndex("_id")),
                                                profileCursor.getString(profileCursor.getColumnIndex("profileName")),
                                                profileCursor.getString(profileCursor.getColumnIndex("hostName")),
                                                profileHash});
                                    }
                                    else if (Integer.valueOf(sProfileHash) == profileHash ){
                                        // The requested hash is parsed with Integer.valueOf; a
                                        // non-numeric value throws NumberFormatException, which is
                                        // not caught in this method. Several application records
                                        // for one profile add that profile more than once.
                                        multiProfileCursor.addRow(new Object[]{
                                                profileCursor.getString(profileCursor.getColumnIndex("_id")),
                                                profileCursor.getString(profileCursor.getColumnIndex("profileName")),
                                                profileCursor.getString(profileCursor.getColumnIndex("hostName")),
                                                profileHash});
                                    }
                                }
                                // Each profile cursor is closed inside the loop; the outer apps
                                // cursor is closed after the loop.
                                profileCursor.close();
                            }
                        } else {
                            m_logger.w("matching pkg not found in Store = " + callingAppPkg);
                        }
                        apps.moveToNext();
                    }
                } else {
                    m_logger.w("matching pkg name not found in Store = " + callingAppPkg);
                }

                apps.close();
            }
        }
        return multiProfileCursor;
    }

    /**
     * Registers the caller with the profile chosen by sProfileHash. The first calling package is
     * enumerated and the first matching profile id is taken. Inside one transaction, the package's
     * managed-app records are rebuilt from its application record. The result row carries the
     * refreshed app info plus the opt-in profile id and hash; with no package or no matching
     * profile the cursor has no rows.
     */
    private Cursor handleRegisterWithProfile(AndroidDatabaseHelper db, Uri uri, String sProfileHash, String pkgId) {
        MatrixCursor newCursor = new MatrixCursor(new String[]{COLUMN_APP_INFO_BUNDLE});

        Bundle resultBundle = new Bundle();

        int profileId = -1;
        String callingPkgList []  = MAMDBHelper.getCallingAppPackages(getContext());

        String pkgName = null;

        if( (null != callingPkgList) && (callingPkgList.length > 0) ) {
            pkgName = callingPkgList[0];
            if (profileId == -1) {
                Cursor multiProfileCursor = handleEnumProfiles(getContext(), db, uri, pkgName, sProfileHash);
                if(multiProfileCursor != null) {
                    if(multiProfileCursor.moveToFirst()) {
                        profileId = multiProfileCursor.getInt(multiProfileCursor.getColumnIndex("_id"));
                    }
                    multiProfileCursor.close();
                }
            }
        }
        
        if (!TextUtils.isEmpty(pkgName) && (profileId != -1))
        {
           try {
               // The removal and the reinserts commit together. setTransactionSuccessful is
               // reached only when the application record is found; otherwise endTransaction in
               // the finally block rolls back the removal and the old records stay.
               db.getDatabase().beginTransaction();

               MobileAppManagementHelper.removeMAMApp(db, pkgName);

               Cursor cur = ApplicationHelper.getApplicationByMAMPackageName(db, pkgName);
               Application app = null;
               if (cur.moveToFirst()) {
                   app = Application.createFromCursor(db, cur);
               }
               cur.close();

               if (null != app) {
                   // Writes the installer entry with the fixed value 3 together with the
                   // application's package, id, profile, resource id, name, icon and download URL.
                   MamAppInstallHelper.updateOrInsertMAMInstallerPackage(db, app.m_mamPackage, app.m_mampkgId, app.m_profileId, 3, app.m_dsResourceId, app.m_fName, app.m_icon, app.m_MAMAppDownloadUrl);

                   // The single recorded certificate hash becomes the one signature stored for the
                   // package.
                   Integer[] sigs = {app.m_mdxcertificatehash};

                   MobileAppManagementHelper.insertAppMAMTable(db, app.m_mamPackage, app.m_profileId, app.m_mampkgId, app.m_dsResourceId, app.m_fName, app.m_icon, app.m_MAMAppDownloadUrl);

                   for (Integer sig : sigs)
                       MobileAppSignaturesTableHelper.insertPackageSignature(db, app.m_mamPackage, sig, "not used");

                   MAMDBHelper.AppUpdateOnInstallSuccess(pkgName, getContext());

                   // Call getApplicationInfo to get current policy.
                   MAMDBHelper.getApplicationInfo(getContext(), pkgName, db, resultBundle);
                   Account account = AccountHelper.getAccount(db, profileId);
                   if (account != null) {
                       // Uses the same formula as handleEnumProfiles, host plus user plus domain
                       // hashed with String.hashCode, but takes the account's own user name. The
                       // two hashes agree only when that name equals the vault's.
                       String profileHash = account.m_hostName + account.getUserName() + account.m_domain;
                       resultBundle.putInt(KEY_OPT_IN_PROFILE_ID, profileId);
                       resultBundle.putString(KEY_OPT_IN_PROFILE_HASH, String.valueOf(profileHash.hashCode()));
                   }
                   db.getDatabase().setTransactionSuccessful();
               }

               // The row is written even when no application record was found, in which case the
               // bundle is empty.
               Parcel p = Parcel.obtain();
               p.writeBundle(resultBundle);
               String aliasedAppInfoBundle = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);
               newCursor.addRow(new Object[]{aliasedAppInfoBundle});
               p.recycle();
           }
           finally
           {
               // Guarded by inTransaction so the finally block does not end a transaction that
               // beginTransaction failed to open.
               if(db.getDatabase().inTransaction())
               {
                   db.getDatabase().endTransaction();
               }
           }
        }
        return newCursor;
    }

    /**
     * Removes the caller's managed-app install record and returns an empty three-column cursor. An
     * unauthorized caller gets null.
     */
    public Cursor handleUnregister(AndroidDatabaseHelper db) {

        MatrixCursor newCursor = null;

        String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if (pkgName != null) {
            newCursor = new MatrixCursor(new String[]{"_id", "profileName", "hostName"});
            /* Remove the MAM app install status from the platform */
            MobileAppManagementHelper.removeMAMApp(db, pkgName);
         }
        return newCursor;
    }

    /**
     * Hands the read to the clipboard helper with the caller's security group. Returns null when
     * the caller is not authorized.
     */
    private Cursor handleClipboardQuery(AndroidDatabaseHelper db, Uri uri, String[] projection, String securityGroup) {

        Cursor clipboardcallerpackage = null;
        String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if (pkgName != null) {
            clipboardcallerpackage =  mMAMClipboardhelper.handleQuery(projection, securityGroup);
        } else {
            m_logger.e("Got invalid package name");
        }

        return  clipboardcallerpackage;
    }


    /**
     * handling Open-In query from the caller MAM applications.
     * @param callersecuritygroup The security group of the caller application.
     * @return Returns list of other applications with same security group as caller.
     */
    private Cursor handleOpenInQuery(AndroidDatabaseHelper db, String[] projection, String callersecuritygroup) {
        Bundle appinfobundle = new Bundle();
        ArrayList<String> mamappnameslist = new ArrayList<String>();

        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null) {

            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, appinfobundle);
            final PackageManager packagemanager = this.getContext().getPackageManager();
            if (profileId != -1) {
                // The caller must have a profile, and its installed signatures must match the
                // stored ones. Otherwise the list stays empty, but a row is still returned.
                if (MAMDBHelper.isAppSignaturesMatch(packagemanager, db, packagename)) {

                    Cursor mamappscursor = MobileAppManagementHelper.getMAMPackagesCursor(db, profileId);
                    if (mamappscursor.moveToFirst()) {
                        do {
                            String apppackagename = mamappscursor.getString(mamappscursor.getColumnIndex("appPackageName"));
                            // Each candidate's own policies decide membership, and a candidate
                            // without SecurityGroup is skipped. The caller itself appears in the
                            // list when it is among the profile's packages, since its group
                            // matches its own.
                            String policyxml = MobileAppManagement.getAppPolicies(apppackagename);
                            PolicyParser appparser = new PolicyParser(policyxml);
                            String appsecuritygroup = appparser.getString("SecurityGroup");
                            if ((null != appsecuritygroup) && appsecuritygroup.equalsIgnoreCase(callersecuritygroup)) {
                                if (MAMDBHelper.isAppSignaturesMatch(packagemanager, db, apppackagename)) {
                                    mamappnameslist.add(apppackagename);
                                } else {
                                    m_logger.w("App - " + apppackagename + ", may be compromised. Open-In to this app not allowed.");
                                }
                            }
                        } while (mamappscursor.moveToNext());
                    }
                    mamappscursor.close();


                } else {
                    m_logger.e("Caller application " + packagename + ", may be compromised. Open-In not allowed.");
                }
            }
        } else {
            m_logger.e("Got invalid package name");
        }

        Bundle resultBundle = new Bundle();
        resultBundle.putStringArrayList("MamAppPackages",mamappnameslist);

        Parcel p = Parcel.obtain();
        p.writeBundle(resultBundle);
        String resultBundleEncoded = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);
        p.recycle();

        // The row has one value, so the caller's projection must name exactly one column.
        // MatrixCursor.addRow throws IllegalArgumentException when the counts differ.
        MatrixCursor appnamescursor = new MatrixCursor(projection);
        appnamescursor.addRow(new Object[]{resultBundleEncoded});

        return appnamescursor;
    }

    /**
     * handling the authority queries. This method determined whether the caller application allows
     * cross application communication.
     */
    private Cursor handleContentProviderQuery(AndroidDatabaseHelper db, String[] projection, String selection) {
        Bundle appinfobundle = new Bundle();
        MatrixCursor contentprovidercursor = new MatrixCursor(projection);
        boolean Iscallerallowed = false;
        String providersecuritygroup = null;
        int providerclientuid = -1;
        
        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null) {
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, appinfobundle);
            final PackageManager packagemanager = this.getContext().getPackageManager();
            if (profileId != -1) {
                if (MAMDBHelper.isAppSignaturesMatch(packagemanager, db, packagename)) {

                    // Example: selection sales:10123 splits into provider group sales and client
                    // uid 10123. A selection without the colon leaves the group null and the uid
                    // at INVALID_UID.
                    if ((null != selection) && (selection.contains((CharSequence) CONTENT_PROVIDER_SELECTION_SEPERATOR))) {

                        final String[] selectionarray = selection.split(CONTENT_PROVIDER_SELECTION_SEPERATOR);

                        providersecuritygroup = selectionarray[0];
                        String clientuid = selectionarray[1];

                      /*
                       * This check needs to be done if caller's app security group is not null. Client uid
                       * is mandatory for that.
                       */
                        try {
                            // A non-numeric uid keeps INVALID_UID and is only logged.
                            providerclientuid = Integer.parseInt(clientuid);
                            
                        } catch (NumberFormatException e) {
                            m_logger.d("Caller provider's client Uid cannot be translated is number");
                            e.printStackTrace();
                        }
                    }

                    // The check goes on when either the group or the uid was found in the
                    // selection.
                    if ((null != providersecuritygroup) || (INVALID_UID != providerclientuid)) {

                        final String[] callerpackagename = packagemanager.getPackagesForUid(providerclientuid);


                        // Only the first package sharing the client uid is checked, both for its
                        // signature and for its policies.
                        if (callerpackagename != null && callerpackagename.length > 0
                                && MAMDBHelper.isAppSignaturesMatch(packagemanager, db, callerpackagename[0])) {
                            Bundle providerclientapp = new Bundle();
                            int providerclientappprofileId = MAMDBHelper.getApplicationInfo(getContext(), callerpackagename[0], db, providerclientapp);

                            if (-1 != providerclientappprofileId) {
                                String policyxml = providerclientapp.getString("Policies");
                                PolicyParser policyparser = new PolicyParser(policyxml);
                                String appsecuritygroup = policyparser.getString("SecurityGroup");
                                String callerpolicyxml = appinfobundle.getString("Policies");
                                String callersecuritygroup = TextUtils.isEmpty(callerpolicyxml) ? null
                                        : new PolicyParser(callerpolicyxml).getString("SecurityGroup");
                                // Access is allowed only when the client app's group equals,
                                // ignoring case, both the group named in the selection and the
                                // calling app's own group. Example: client SALES, selection sales
                                // and caller Sales give true. Any null or differing group gives
                                // false.
                                if ((null != appsecuritygroup) && appsecuritygroup.equalsIgnoreCase(providersecuritygroup)
                                        && appsecuritygroup.equalsIgnoreCase(callersecuritygroup)) {
                                    Iscallerallowed = true;
                                }
                            }
                        } else {
                            m_logger.e("Signature from application did not match records. Application may have been compromised. Provider query not allowed.");
                        }
                    }


                } else {
                    m_logger.e("Provider query caller application - " + packagename + ", may be compromised.");
                }
            }
        } else {
            m_logger.e("Got invalid package name");
        }

        // Always exactly one Boolean row, which is false unless every check above passed. The
        // projection must therefore name one column.
        contentprovidercursor.addRow(new Object[]{ Boolean.valueOf(Iscallerallowed) } );

        return  contentprovidercursor;
    }

    /**
     * Resolves the caller, then hands off to the worker with a fresh one-column cursor.
     */
    private static Cursor handleDeviceCheck(Context context, AndroidDatabaseHelper db) {

        String packagename = MAMDBHelper.getAuthorizedAppPackage(context, db);
        MatrixCursor newCursor = new MatrixCursor(new String[]{COLUMN_APP_INFO_BUNDLE});
        return handleDeviceCheckWorker(context, newCursor, packagename, db);

    }

    /**
     * Public entry for callers that already know the package name and own the cursor.
     */
    public static Cursor handleDeviceCheckAPI(Context context, String packageName, MatrixCursor aCursor, AndroidDatabaseHelper db) {
        return handleDeviceCheckWorker(context, aCursor, packageName, db);

    }


    /**
     * For a package with a profile, requests the device and app state when a device management id
     * exists, then returns the app info as one Base64 bundle row. No row is added when the package
     * or the profile is missing.
     */
    private static Cursor handleDeviceCheckWorker(Context context, MatrixCursor newCursor, String packagename, AndroidDatabaseHelper db) {

        if(packagename != null){
            m_logger.d("Got DeviceCheck request from " + packagename);
            int profileId = MAMDBHelper.getProfileId(db, context.getPackageManager(), packagename);
            if (profileId != -1){
                int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(db);
                if(deviceManagementId != Constants.INVALID_DEVICE_MANAGEMENT_ID){
                    // The state request is made before the app info is read, and its return value
                    // is not used here.
                    SilentAuthHandler.getDeviceAndAppState(context, packagename, profileId, deviceManagementId);
                }
                Bundle resultBundle = new Bundle();
                MAMDBHelper.getApplicationInfo(context, packagename, db, resultBundle);
                Parcel p = Parcel.obtain();
                p.writeBundle(resultBundle);
                String aliasedAppInfoBundle = Base64.encodeToString(p.marshall(), Base64.NO_PADDING);
                p.recycle();
                newCursor.addRow(new Object[]{aliasedAppInfoBundle});

            } else {
                m_logger.e("Got invalid profile ID for package = " + packagename);
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return newCursor;

    }

    /**
     * Returns the STA ticket for the caller's profile as one row, adding the value without
     * checking it. No row is added without a package or a profile.
     */
    private Cursor handleGetSTATicket(AndroidDatabaseHelper db) {
        MatrixCursor resultCursor = new MatrixCursor(new String[]{COLUMN_STA_TICKET});
        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null){
            int profileId = MAMDBHelper.getProfileId(db, getContext().getPackageManager(), packagename);
            if (profileId != -1){
                String staTicket = SilentAuthHandler.getSTATicket(getContext(), packagename, profileId);
                resultCursor.addRow(new Object[]{staTicket});
            } else {
                m_logger.e("Got invalid profile Id");
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    /**
     * Asks SilentAuthHandler for a data SAML token, passing the selection string as the device id.
     * Element 0 is the token and element 1 a result string. A row is added whenever the array has
     * at least two elements, even with a null token, so the result column explains an empty token.
     */
    private Cursor handleGetDataSAMLToken(AndroidDatabaseHelper db, String shareFileDeviceId) {
        MatrixCursor resultCursor = new MatrixCursor(new String[]{COLUMN_DATA_SAML_TOKEN, COLUMN_DATA_SAML_RESULT});

        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if (packagename != null) {
            int profileId = MAMDBHelper.getProfileId(db, getContext().getPackageManager(), packagename);
            if (profileId != -1){
                String[] dataSAMLTokenXML = SilentAuthHandler.getDataSAMLToken(getContext(), packagename, profileId,shareFileDeviceId);
                if(dataSAMLTokenXML != null && dataSAMLTokenXML.length >= 2){
                    final String token = dataSAMLTokenXML[0];
                    String result = dataSAMLTokenXML[1];
                    if (token != null)
                        m_logger.i("handleGetDataSAMLToken: writing token to cursor; result is " + result);
                    else
                        m_logger.w("handleGetDataSAMLToken: no token to write; result is " + result);
                    resultCursor.addRow(new Object[]{token, result});
                } else {
                    m_logger.e("Got invalid string array");
                }
            } else {
                m_logger.e("Got invalid profile Id");
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    /**
     * Returns the user name stored in the shared vault under username, gated on the caller having
     * a profile. A missing vault value yields no row.
     */
    private Cursor handleGetUserName(AndroidDatabaseHelper db) {
        MatrixCursor resultCursor = new MatrixCursor(new String[]{"userName"});
        Bundle resultBundle = new Bundle();
        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if (packagename != null) {
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, resultBundle);
            if (profileId != -1){
                byte[] encValue = GenericSecretVault.getValue(Monitor.getAppContext(),"username");
                if (encValue != null) {
            	    String email = Utils.convertBytesToString(encValue);
            	    resultCursor.addRow(new Object[]{email});
                } else {
            	    m_logger.e("Failed to find profile cursor for profile " + profileId);
                }
            } else {
                m_logger.e("Got invalid profile id getting username");
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    /**
     * Returns the caller's client certificate as raw marshalled bundle bytes. A CertificateLabel
     * policy selects a labelled certificate through SilentAuthHandler. Without a label, only the
     * mail app gets the gateway user certificate, and every other app gets no rows.
     */
    private Cursor handleAppCert(AndroidDatabaseHelper db) {
        com.pelvaro.work.util.cursor.MatrixCursor resultCursor = new com.pelvaro.work.util.cursor.MatrixCursor(new String[]{COLUMN_CERT});

        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        if(packagename != null){
            Bundle appInfoBundle = new Bundle();
            int profileId = MAMDBHelper.getApplicationInfo(getContext(), packagename, db, appInfoBundle);
            if (profileId != -1){

                String policies = appInfoBundle.getString("Policies");
                PolicyParser parser = new PolicyParser(policies);
                // The label is read from the Policies string that getApplicationInfo placed in the
                // bundle.
                String certLabel = parser.getString("CertificateLabel");

                Bundle certBundle = null;

		        if (TextUtils.isEmpty(certLabel)) {

		            /* Without a certificate label, Worx Mail gets the AG user certificate */
		            if (packagename.equalsIgnoreCase(WORX_MAIL_PACKAGE_NAME) ) {

                        ClientCertificate userCert = null;

                        try {
                            userCert = TellelinHelper.getAGUserCertificate(getContext());
                        } catch (DeliveryServicesException e) {
                            e.printStackTrace();
                        }

                        if (userCert != null) {
                            ClientCertResult certResult = new ClientCertResult(userCert);
                            certBundle = certResult.createCertBundle();
                        }
		            }
		        } else
                    certBundle = SilentAuthHandler.getClientCertificate(getContext(), packagename, profileId, certLabel);

                if(certBundle != null){
                    Parcel p = Parcel.obtain();
                    p.writeBundle(certBundle);
                    resultCursor.addRow(new Object[]{p.marshall()});
                    p.recycle();
                }
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }

    /**
     * Builds a gateway URL with a ticket for the caller and adds VPN configuration, a key store of
     * user-accepted certificates, the FIPS flag and pinned keys to the returned bundle. The bundle
     * goes back Base64-encoded with NO_WRAP as one row. No row is added when the package, profile,
     * gateway info or ticket bundle is missing.
     */
    private Cursor handleGetTranslatedUrl(AndroidDatabaseHelper db, String url, boolean bSBCapable, boolean bPrefixAG) {
        String packagename = MAMDBHelper.getAuthorizedAppPackage(getContext(), db);
        MatrixCursor resultCursor = new MatrixCursor(new String[]{COLUMN_TRANSLATED_TOKEN});
        if(packagename != null){
            int profileId = MAMDBHelper.getProfileId(db, getContext().getPackageManager(), packagename);
            if (profileId != -1){
                ProfileData profileData = null;
                try {
                    profileData = ProfileManager.getProfile(db, profileId);
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                }
                if (profileData != null){
                    if (profileData.m_agInfo != null){
                        if (bPrefixAG){
                            // Plain concatenation with no separator: gateway address A and url
                            // /mail give A/mail, and a null url appends the text null.
                            url = profileData.m_agInfo.getAccessGatewayAddress() + url;
                        }
                        Bundle agBundle = SilentAuthHandler.getAGUrlWithTicket(getContext(), packagename, profileId, url, bSBCapable);
                        if(agBundle != null){
                            MAMDBHelper.getVPNConfigInfo(getContext(), db, agBundle, profileId);
                            // A fresh random password protects the key store bytes. Both are added
                            // only when the cache produces a key store, so the password and the
                            // store always travel together.
                            char[] keyStorePassword = VpnServiceMessenger.getRandomPassword();
                            byte[] keyStoreBytes = profileData.getUserAcceptedCertsCache().getUserAcceptedCertsAsKeyStoreInBytes(keyStorePassword);
                            if (keyStoreBytes != null) {
                                agBundle.putCharArray("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", keyStorePassword);
                                agBundle.putByteArray("USER_ACCEPTED_CERTS_KEY_STORE", keyStoreBytes);
                            }
                            //Get the isFips Mode state for the profile and pass it in bundle
                            agBundle.putBoolean("fips", profileData.m_account.isFipsModeEnabled());
                            m_logger.d("fipsMode = " + ((profileData.m_account.isFipsModeEnabled()) ? "true" : "false"));
                            
                            // Certificate pinning
                            if(DiscoveryManager.getCertificatePinned(Monitor.getAppContext())){
                            	// Hosts are numbered in keySet iteration order. Two pinned hosts
                            	// give NUM_PINNED_KEYS 2 with PINNED_HOST0/PINNED_KEY0 and
                            	// PINNED_HOST1/PINNED_KEY1. NUM_PINNED_KEYS -1 marks pinning as
                            	// off, distinct from 0, which means pinning is on with no keys
                            	// stored.
                            	Map<String, byte[]> pinnedKeys = FirstSeenCertificatePinningManager.getInstance().getPinnedKeys();
                            	agBundle.putInt("NUM_PINNED_KEYS", pinnedKeys.keySet().size());
                            	int i = 0;
                            	for(String host : pinnedKeys.keySet()){
                            		agBundle.putString("PINNED_HOST" + Integer.toString(i), host);
                            		agBundle.putByteArray("PINNED_KEY" + Integer.toString(i), pinnedKeys.get(host));
                            		i++;
                            	}
                            } else {
                            	agBundle.putInt("NUM_PINNED_KEYS", -1);
                            }
                            
                            Parcel p = Parcel.obtain();
                            p.writeBundle(agBundle);
                            String agBundleEncoded = Base64.encodeToString(p.marshall(), Base64.NO_WRAP);
                            p.recycle();
                            resultCursor.addRow(new Object[]{agBundleEncoded});
                        }
                    }
                }
            } else {
                m_logger.e("Got invalid profile Id");
            }
        } else {
            m_logger.e("Got invalid package name");
        }
        return resultCursor;
    }
    /**
     * Adds one row per pinned host with its key bytes. Any exception is logged, and the rows added
     * before it are still returned.
     */
    private Cursor handleGetPinnedKeys(){
    	MatrixCursor resultCursor = new MatrixCursor( new String[]{COLUMN_HOST,COLUMN_KEY});
    	try{
	    	Map<String, byte[]> pinnedKeyMap = FirstSeenCertificatePinningManager.getInstance().getPinnedKeys();
	    	
	    	for (String host : pinnedKeyMap.keySet()){
	
	      	    resultCursor.addRow(new Object[]{host,pinnedKeyMap.get(host)});
	    	}
    	}catch(Exception e){
    		m_logger.e("Error at handleGetPinnedKeys", e);
    	}    	
    	
    	return resultCursor;
    }
    
    /**
     * Adds one row holding the string true or false from the discovery pinning setting. An
     * exception leaves the cursor empty.
     */
    private Cursor handleIsPinningRequired(){
    	MatrixCursor resultCursor = new MatrixCursor( new String[]{COLUMN_PINNING_REQUIRED});
    	try{

	      	resultCursor.addRow(new Object[]{DiscoveryManager.getCertificatePinned(Monitor.getAppContext())?URI_VALUE_TRUE:"false"});
    	}catch(Exception e){
    		m_logger.e("Error at handleIsPinningRequired", e);
    	}    	
    	
    	return resultCursor;
    }
    
    /**
     * Encodes the user-entropy vault state as an int: 2 when user entropy is disabled, 3 when it
     * is enabled and the entropy vault is open, 4 when it is enabled but the vault is closed. Any
     * exception is swallowed and the row carries 0, so 0 means the state could not be read.
     */
    private Cursor handleUEVaultStatus() {
    	
    	MatrixCursor newCursor = new MatrixCursor(new String[] { COLUMN_VAULT_STATUS });
    	int ret = 0;
    	try{
    		// first check if ue vault is enabled, if not return 2
    		if(!GenericSecretVault.getUserEntropyEnabled(getContext())){
    			ret=2;
    		} else if(EntropySecretVault.isOpen()){
    			ret=3;
    		} else {
    			ret=4;
    		}
    	} catch (Exception e){}
    	newCursor.addRow(new Object[] { ret });
    	return newCursor;
    }
}

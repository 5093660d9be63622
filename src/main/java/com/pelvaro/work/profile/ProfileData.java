/*
 * Keeps the live session state of one saved account, loaded from its database row: the account and
 * service records, the current gateway, the storefront tokens, one shared HTTP client and key
 * manager, and service clients built on first use. Every service client gets an auth handler that
 * calls back into this object, so a challenge seen by any client goes through
 * handleStoreFrontChallenge or authenticateWithAG and updates the shared tokens here. LogOff and
 * gateway switches take the old tokens out of this state and close them on a logout thread.
 * Offline PIN and cached password checks, failed-attempt counting and the background inactivity
 * timer also live here and are saved through the account record.
 */
package com.pelvaro.work.profile;

import static com.pelvaro.work.enums.AsyncTaskStatus.StatusADPasswordOfflineValidationInvalid;
import static com.pelvaro.work.enums.AsyncTaskStatus.StatusAGAuthenticationFailed;
import static com.pelvaro.work.enums.AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound;
import static com.pelvaro.work.enums.AsyncTaskStatus.StatusOfflinePasswordExpired;
import static com.pelvaro.work.enums.AsyncTaskStatus.StatusOfflinePasswordInvalid;
import static com.pelvaro.work.enums.AsyncTaskStatus.StatusOfflinePasswordMaxRetriesReached;
import static com.pelvaro.work.enums.AsyncTaskStatus.StatusOfflinePasswordUpdateFailed;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelvaro.work.MAM.MAMProvider;
import com.pelvaro.work.MAM.ManagedAppHelperService;
import com.pelvaro.work.accessgateway.AGHttpClient;
import com.pelvaro.work.accessgateway.agticketingservice.AGTicketingServiceClient;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.activities.MAMService;
import com.pelvaro.work.activities.SignInActivity.UserInputData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.work.authmanager.storefront.StorefrontAuthenticationClient;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.work.certificatehandling.UserAcceptedCertsCache;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerData;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerFactory;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.AccountServices;
import com.pelvaro.work.database.Dao.DeviceManagementTable;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.GatewayHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.AGDeviceCheckClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DSDeviceCheckClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.work.deliveryservices.devicemanagement.IDeviceCheckClient;
import com.pelvaro.work.deliveryservices.discoveryservice.DiscoveryServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.AuthEndpointParser;
import com.pelvaro.work.deliveryservices.endpointservice.parser.EndpointParser;
import com.pelvaro.work.deliveryservices.keymanagementservice.KeyManagementServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceClient;
import com.pelvaro.work.deliveryservices.policyservice.PolicyServiceClient;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.ShareFileTokenServiceClient;
import com.pelvaro.work.deliveryservices.staticketservice.STATicketServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.SSOPreLaunchClient;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.deliveryservices.webstore.WebStoreClient;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.PasswordRuleResultReason;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.pelvaro.work.util.httputilities.HttpClientSocketFactory;
import com.pelvaro.work.util.httputilities.HttpConstants;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.monitor.Monitor;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * Holds the state of one profile/account added in the app, identified by its
 * row ID in the database.
 * 
 */
public class ProfileData {

	private static final Logger m_Logger = Logger.getLogger(ProfileData.class);

	// application-wide profile ID used in database for quick access
	private int m_profileRowId = INVALID_ROW_ID;

	// Storefront service clients
	private AccountServicesClient m_AccountServicesClient;
	/**
	 * Each client below is built by its getter on first use and then cached; clearClients either
	 * resets them or only drops their tokens, and LogOff never sets these fields back to null.
	 */
	private ShareFileTokenServiceClient m_SFTokenServiceClient;
	private StoreServiceClient m_StoreServiceClient;
	private PolicyServiceClient m_policyServiceClient;
	private STATicketServiceClient m_STATicketServiceClient;
	private DiscoveryServiceClient m_DiscoverServicesClient;
	private SSOPreLaunchClient m_SSOPreLaunchServicesClient;
	private WebStoreClient m_WebStoreClient;

	/**
	 * These three are reset or stripped of tokens by clearClients together with the storefront
	 * clients above.
	 */
	private DeviceManagementServiceClient m_deviceManagementServiceClient;
	private ClientCertServiceClient m_clientCertificateServiceClient;
	private KeyManagementServiceClient m_keyManagementServiceClient;

	/**
	 * Shared by every service client through the auth handler. It is null until getHttpClient
	 * builds it or initialize or setHttpClient supplies it, and LogOff sets it back to null so the
	 * next request builds a new one.
	 */
	private HttpClient m_httpClient;
	/**
	 * Reuse strategy of the current client, captured when a client is built or passed to
	 * initialize, so that useDefaultConnectionStrategy can put it back after
	 * setConnectionReuseStrategy has overridden it.
	 */
	private ConnectionReuseStrategy m_defaultConnectionStrategy;

	/**
	 * Database row of the account; it is null when the row was not found or after delete(), and
	 * many methods here read it without a null check.
	 */
	public Account m_account;

	/**
	 * Gateway in use now. It is only ever taken from m_configuredGateways, so whenever it is
	 * non-null the gateway list is non-null too; it stays null for profiles without a default
	 * gateway, which turns every gateway branch below into a no-op.
	 */
	public AccessGatewayInformation m_agInfo;

	/**
	 * initialize rejects a null value, so this is never null and isLoggedIn and LogOff can use it
	 * directly.
	 */
	public StorefrontInformation m_dsInfo = new StorefrontInformation();

	/**
	 * Service addresses of the account; each cached client copies its address from here when it is
	 * built, so a later change to these fields does not reach a client that already exists.
	 */
	private AccountServices m_accountServices;

	// Key Manager - This is basically a context for X509KeyManager
	private X509CtxKeyManager m_keyManager = null;

	// Refresh Resource list Thread
	private ResourceRefreshThread m_resourceRefreshThread = null;

	/**
	 * Device management record; its m_id equals INVALID_DEVICE_MANAGEMENT_ID when no registration
	 * is stored, and its device id is read again each time a DSHttpClient is built.
	 */
	private DeviceManagementTable m_deviceManagementInfo;

	/**
	 * Holds the last inside or outside result for this profile; it is only consulted when m_agInfo
	 * is non-null.
	 */
	private NetworkLocationManager m_networkLocationManager = null;

	public static final int INVALID_ROW_ID = -1;
	private static final int PROFILE_IS_FOREGROUND = -1;
	/**
	 * Three states: 0 after LogOff or before initialize, which counts as an expired timer;
	 * PROFILE_IS_FOREGROUND while the profile is visible; otherwise the
	 * SystemClock.elapsedRealtime value taken when the profile went to the background.
	 */
	private long m_lastBackgroundTime = 0;

	public static final int INVALID_DEVICE_MANAGEMENT_ID = -1;
	/**
	 * Gateway id meaning the account has no default gateway; such profiles get no gateway list and
	 * no m_agInfo.
	 */
	public static final int DEFAULT_GATEWAY_ID = -1;

	private ProfileGateways m_configuredGateways = null;
	/**
	 * Reference taken in the constructor through acquireReference and used for the MAM bookkeeping
	 * after a logon and for gateway lookups by host.
	 */
	private AndroidDatabaseHelper m_dbhelper;
	/**
	 * Set by callers once offline credentials were accepted; LogOff clears it again.
	 */
	private boolean m_isOfflineAuthValid;

	private OfflinePasswordRules m_passwordRules = null;
	/**
	 * Client certificate cache for the storefront services; LogOff empties it.
	 */
	private ClientCertCacheMgr m_DSClientCertCache = new ClientCertCacheMgr();

	/**
	 * Loads every record keyed by the row id. If the account row is missing, the stored id becomes
	 * INVALID_ROW_ID, yet the service, device management and network location records are still
	 * looked up with the id passed in, while the password rules use the corrected id.
	 */
	public ProfileData(int profileRowId, AndroidDatabaseHelper helper) {
		m_profileRowId = profileRowId;
		m_account = AccountHelper.getAccount(helper, m_profileRowId);
		if (m_account == null) {
			m_profileRowId = INVALID_ROW_ID;
		}

		m_accountServices = AccountServicesHelper.getAccountServices(helper, profileRowId);
		m_deviceManagementInfo = DeviceManagementTable.getDeviceManagementInfo(helper, profileRowId);

		// Gateways are only loaded when the account names a default gateway, so a new profile
		// always starts on that default.
		if (m_account != null && m_account.m_defaultGateway.m_id != DEFAULT_GATEWAY_ID) {
			m_configuredGateways = new ProfileGateways(profileRowId, helper, m_account.m_defaultGateway);
			m_agInfo = m_configuredGateways.getDefaultGateway();
		}
		
		m_dbhelper = helper.acquireReference();
		m_passwordRules = new OfflinePasswordRules(m_profileRowId, helper);
		m_networkLocationManager = new NetworkLocationManager(helper, profileRowId);
		m_isOfflineAuthValid = false;
	}

	// Sets up the profile's storefront info, http client, key manager and AG session,
	// then refreshes the app list in the background.
	protected synchronized void initialize(DSClientExecutionContext dsClientExecutionContext, Context context, StorefrontInformation sfInfo,
			HttpClient httpClient, String password, AgAuthResult agAuthResult, X509CtxKeyManager keyManager, AccountServicesClient accountServiceClient)
			throws DeliveryServicesException {

		if (sfInfo == null) {
			throw new IllegalArgumentException("sfInfo");
		}

		m_dsInfo = sfInfo;

		m_httpClient = httpClient;
		m_keyManager = keyManager;

		// Remembers the supplied client's own strategy so it can be restored later.
		m_defaultConnectionStrategy = HttpClientHelper.getConnectionReuseStrategy(m_httpClient);

		// The cached account services client, built here if needed, copies state from the one used
		// during sign-in instead of being replaced, so service code holding the cached instance
		// sees the update.
		setAccountServicesClient(dsClientExecutionContext, accountServiceClient);

		// If the gateway's URL rewriter names another host and that host is one of this profile's
		// gateways, switch to it before the auth result is stored, so the result lands on the
		// gateway that issued it. Example: current gateway gw1:443, rewriter reports gw2:443 which
		// is configured, so m_agInfo becomes gw2's entry; an unconfigured host is ignored.
		if (m_agInfo != null && agAuthResult != null && agAuthResult.getUrlRewriter() != null) {
			String gatewayToSwitchTo = agAuthResult.getUrlRewriter().getGatewayHost();
			if (gatewayToSwitchTo != null && !UriUtils.isHostNameAndPortSame(m_agInfo.getAccessGatewayAddress(), gatewayToSwitchTo)
					&& m_configuredGateways.isGatewayConfigured(gatewayToSwitchTo)) {
				m_agInfo = m_configuredGateways.getConfiguredGateway(gatewayToSwitchTo);
			}
		}

		setAGAuthResult(dsClientExecutionContext, agAuthResult);

		// Starts the app list refresh on a background thread and returns at once; password must be
		// non-null because its characters are copied here.
		checkTokenAndDoRefreshAppList(dsClientExecutionContext, context, new UserInputData(password.toCharArray()));

		// Marks the profile as visible so the offline timer cannot expire until it is sent to the
		// background.
		m_lastBackgroundTime = PROFILE_IS_FOREGROUND;
	}

	private synchronized void setAGAuthResult(DSClientExecutionContext context, AgAuthResult agAuthResult) {

		// Replaces the gateway session. When an earlier session existed, its cookies are cleared
		// and it is closed on a separate thread that gets no storefront token, so only the gateway
		// session is logged out.
		String storeAddress = null;

		if (m_agInfo != null && agAuthResult != null) {
			// Must run before the new result is set, because it clears and returns the result held
			// by the current gateway.
			AgAuthResult oldAgAuthResult = clearAGSessionState(context.getApplicationContext());
			m_agInfo.setAgAuthResult(agAuthResult);

			String agAddress = m_agInfo.getAccessGatewayAddress();
			if (m_account != null) {
				storeAddress = m_account.m_hostName;
			}

			if (oldAgAuthResult != null) {
				HttpClientHelper.clearCookieStore(getHttpClient(context));

				X509CtxKeyManager keyManager = getKeyManager(context);

				// there was already an AG session in place - need to close it
				ProfileLogOutThread thread = new ProfileLogOutThread(storeAddress, null, agAddress, oldAgAuthResult, keyManager.duplicate(context
						.getApplicationContext()));
				// The logout thread got a duplicate of the key manager, made before the shared one
				// loses its selected alias here.
				keyManager.setSelectedAlias(null);
				thread.start();
			}
		}
	}

	// Invoked on re-enrollment; drops the stored device management record.
	public synchronized void onReEnroll(DSClientExecutionContext threadExecutionContext, Context applicationContext, String password)
			throws DeliveryServicesException {

		m_Logger.d("onReEnroll called for Profile ID" + getProfileRowId());

		// Only a stored registration is deleted; the record is then reloaded from the database so
		// later reads of m_id and the device id reflect the deletion. The password argument is not
		// used.
		if (m_deviceManagementInfo.m_id != INVALID_DEVICE_MANAGEMENT_ID) {
			m_deviceManagementInfo.delete();

			// refresh this
			AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(applicationContext);
			m_deviceManagementInfo = DeviceManagementTable.getDeviceManagementInfo(helper, getProfileRowId());
		}
	}

	public void onReEnrollComplete(DSClientExecutionContext threadExecutionContext, Context applicationContext) throws DeliveryServicesException {

		m_Logger.d("onReEnrollComplete called for Profile ID" + getProfileRowId());
		// Passes no user input, so the refresh works only with the tokens and credentials the
		// profile already holds.
		checkTokenAndDoRefreshAppList(threadExecutionContext, applicationContext, null);
	}

	public StorefrontInformation getStoreFront() {
		return m_dsInfo;
	}

	public int getProfileRowId() {
		return m_profileRowId;
	}

	public void delete() {
		// Deletes the account row; afterwards m_account is null, so isLoggedIn returns false and
		// the methods that dereference m_account directly can no longer be called.
		m_account.delete();
		m_account = null;
	}

	public boolean isLoggedIn() {
		// Storefront profiles need only a primary token. Gateway profiles also need an
		// authenticated gateway session unless the last known location is Inside. Example: AGDS
		// profile with a token, location Outside, gateway not authenticated gives false; the same
		// profile at Inside gives true. Any other profile type is never logged in.
		boolean result = false;
		if (m_account != null) {
			switch (m_account.m_profileType) {
			case Constants.PROFILE_TYPE_STOREFRONT:
				result = m_dsInfo != null && m_dsInfo.primaryToken.getToken() != null;
				break;
			case Constants.PROFILE_TYPE_AGDS:
				if (m_dsInfo != null) {
					result = m_dsInfo.primaryToken.getToken() != null;
				}

				if (result && m_agInfo != null && m_networkLocationManager.getNetworkLocationWithoutInterfaceCheck() != NetworkLocation.Inside) {
					result = m_agInfo.isAuthenticated();
				}

				break;
			}
		}
		return result;
	}

	public String getProfileStoreName() {
		return m_account.m_profileName;
	}

	public String getProfileUserName() {
		return m_account.getUserName();
	}

	public synchronized String getUserEmail() {
		return m_account.m_userEmail;
	}

	public synchronized void setUserEmail(String email) {
		m_account.m_userEmail = email;
		m_account.update();
	}

	public String getProfileServerAddress() {

		// Returns only the host part of the stored store URL, without scheme, port or path; a
		// malformed URL gives null.
		String host = null;
		try {
			URL serverAddress = new URL(m_account.m_hostName);
			host = serverAddress.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return host;
	}

	private synchronized void clearClients(boolean bReset) {
		// true does a full reset of each cached client and is used when tokens, challenges and
		// protocol choices are all dropped; false only drops each client's token and is used by
		// LogOff. Clients never built are null and skipped.
		if (bReset) {
			reset(m_policyServiceClient);
			reset(m_StoreServiceClient);
			reset(m_WebStoreClient);
			reset(m_SFTokenServiceClient);
			reset(m_STATicketServiceClient);
			reset(m_AccountServicesClient);
			reset(m_DiscoverServicesClient);
			reset(m_SSOPreLaunchServicesClient);
			reset(m_keyManagementServiceClient);
			reset(m_deviceManagementServiceClient);
			reset(m_clientCertificateServiceClient);
		} else {
			clearToken(m_policyServiceClient);
			clearToken(m_StoreServiceClient);
			clearToken(m_WebStoreClient);
			clearToken(m_SFTokenServiceClient);
			clearToken(m_STATicketServiceClient);
			clearToken(m_AccountServicesClient);
			clearToken(m_DiscoverServicesClient);
			clearToken(m_SSOPreLaunchServicesClient);
			clearToken(m_keyManagementServiceClient);
			clearToken(m_deviceManagementServiceClient);
			clearToken(m_clientCertificateServiceClient);
		}
	}

	public synchronized void LogOff(DSClientExecutionContext context) {

		// Order matters: the tokens and gateway auth result are taken out of the shared state
		// first, so the logout thread gets the old values while this profile already looks logged
		// off; the key manager is duplicated for the thread before its alias is cleared; the HTTP
		// client is dropped only after its cookies are cleared.
		String storeAddress = null;

		m_Logger.d("LogOff called for profile :" + getProfileRowId());

		clearClients(false);
		m_isOfflineAuthValid = false;

		// clearToken hands back the token it removed, which the logout thread uses to end the
		// storefront session.
		RequestTokenResponse primaryToken = m_dsInfo.clearToken();

		AgAuthResult agAuthResult = clearAGSessionState(context.getApplicationContext());

		String agAddress = null;
		if (m_agInfo != null) {
			agAddress = m_agInfo.getAccessGatewayAddress();
		}

		if (m_account != null) {
			storeAddress = m_account.m_hostName;
		}

		// Forgets the location so the next check decides inside or outside anew; without a gateway
		// this does nothing.
		setNetworkLocationWithoutInterfaceChange(NetworkLocation.Unknown);
		HttpClientHelper.clearCookieStore(getHttpClient(context));

		// push the close AG session logic onto a secondary thread
		ProfileLogOutThread thread = new ProfileLogOutThread(storeAddress, primaryToken, agAddress, agAuthResult, getKeyManager(context).duplicate(
				context.getApplicationContext()));

		// The next getHttpClient call builds a new client with the default timeouts.
		m_httpClient = null;
		AcceptUserSelectedCertsTrustManager.reset();
		getKeyManager(context).setSelectedAlias(null);

		thread.start();

		// signal the StaleResource refresh thread to stop. Do not wait
		if (m_resourceRefreshThread != null) {
			m_resourceRefreshThread.cancelRun();
			m_resourceRefreshThread = null;
		}
		m_DSClientCertCache.clearCert();

		// A profile that was switched to another gateway goes back to its default gateway on
		// log-off.
		if (m_agInfo != null) {
			if (!m_agInfo.isDefaultGateway()) {
				m_agInfo = m_configuredGateways.getDefaultGateway();
			}
		}

		// 0 makes hasOfflineTimerExpired report expiry until setProfileVisible or initialize runs.
		m_lastBackgroundTime = 0;
		MAMService.update(ConnectionState.STATE_DISCONNECTED);
		m_Logger.d("LogOff completed for profile :" + getProfileRowId());
	}

	private static void clearToken(DeliveryServiceClient client) {
		if (client != null) {
			client.clearToken();
		}
	}

	private static void reset(DeliveryServiceClient client) {
		if (client != null) {
			client.reset();
		}
	}

	public synchronized AgAuthResult clearAGSessionState(Context context) {
		// Returns the auth result that was active, or null without a gateway, so the caller can
		// close that session. A null context skips telling managed apps through the helper
		// service.
		AgAuthResult agresult = null;
		if (m_agInfo != null) {
			agresult = m_agInfo.getAGAuthInfo().clearAGAuthState();
			if (context != null) {
				ManagedAppHelperService.sendServiceCommand(context, m_profileRowId, "AGCookieExpired", "eventAG");
			}
		}
		return agresult;
	}

	public boolean isProfileMarkedForDeviceManagement() {
		// Any non-null address counts, even an empty one, unlike isEndPointConfigInitialized which
		// requires non-empty addresses.
		return m_accountServices.m_mamDeviceManagementEndpointAddress != null;
	}

	public int getDeviceManagementId() {
		return m_deviceManagementInfo.m_id;
	}

	public synchronized DSHttpClient getDSHttpClient(DSClientExecutionContext context) {
		// A new wrapper each call around the shared HttpClient, carrying the current gateway auth
		// info and the device id read from the device management record at this moment.
		return new DSHttpClient(getAGAuthenticationInfo(), getHttpClient(context), m_deviceManagementInfo.getDeviceId());
	}

	public AGAuthenticationInfo getAGAuthenticationInfo() {
		// Without a gateway a fresh empty instance is returned on each call, so nothing set on it
		// is kept.
		AGAuthenticationInfo agAuthInfo = null;
		if (m_agInfo != null) {
			agAuthInfo = m_agInfo.getAGAuthInfo();
		} else {
			agAuthInfo = new AGAuthenticationInfo();
		}
		return agAuthInfo;
	}

	public synchronized AGHttpClient getAGHttpClient(DSClientExecutionContext context) {
		return new AGHttpClient(getHttpClient(context), getAGAuthenticationInfo().getAGHeaders());
	}

	private synchronized HttpClient getHttpClient(DSClientExecutionContext context) {

		// Built on first use with the profile's key manager through the helper that accepts
		// user-selected certificates. If that helper fails with a key store or algorithm error, a
		// plain client with the default SSL socket factory and the same timeouts is used instead.
		if (m_httpClient == null) {
			try {
				// give the client 60 seconds to download responses
				m_httpClient = HttpClientHelper.createHttpClientWhichAcceptsUserSelectedCerts(getKeyManager(context), HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT, HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT, null);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				m_httpClient = createDefaultHttpClient(HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT, HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT);
			} catch (KeyStoreException e) {
				e.printStackTrace();
				m_httpClient = createDefaultHttpClient(HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT, HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT);
			}
			// Recorded for either kind of client so useDefaultConnectionStrategy can restore it.
			m_defaultConnectionStrategy = HttpClientHelper.getConnectionReuseStrategy(m_httpClient);
		}
		return m_httpClient;
	}

	/**
	 * Registers http and https on their standard ports behind a thread-safe connection manager,
	 * since the one client is shared by every service client and the background threads this class
	 * starts.
	 */
	private static HttpClient createDefaultHttpClient(int connectionTimeout, int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HttpConstants.HTTP_PORT));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HttpConstants.HTTPS_PORT));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/**
	 * Builds the client first if needed, so the override applies to the client that later requests
	 * use.
	 */
	public synchronized void setConnectionReuseStrategy(DSClientExecutionContext context, ConnectionReuseStrategy strategy) {
		HttpClientHelper.setConnectionReuseStrategy(getHttpClient(context), strategy);
	}

	public synchronized void useDefaultConnectionStrategy(DSClientExecutionContext context) {
		// Does nothing until a client exists; unlike the setter above it never builds one.
		if (m_defaultConnectionStrategy != null && m_httpClient != null) {
			HttpClientHelper.setConnectionReuseStrategy(getHttpClient(context), m_defaultConnectionStrategy);
		}
	}

	public AccountServices getAccountServices() {
		return m_accountServices;
	}

	public DeviceManagementTable getDeviceManagementInfo() {
		return m_deviceManagementInfo;
	}

	/************* Storefront Delivery service clients **********************/
	public synchronized PolicyServiceClient getPolicyServiceClient(DSClientExecutionContext context) {
		// The cached getters below all follow one pattern: the first call builds the client with
		// its address and a new auth handler, later calls return the same instance.
		if (m_policyServiceClient == null) {
			m_policyServiceClient = new PolicyServiceClient(getAccountServices().m_policyServiceAddress, getSFAuthHandler());
		}
		return m_policyServiceClient;
	}

	public synchronized StoreServiceClient getStoreServiceClient(DSClientExecutionContext context) {
		if (m_StoreServiceClient == null) {
			m_StoreServiceClient = new StoreServiceClient(getAccountServices().m_resourceAddress, getSFAuthHandler());
		}
		return m_StoreServiceClient;
	}

	public synchronized WebStoreClient getWebStoreClient(DSClientExecutionContext context) {
		if (m_WebStoreClient == null) {
			// The web store, account services, discovery and pre-launch clients use the account's
			// host URL rather than an address from the service records.
			m_WebStoreClient = new WebStoreClient(m_account.m_hostName, getSFAuthHandler());
		}
		return m_WebStoreClient;
	}

	public synchronized ShareFileTokenServiceClient getSFTokenServiceClient(DSClientExecutionContext context) {
		if (m_SFTokenServiceClient == null) {
			m_SFTokenServiceClient = new ShareFileTokenServiceClient(m_accountServices.m_sharefileTokenServiceAddress, getSFAuthHandler());
		}
		return m_SFTokenServiceClient;
	}

	public synchronized STATicketServiceClient getSTATicketServiceClient(DSClientExecutionContext context) {
		if (m_STATicketServiceClient == null) {
			m_STATicketServiceClient = new STATicketServiceClient(m_accountServices.m_STATicketServiceAddress, getSFAuthHandler());
		}
		return m_STATicketServiceClient;
	}

	public synchronized boolean isSTAConfigured() {
		return !TextUtils.isEmpty(m_accountServices.m_STATicketServiceAddress);
	}
	
	public synchronized ClientCertServiceClient getClientCertificateServiceClient(DSClientExecutionContext context) {
		if (m_clientCertificateServiceClient == null) {
			m_clientCertificateServiceClient = new ClientCertServiceClient(m_accountServices.m_clientCertificateServiceAddress, getSFAuthHandler());
		}
		return m_clientCertificateServiceClient;
	}

	public synchronized AccountServicesClient getAccountServicesClient(DSClientExecutionContext context) {
		if (m_AccountServicesClient == null) {
			m_AccountServicesClient = new AccountServicesClient(m_account.m_hostName, getSFAuthHandler());
		}
		return m_AccountServicesClient;
	}

	protected synchronized void setAccountServicesClient(DSClientExecutionContext context, AccountServicesClient client) {
		// The cached client is built here if needed and then copies state from the given client,
		// so existing holders of the cached instance keep a working reference.
		AccountServicesClient currentClient = getAccountServicesClient(context);
		currentClient.copyFrom(client);
	}
	
	public synchronized DiscoveryServiceClient getDiscoveryServicesClient(DSClientExecutionContext context) {
		if (m_DiscoverServicesClient == null) {
			m_DiscoverServicesClient = new DiscoveryServiceClient(m_account.m_hostName, getSFAuthHandler());
		}
		return m_DiscoverServicesClient;
	}

	public synchronized SSOPreLaunchClient getSSOPreLaunchServicesClient(DSClientExecutionContext context) {
		if (m_SSOPreLaunchServicesClient == null) {
			m_SSOPreLaunchServicesClient = new SSOPreLaunchClient(m_account.m_hostName, getSFAuthHandler());
		}
		return m_SSOPreLaunchServicesClient;
	}

	public synchronized DeviceManagementServiceClient getDeviceManagementClient(DSClientExecutionContext context) {
		if (m_deviceManagementServiceClient == null) {
			m_deviceManagementServiceClient = new DeviceManagementServiceClient(m_accountServices.m_mamDeviceManagementEndpointAddress, getSFAuthHandler());
		}
		return m_deviceManagementServiceClient;
	}

	// Endpoint service clients
	public synchronized EndpointServiceClient getEndPointServiceClient(DSClientExecutionContext context, String address) {
		// Endpoint clients are not cached: each call builds one for the given address, this one
		// with the plain endpoint parser and the next with the auth endpoint parser.
		return new EndpointServiceClient(address, getSFAuthHandler(), new EndpointParser());
	}

	public synchronized EndpointServiceClient getAuthEndPointServiceClient(DSClientExecutionContext context, String address) {
		return new EndpointServiceClient(address, getSFAuthHandler(), new AuthEndpointParser());
	}

	public synchronized AGTicketingServiceClient getAGTicketingServiceClient(DSClientExecutionContext context) {
		// Not cached, and it needs a gateway, since the address comes from m_agInfo.
		return new AGTicketingServiceClient(m_agInfo.getAccessGatewayAddress(), getSFAuthHandler());
	}

	public synchronized IDeviceCheckClient getDeviceCheckClient(DSClientExecutionContext context) throws DeliveryServicesException {

		Context applicationContext = context.getApplicationContext();
		IDeviceCheckClient deviceCheckClient;

		// Outside the network with a gateway address, the check goes through the gateway with the
		// shared HTTP client and the device id; otherwise it uses the storefront device management
		// endpoint if one is set. With neither, or with a gateway address that is not a valid URL,
		// StatusErrorDeviceCheckAddressNotFound is thrown. Without a gateway the location is
		// Inside, so only the endpoint route applies.
		if (getNetworkLocation(applicationContext) != NetworkLocation.Inside && m_agInfo != null
				&& !TextUtils.isEmpty(m_agInfo.getAccessGatewayAddress())) {
			try {
				deviceCheckClient = new AGDeviceCheckClient(new URL(m_agInfo.getAccessGatewayAddress()), getHttpClient(context), m_deviceManagementInfo.getDeviceId(),
						getSFAuthHandler());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw new DeliveryServicesException(StatusErrorDeviceCheckAddressNotFound);
			}
		} else if (!TextUtils.isEmpty(m_accountServices.m_mamDeviceManagementEndpointAddress)) {
			deviceCheckClient = new DSDeviceCheckClient(getDeviceManagementClient(context));
		} else {
			throw new DeliveryServicesException(StatusErrorDeviceCheckAddressNotFound);
		}
		return deviceCheckClient;
	}

	public synchronized MDMServiceClient getMDMServiceClient(DSClientExecutionContext context) {
		// Built fresh on each call; the profile's primary storefront token is handed to it as its
		// secondary token.
		MDMServiceClient result = new MDMServiceClient(m_accountServices.m_mdmDeviceManagementServiceAddress, getSFAuthHandler());

		result.setSecondaryToken(m_dsInfo.primaryToken);
		return result;
	}

	private ISFAuthHandler getSFAuthHandler() {
		// Each client gets its own handler instance, but every method delegates to this profile,
		// so an auth challenge seen by any client updates the shared tokens, gateway state and
		// HTTP client here.
		return new ISFAuthHandler() {

			public RequestTokenResponse handleStoreFrontChallenge(DSClientExecutionContext context, CitrixAuthChallenge authChallenge,
					UserInputData userInputData) throws DeliveryServicesException {
				return ProfileData.this.handleStoreFrontChallenge(context, authChallenge, userInputData);
			}

			public void reAuthenticateWithAG(DSClientExecutionContext context) throws DeliveryServicesException {
				
				// The stale gateway session is dropped first, so even when re-authentication is
				// refused the profile no longer holds it.
				clearAGSessionState(context.getApplicationContext());
				
				// Only contexts that handle auth failures try again, and they do so as a
				// reauthentication, which authenticateWithAG refuses for gateway modes that need
				// no user input.
				if (context.shouldHandleAuthFailure()) {
					authenticateWithAG(context, true, null);
				} else {
					throw new DeliveryServicesException(StatusAGAuthenticationFailed);
				}
			}

			public boolean doNetworkRecaliberation(DSClientExecutionContext context) throws DeliveryServicesException {
				return ProfileData.this.doNetworkRecaliberation(context);
			}

			public DSHttpClient getDSHttpClient(DSClientExecutionContext context) {
				return ProfileData.this.getDSHttpClient(context);
			}

			public HttpClient getHttpClient(DSClientExecutionContext context) {
				return ProfileData.this.getHttpClient(context);
			}

			public void refetchCertificate(DSClientExecutionContext context) throws DeliveryServicesException {
				// Checks for cancellation before fetching a fresh certificate; managed apps are
				// then told through the helper service that the gateway certificate was revoked.
				context.throwIfCancelled();
				getKeyManager(context).refetchCertificate();
				ManagedAppHelperService.sendServiceCommand(context.getApplicationContext(), m_profileRowId, "AGCertRevoked", "eventAG");
			}

			public AGHttpClient getAGHttpClient(DSClientExecutionContext context) {
				return ProfileData.this.getAGHttpClient(context);
			}

			public void clearTokensChallengesAndProtocolList(DSClientExecutionContext context) {
				// Drops the token and protocol choices and fully resets every cached client;
				// unlike LogOff this keeps the gateway session and the HTTP client.
				StorefrontInformation dsInfo = m_dsInfo;
				dsInfo.clearToken();
				dsInfo.protocolEnumerator.clearProtocolChoices();
				clearClients(true);
			}
		};
	}

	public boolean doNetworkRecaliberation(DSClientExecutionContext context) throws DeliveryServicesException {

		m_Logger.d("doNetworkRecaliberation called");

		// Returns true only when the stored location actually changed. Without a gateway nothing
		// is changed and the result is false, after one last cancellation check at the end.
		boolean result = false;

		if (m_agInfo != null) {

			NetworkLocation oldNetworkLocation = m_networkLocationManager.getNetworkLocationWithoutInterfaceCheck();

			// With the beacon check turned off the profile is always treated as Outside. Example:
			// stored Inside is set to Outside, listeners are told, and the result is true; stored
			// Outside gives false.
			if (!m_account.isBeaconCheckEnabled()) {
				context.throwIfCancelled();

				m_networkLocationManager.setNetworkLocation(NetworkLocation.Outside, context.getApplicationContext());

				m_Logger.d("not performing a beacon test because beacon check flag is disabled updateNetworkLocation - New location = "
						+ NetworkLocation.Outside + " for ProfileData = " + this.toString());

				onNetworkLocationUpdated(oldNetworkLocation, NetworkLocation.Outside);
				result = oldNetworkLocation != NetworkLocation.Outside;
			} else {

				// While the VPN is up no beacon test runs and the location is forced to Outside
				// without changing interface state; if it was already Outside nothing happens and
				// the result stays false.
				if (VpnServiceMessenger.instance().isConnected()) {

					m_Logger.d("not performing a beacon test because VPN is connected location = " + NetworkLocation.Outside + " for ProfileData = "
							+ this.toString());

					if (oldNetworkLocation != NetworkLocation.Outside) {

						m_networkLocationManager.setNetworkLocationWithoutInterfaceChange(NetworkLocation.Outside);
						onNetworkLocationUpdated(oldNetworkLocation, NetworkLocation.Outside);
						result = true;
					}
				} else {
					context.throwIfCancelled();

					// Runs the beacon test and reads back its result. Example: Outside to Inside
					// returns true; Inside to Unknown still tells listeners of the change but
					// returns false.
					m_networkLocationManager.doNetworkLocationCheck(context);

					NetworkLocation newLocation = m_networkLocationManager.getNetworkLocationWithoutInterfaceCheck();

					m_Logger.d("Doing a beacon check updatingNetworkLocation - New location = " + newLocation + " for ProfileData = " + this.toString());
					onNetworkLocationUpdated(oldNetworkLocation, newLocation);
					result = oldNetworkLocation != newLocation && newLocation != NetworkLocation.Unknown;
				}

			}
		}
		context.throwIfCancelled();
		return result;
	}

	private synchronized void onNetworkLocationUpdated(NetworkLocation oldLocation, NetworkLocation newLocation) {
		// The gateway and storefront state are told only on an actual change; m_agInfo must be
		// non-null, which every caller checks first.
		if (oldLocation != newLocation) {
			m_agInfo.onNetworkLocationUpdated(oldLocation, newLocation);
			m_dsInfo.onNetworkLocationUpdated(oldLocation, newLocation);
		}
	}

	public boolean isVpnCapable() {
		return m_agInfo != null && m_agInfo.isVPNCapable();
	}

	public NetworkLocation getNetworkLocation(Context applicationContext) {
		// Profiles without a gateway always count as Inside and a connected VPN always counts as
		// Outside; otherwise the manager's location is used, which may check the network
		// interface.
		return m_agInfo != null ? VpnServiceMessenger.instance().isConnected() ? NetworkLocation.Outside : m_networkLocationManager
				.getNetworkLocation(applicationContext) : NetworkLocation.Inside;
	}

	public void setNetworkLocation(Context applicationContext, NetworkLocation location) {
		if (m_agInfo != null) {
			// Both location setters read the old location first so onNetworkLocationUpdated can
			// compare it with the new one.
			NetworkLocation oldNetworkLocation = m_networkLocationManager.getNetworkLocationWithoutInterfaceCheck();
			m_networkLocationManager.setNetworkLocation(location, applicationContext);
			onNetworkLocationUpdated(oldNetworkLocation, location);
		}
	}

	public void setNetworkLocationWithoutInterfaceChange(NetworkLocation newLocation) {
		if (m_agInfo != null) {
			NetworkLocation oldNetworkLocation = m_networkLocationManager.getNetworkLocationWithoutInterfaceCheck();
			m_networkLocationManager.setNetworkLocationWithoutInterfaceChange(newLocation);
			onNetworkLocationUpdated(oldNetworkLocation, newLocation);
		}
	}

	/***********************************************************************************************************
	 * Store front authentication - handles the auth challenge presented by the Store server.
	 * Calls the Storefront authentication client and updates the Storefront info
	 ***********************************************************************************************************/
	public RequestTokenResponse handleStoreFrontChallenge(DSClientExecutionContext context, CitrixAuthChallenge authChallenge, UserInputData userInputData)
			throws DeliveryServicesException {

		m_Logger.d("handleStoreFrontChallenge called with authChallenge : " + authChallenge.toString());

		StorefrontAuthResult authResult = null;

		Map<String, String> dataMap;

		// Credentials are gathered under the lock, which is then released for the network exchange
		// so other synchronized calls on this profile are not blocked during it. Without user
		// input the password is null, and a missing domain becomes an empty string.
		synchronized (this) {
			char[] passwordArray = null;
			if (userInputData != null) {
				passwordArray = userInputData.m_password;
			}

			String password = null;
			if (passwordArray != null) {
				password = new String(passwordArray);
			}

			String domain;
			if (m_account.m_domain == null) {
				domain = "";
			} else {
				domain = m_account.m_domain;
			}

			dataMap = StoreFrontUtilities.createDataMap(m_account.getUserName(), password, domain);
		}

		authResult = StorefrontAuthenticationClient.handleStorefrontChallenge(context, getDSHttpClient(context), m_dsInfo, authChallenge, dataMap, context
				.getCustomAuthArgs());

		// On failure, a new login challenge, if there is one, travels in a
		// DeliveryServicesAuthenticationException so the caller can answer it; otherwise only the
		// status is thrown.
		if (!authResult.isSuccess()) {
			
			if (authResult.m_loginChallenge != null) {
				throw new DeliveryServicesAuthenticationException(authResult.getStatus(), authResult.m_loginChallenge);
			}

			throw new DeliveryServicesException(authResult.getStatus());
		}

		synchronized (this) {
			// Both branches store the new primary token; only a first or changed token is recorded
			// as a user interaction.
			if (TextUtils.isEmpty(m_dsInfo.primaryToken.getToken()) || !m_dsInfo.primaryToken.getToken().equals(authResult.primaryToken.getToken())) {

				m_dsInfo.primaryToken = authResult.primaryToken;
				MAMProvider.updateLastUserInteraction(m_dbhelper, m_profileRowId);
				
			} else {
				m_dsInfo.primaryToken = authResult.primaryToken;
			}

			// Success also refreshes the valid clock, stores the current wall-clock time in
			// milliseconds under UpdatedTime and a zero logon reason, and resets the failed
			// offline attempt count, so a good online logon undoes earlier offline failures.
			MAMProvider.updateValidClock(m_dbhelper);
			
			// reset the time of the last successful logon and clear the logon reason
			byte[] currentTime = ByteBuffer.allocate(Long.SIZE).putLong(Calendar.getInstance().getTimeInMillis()).array();
			GenericSecretVault.setValue(Monitor.getAppContext(), "UpdatedTime", currentTime);

			byte[] noreason = ByteBuffer.allocate(Integer.SIZE).putInt(0).array();
			GenericSecretVault.setValue(Monitor.getAppContext(), "enterpriseLogonReason", noreason);

			// reset the failed offline attempts value to indicate success
			m_account.m_OfflinePasswordFailedAttempts = 0;
			m_account.update();

		}

		// The secondary token goes back to the calling service client; the primary one stays in
		// m_dsInfo.
		return authResult.secondaryToken;
	}

	private AccessGatewayInformation getAGInfo(DSClientExecutionContext context) throws DeliveryServicesException {
		// Picks the gateway named in the custom auth arguments, or the default gateway when there
		// are none.
		return getAGInfo(context.getCustomAuthArgs() != null ? context.getCustomAuthArgs().getAuthenticationAGFQDN() : null);
	}
	
	public Gateway getConfiguredGateway(String agFQDN){
		Gateway result = null;
		// Reads the gateway row straight from the database by host and port. Returns null when the
		// account has no default gateway, and the default row when no FQDN is given.
		if (m_account != null && m_account.m_defaultGateway != null && m_account.m_defaultGateway.m_id != DEFAULT_GATEWAY_ID) {
			if (!TextUtils.isEmpty(agFQDN)) {
				String hostNamewithPort = UriUtils.getHostNameWithPort(agFQDN);
				result = GatewayHelper.getGateway(m_dbhelper, hostNamewithPort);
			} else {
				result = m_account.m_defaultGateway;
			}
		}
		return result;
	}

	public AccessGatewayInformation getAGInfo(String agFQDN) throws DeliveryServicesException {
		AccessGatewayInformation agInfo = null;

		// Null when the profile has no gateways; a non-empty FQDN selects the matching configured
		// gateway, otherwise the default is returned.
		if (m_configuredGateways != null && m_agInfo != null) {
			if (!TextUtils.isEmpty(agFQDN)) {
				agInfo = m_configuredGateways.getConfiguredGateway(agFQDN);
			} else {
				agInfo = m_configuredGateways.getDefaultGateway();
			}
		}

		return agInfo;

	}

	/***********************************************************************************************************
	 * Authenticates with the Access Gateway, switching to the requested gateway first if needed.
	 ***********************************************************************************************************/

	public void authenticateWithAG(DSClientExecutionContext context, UserInputData userInputData) throws DeliveryServicesException {
		// A user-initiated logon, so the refusal for modes without user input does not apply.
		authenticateWithAG(context, false, userInputData);
	}

	private void authenticateWithAG(DSClientExecutionContext context, boolean isReauthenticating, UserInputData userInputData) throws DeliveryServicesException {

		m_Logger.d("authenticateWithAG called");

		char[] nullSecurityToken = null;

		if (m_agInfo != null) {

			// The requested gateway is resolved first; if its host or port differs from the
			// current one, switchToGateway logs the profile off and makes it current before
			// authenticating.
			AccessGatewayInformation agInfo = getAGInfo(context);

			if (!UriUtils.isHostNameAndPortSame(agInfo.getAccessGatewayAddress(), m_agInfo.getAccessGatewayAddress())) {
				switchToGateway(context, agInfo.getAccessGatewayAddress());
			}

			if (isReauthenticating) {
				// A reauthentication is only tried when the AG authentication
				// mode needs user input.
				if (!m_agInfo.authRequiresUserInput()) {
					m_Logger.d("Avoiding requthentication when the AG auth mode is  client cert.");
					throw new DeliveryServicesException(StatusAGAuthenticationFailed);
				}
			}

			String userName;
			String domain;

			// Account fields are read under the lock, but the lock is not held during the network
			// authentication below; null user input sends a null password and security token.
			synchronized (this) {
				userName = m_account.getUserName();
				domain = m_account.m_domain;
			}

			m_agInfo.authenticate(context, getHttpClient(context), userName, domain, userInputData != null ? userInputData.m_password : null,
					userInputData != null ? userInputData.m_securityToken : nullSecurityToken, getKeyManager(context), context.getCustomAuthArgs());

			// The password used to authenticate with AG is also saved in the Profile record
			// BUT only the "Default AG's" password is stored within the database
			synchronized (this) {
				if (m_agInfo.isDefaultGateway()) {
					onPasswordUpdated(context, userInputData);
				}
			}
		}
	}

	private synchronized void onPasswordUpdated(DSClientExecutionContext context, UserInputData userInputData) {
		// Null input saves nothing; a null password or PIN inside it is passed on as null.
		if (userInputData != null) {
			AccountHelper.onPasswordUpdated(context, m_account, (userInputData.m_password != null) ? new String(userInputData.m_password) : null,
					(userInputData.m_worxPin != null) ? new String(userInputData.m_worxPin) : null);
		}
	}

	/***********************************************************************************************************
	 * Stores the device management registration details of the client
	 ***********************************************************************************************************/
	public void onDeviceRegistrationSuccess(DSClientExecutionContext context, String deviceId, String deviceToken, DevicePropertiesDto properties) {

		m_Logger.d("onDeviceRegistrationSuccess called");

		// The shared record is initialised and written, so later getDSHttpClient calls read the
		// new device id from it.
		DeviceManagementTable deviceManagementInfo = this.getDeviceManagementInfo();
		deviceManagementInfo.initialise(this.getProfileRowId(), deviceId, deviceToken, properties);
		deviceManagementInfo.create();

		if (!TextUtils.isEmpty(deviceId)) {
			// update the http client
			this.getDSHttpClient(context).setDeviceId(deviceId);
		}
	}

	/***********************************************************************************************************
	 * Get the Key manager data used for client cert authentication
	 ***********************************************************************************************************/
	public KeyManagerData getKeyManagerData(DSClientExecutionContext context) {
		return getKeyManager(context).getKeyManagerData();
	}

	/***********************************************************************************************************
	 * Returns key management service client after creating the object
	 ***********************************************************************************************************/
	public KeyManagementServiceClient getKeyManagementService() {
		// Built on first use like the other clients, from the key management service address.
		if (m_keyManagementServiceClient == null) {
			m_keyManagementServiceClient = new KeyManagementServiceClient(getAccountServices().m_keyManagementServiceAddress, getSFAuthHandler());
		}
		return m_keyManagementServiceClient;
	}

	public synchronized void setHttpClient(HttpClient httpclient) {
		// Replaces the shared client without recording its reuse strategy, so
		// useDefaultConnectionStrategy still applies the one captured earlier.
		m_httpClient = httpclient;
	}

	// Gets the offline auth status of the User
	public boolean isOfflineAuthValid() {
		return m_isOfflineAuthValid;
	}

	public void setOfflineAuthValid(boolean isOfflineAuthValid) {
		m_isOfflineAuthValid = isOfflineAuthValid;
	}

	/******************************************************
	 * Fallback to CVPN from full VPN profile data level.
	 * 
	 *****************************************************/
	public void fallBackToCVPN() {
		m_Logger.d("failed to establish VPN, starting launchDsConfigAndEndpointTask (CVPN only) for ProfileData=" + this.toString());

		// Marks the profile Outside without changing interface state and turns off VPN capability
		// in the gateway auth info.
		setNetworkLocationWithoutInterfaceChange(NetworkLocation.Outside);

		if (m_agInfo != null) {
			m_agInfo.getAGAuthInfo().setVpnCapable(false);
		}
	}

	/******************************************************
	 * Checks if the EndPoint details and Service Records are Initialized.
	 * 
	 *****************************************************/
	public boolean isAccountRecordInitialized() {
		// True only with service records present and a non-empty service record id on the account.
		return m_accountServices != null && !TextUtils.isEmpty(m_account.m_serviceRecordId);
	}

	public boolean isEndPointConfigInitialized() {
		// Needs both the device management endpoint and the resource address to be non-empty.
		return m_accountServices != null && !TextUtils.isEmpty(m_accountServices.m_mamDeviceManagementEndpointAddress) && !TextUtils.isEmpty(m_accountServices.m_resourceAddress);
	}

	
	public synchronized void checkTokenAndDoRefreshAppList(final DSClientExecutionContext threadExecutionContext, final Context appContext,
			final UserInputData userInputData) throws DeliveryServicesException {
		// refresh the apps list asynchronously
		if (appContext != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						ProfileController.getInstance(appContext, m_profileRowId).doOperation(threadExecutionContext, 
								ProfileControllerConstants.REFRESH_APPS_LIST, userInputData);
					} catch (DeliveryServicesException e) {
						e.printStackTrace();
					}
				}
			});
			// Set this thread to LOWEST priority (1).
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	protected synchronized void startRefreshResourceListThread(DSClientExecutionContext executionContext) {
		Context appContext = executionContext.getApplicationContext();
		// only start one if no resource refresh is already running
		if (appContext != null && m_resourceRefreshThread == null) {
			m_resourceRefreshThread = new ResourceRefreshThread(appContext, getProfileRowId(),
					new ResourceRefreshThread.ResourceRefreshThreadCompletionCallback() {

						public void onDone() {
							synchronized (ProfileData.this) {
								m_resourceRefreshThread = null;
							}
						}
					});
			m_Logger.d("setStaleResourceList - Resource list is statle");

			m_resourceRefreshThread.start();
		}
	}

	/**
	 * LogOff runs before the switch so the session on the current gateway is closed with that
	 * gateway's address.
	 */
	public synchronized void switchToDefaultGateway(DSClientExecutionContext context) throws DeliveryServicesException {
		if (m_agInfo != null && m_configuredGateways != null) {
			if (!m_agInfo.isDefaultGateway()) {
				LogOff(context);
				m_agInfo = m_configuredGateways.getDefaultGateway();
			}
		}
	}

	/**
	 * An empty target means the default gateway; otherwise host and port are compared. Without a
	 * gateway the answer is false.
	 */
	public synchronized boolean isConfiguredToGateway(DSClientExecutionContext context, String gatewayToSwitchTo) {

		boolean result = false;

		if (m_agInfo != null) {
			if (TextUtils.isEmpty(gatewayToSwitchTo)) {
				result = m_agInfo.isDefaultGateway();
			} else {
				result = UriUtils.isHostNameAndPortSame(m_agInfo.getAccessGatewayAddress(), gatewayToSwitchTo);
			}
		}
		return result;

	}

	/**
	 * Like switchToDefaultGateway but for a named configured gateway; a target with the same host
	 * and port leaves the session untouched.
	 */
	public synchronized void switchToGateway(DSClientExecutionContext context, String gatewayToSwitchTo) throws DeliveryServicesException {
		if (m_agInfo != null) {
			if (!UriUtils.isHostNameAndPortSame(m_agInfo.getAccessGatewayAddress(), gatewayToSwitchTo)) {
				LogOff(context);
				m_agInfo = m_configuredGateways.getConfiguredGateway(gatewayToSwitchTo);
			}
		}
	}

	public synchronized ClientCertCacheMgr getClientCacheMgr() {
		return m_DSClientCertCache;
	}

	/**
	 * Created on first use from the execution context and kept afterwards; clearKeyManager empties
	 * its contents but keeps the instance.
	 */
	private synchronized X509CtxKeyManager getKeyManager(DSClientExecutionContext context) {
		if (m_keyManager == null) {
			m_keyManager = KeyManagerFactory.getKeyManager(context);
		}
		return m_keyManager;
	}

	public synchronized void clearKeyManager() {
		if (m_keyManager != null) {
			m_keyManager.clear();
		}
	}

	/**
	 * Auth is needed exactly when the offline timer has expired.
	 */
	public synchronized boolean shouldCheckForAuth() {
		boolean value = false;

		value = hasOfflineTimerExpired();

		return value;
	}

	public synchronized void setProfileVisible() {
		m_lastBackgroundTime = PROFILE_IS_FOREGROUND;
	}

	public synchronized boolean hasOfflineTimerExpired() {

		boolean result;

		if (m_lastBackgroundTime == 0) {
			result = true;
		} else if (m_lastBackgroundTime == PROFILE_IS_FOREGROUND) {
			result = false;
		} else {
			// The timer is in minutes. Example: m_OfflineTimer 15 gives 900000 ms; backgrounded at
			// elapsed time 5000000, it expires once elapsedRealtime passes 5900000.
			// elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
			long offlineTimeInMillis = m_account.m_OfflineTimer * 60 * 1000;

			if (m_lastBackgroundTime + offlineTimeInMillis < SystemClock.elapsedRealtime()) {
				result = true;
			} else {
				result = false;
			}
		}

		if (result) {
			m_Logger.d("WH is resumimg from background and inactivity timer has expired ");
		} else {
			m_Logger.d("WH is resumimg from background and inactivity timer is not expired ");
		}

		return result;
	}

	/**
	 * Only the first background event after becoming visible records a time, so repeated calls do
	 * not push the deadline back, and a logged-off profile with 0 stays expired.
	 */
	public synchronized void updateProfileBackgroundTime() {
		if (m_lastBackgroundTime == PROFILE_IS_FOREGROUND) {
			m_Logger.d("updateProfileAuthTime " + SystemClock.elapsedRealtime());
			m_lastBackgroundTime = SystemClock.elapsedRealtime();
		}
	}

	public void checkOfflinePasswordExpiry() throws OfflinePasswordCreationException {
		if (m_account != null && m_account.isOfflinePasswordFlagEnabled()) {
			// Expired if already flagged or if the rules judge the creation time too old; the flag
			// is written once so later checks do not depend on the rules. The exception carries
			// the current rules and whether a PIN is required and password saving is allowed.
			if (m_account.isOfflinePasswordExpired() || m_passwordRules.isOfflinePasswordExpired(m_account.m_offlinePasswordCreationTime)) {
				if (!m_account.isOfflinePasswordExpired()) {
					m_account.m_isOfflinePasswordExpired = 1;
					m_account.update();
				}

				m_Logger.d("Offline password exipred");

				throw new OfflinePasswordCreationException(StatusOfflinePasswordExpired, m_passwordRules.getRules(),
						m_account.m_OfflinePasswordRequired == 1, m_account.m_passwordAllowedSave == 1);
			}
		}
	}

	public void expireOfflinePassword() {
		if (m_account != null) {
			m_account.m_isOfflinePasswordExpired = 1;
			m_account.update();
		}
	}

	public String getADPasswordFromWorxPin(DSClientExecutionContext context, String password) throws DeliveryServicesException {
		String adPassword = null;

		// Returns null unless password caching is turned on for the account.
		if (m_account.isPasswordCachingFlagEnabled()) {
			adPassword = AccountHelper.getADPasswordFromWorxPin(m_account, password);
		}
		return adPassword;
	}

	public void validateWorxPin(DSClientExecutionContext context, String password, boolean shouldDoExpiryCheck) throws DeliveryServicesException {
		// A wrong PIN counts a failure first; handleFailedOfflineAuth may itself throw the
		// max-retries status, otherwise StatusOfflinePasswordInvalid is thrown.
		if (!validateWorxPinWithoutExpiryCheck(password)) {

			handleFailedOfflineAuth(context);
			throw new DeliveryServicesException(StatusOfflinePasswordInvalid);
		}

		// The expiry check runs before the count is reset, so a correct but expired PIN throws and
		// leaves the failure count as it was.
		if (shouldDoExpiryCheck) {
			checkOfflinePasswordExpiry();
		}

		m_account.m_OfflinePasswordFailedAttempts = 0;
		m_account.update();
	}

	public void validateADPasswordOffline(DSClientExecutionContext context, String adPassword) throws DeliveryServicesException {

		if (!validateADPasswordAgainstCachedADPassword(adPassword)) {

			handleFailedOfflineAuth(context);
			throw new DeliveryServicesException(StatusADPasswordOfflineValidationInvalid);
		}
		
		// Success resets the one counter that PIN and cached password failures both increase.
		m_account.m_OfflinePasswordFailedAttempts = 0;
		m_account.update();
	}

	public void handleFailedOfflineAuth(DSClientExecutionContext context) throws DeliveryServicesException {

		// The count is saved before it is compared. Example: with a maximum of 5, the fourth
		// failure stores 4 and returns so the caller throws its own status; the fifth stores 5,
		// stops the VPN and logs off a logged-in profile, deletes the offline password and its
		// vault, and throws StatusOfflinePasswordMaxRetriesReached.
		m_account.m_OfflinePasswordFailedAttempts++;
		m_account.update();

			if (m_account.m_OfflinePasswordFailedAttempts >= m_account.getMaxAttemptsAllowed()) {
				
				if (isLoggedIn()) {
					m_Logger.d("Logging off from Profile as Max attempts have been reached");
					// stop the VPN before logging off
					ProfileHelper.stopVPNService(context, this);
					LogOff(context);
				}

			clearOfflinePassword();

			throw new DeliveryServicesException(StatusOfflinePasswordMaxRetriesReached);
		}
	}

	public boolean validateWorxPinWithoutExpiryCheck(String OfflinePasswordToCheck) {
		return AccountHelper.validateOfflinePassword(m_account, OfflinePasswordToCheck);
	}

	public boolean validateADPasswordAgainstCachedADPassword(String adPasswordToCheck) {
		return AccountHelper.validateADPasswordOffline(m_account, adPasswordToCheck);
	}

	public void updateOfflinePassword(String oldPassword, String newPassword, String newPasswordRepeated) throws DeliveryServicesException {
		// Checks run in this order: empty new password, mismatch with the repeat, wrong old
		// password, each with its own message. The rules, checked against the password history,
		// may still reject the new value before it is changed with the configured history length.
		if (TextUtils.isEmpty(newPassword)) {
			throw new OfflinePasswordException(StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(
					R.string.strOfflinePasswordCannotbeEmpty));
		} else if (!newPassword.equals(newPasswordRepeated)) {
			throw new OfflinePasswordException(StatusOfflinePasswordUpdateFailed, 
					new PasswordRuleResultReason(R.string.strEnteredPasswordsDoNotMatch));
		} else if (!validateWorxPinWithoutExpiryCheck(oldPassword)) {
			throw new OfflinePasswordException(StatusOfflinePasswordUpdateFailed, 
					new PasswordRuleResultReason(R.string.strOldPasswordDoesNotMatch));
		}

		m_passwordRules.checkPasswordRules(newPassword, AccountHelper.getOfflinePasswordHistory());

		AccountHelper.changeOfflinePassword(m_account, oldPassword, newPassword, m_passwordRules.getOfflinePasswordHistoryLength());
	}

	public void saveADPasswordUsingExistingOfflinePasswordAndUpgradeVaultIfNeeded(DSClientExecutionContext dsClientExecutionContext, String existingOfflinePassword,
			OfflinePasswordCreationException offlinePasswordCreationException) {

		m_Logger.d("saveADPasswordUsingExistingOfflinePasswordAndUpgradeVaultIfNeeded called");

		// The AD password comes from the user input carried by the creation exception; the new
		// rules are stored before the account flags.
		char[] adPassword = offlinePasswordCreationException.mUserInputData.m_password;

		getOfflinePasswordRules().updateOfflinePasswordRules(offlinePasswordCreationException.mPasswordRules);

		boolean shouldSaveADPassword = false;

		// The AD password is saved only when saving was off before and is now turned on; an
		// account that already saved one keeps its existing copy.
		if (m_account.m_passwordAllowedSave == 0 && offlinePasswordCreationException.mNewPasswordCaching) {
			shouldSaveADPassword = true;
		}

		// Worked out before the flags are overwritten below, since it compares the old entropy
		// flag with the requested one. Example: old on, requested off, so the vaults are
		// downgraded with the existing PIN; existingOfflinePassword must be non-null whenever the
		// flag changes.
		boolean shouldAdjustEntropy = m_account.isUserEntropyFlagEnabled() != offlinePasswordCreationException.mUserEntropyChanged;

		// update the account record
		m_account.m_OfflinePasswordRequired = offlinePasswordCreationException.mNewWorxPin ? 1 : 0;
		m_account.m_passwordAllowedSave = offlinePasswordCreationException.mNewPasswordCaching ? 1 : 0;
		m_account.m_userEntropyEnabled = offlinePasswordCreationException.mUserEntropyChanged ? 1 : 0;
		m_account.update();

		if (shouldAdjustEntropy) {
			if (offlinePasswordCreationException.mUserEntropyChanged) {
				// we are changing to using User Entropy
				updateVaultsEntropyWithExistingPin(m_account, existingOfflinePassword.toCharArray());
			} else {
				// we are turning it OFF
				downgradeVaultsEntropyWithExistingPin(m_account, existingOfflinePassword.toCharArray());
			}
		}

		// Save the AD Password if the user wants to use PIN caching
		if (shouldSaveADPassword && adPassword != null) {
			AccountHelper.onPasswordUpdated(dsClientExecutionContext, m_account, new String(adPassword), existingOfflinePassword);
		}

	}

	public OfflinePasswordRules getOfflinePasswordRules() {
		return m_passwordRules;
	}

	public int getOfflinePasswordFailedAttempts() {
		return m_account.m_OfflinePasswordFailedAttempts;
	}

	public ArrayList<String> getExcludedVPNList(Context context) {

		// Lists every configured gateway except the current one, plus the getZDMServerAddress
		// value when WorkUtils reports MDM enrolment and that host differs from the current
		// gateway. Returns null without a gateway, and may be null when no other gateway exists
		// and nothing is added.
		ArrayList<String> result = null;

		if (m_agInfo != null) {
			String gatewayAddress = m_agInfo.getAccessGatewayAddress();
			
			result = m_configuredGateways.getConfiguredGatewaysOtherThan(gatewayAddress);

			if (WorkUtils.isMDMEnrolled(context)) {
				String zdmServerAddress = WorkUtils.getZDMServerAddress(context);
				if (!TextUtils.isEmpty(zdmServerAddress) && !UriUtils.isHostNameSame(zdmServerAddress, gatewayAddress) ) {
					if (result == null) {
						result = new ArrayList<String>();
					}
					result.add(zdmServerAddress);
				}
			}
		}

		return result;

	}

	public UserAcceptedCertsCache getUserAcceptedCertsCache() {

		// Looks in the https socket factory of the current client for the trust manager that
		// accepts user-selected certificates and returns its cache; the last matching manager
		// wins. With no client or no such manager a new empty cache is returned, not attached to
		// any client.
		UserAcceptedCertsCache userAcceptedCertsCache = null;

		if (m_httpClient != null) {

			TrustManager[] manager = null;
			SocketFactory factory = m_httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
			if (factory instanceof HttpClientSocketFactory) {
				manager = ((HttpClientSocketFactory) factory).getTrustManager();
			}

			if (manager != null) {
				for (TrustManager trustManager : manager) {
					if (trustManager instanceof AcceptUserSelectedCertsTrustManager) {
						userAcceptedCertsCache = ((AcceptUserSelectedCertsTrustManager) trustManager).getUserAcceptedCertsCache();
					}
				}
			}
		}
		if (userAcceptedCertsCache == null) {
			userAcceptedCertsCache = new UserAcceptedCertsCache();
		}
		return userAcceptedCertsCache;
	}

	public void clearADPassword() {
		AccountHelper.clearADPassword(m_account);
	}

	/**
	 * An InvalidEntropyException is only printed, so the caller gets no sign of whether the
	 * password was cleared.
	 */
	public void clearOfflinePassword(char[] adPassword, char[] worxPin, boolean userEntropyChanged) {
		try {
			AccountHelper.clearOfflinePassword(m_account, adPassword, worxPin, m_passwordRules.getOfflinePasswordHistoryLength(), userEntropyChanged);
		} catch (InvalidEntropyException e) {
			e.printStackTrace();
		}
	}

	public void updateWorxPinFlags(boolean newWorxPin, boolean newPasswordCaching) {
		m_account.m_OfflinePasswordRequired = newWorxPin ? 1 : 0;
		m_account.m_passwordAllowedSave = newPasswordCaching ? 1 : 0;
		m_account.update();
	}

	public void updateUserEntropy(boolean userEntropy) {
		m_account.m_userEntropyEnabled = userEntropy ? 1 : 0;
		m_account.update();
	}

	/**
	 * As in the other vault helpers below, an InvalidEntropyException is printed and swallowed,
	 * leaving the caller no sign of failure.
	 */
	public void updateVaultsEntropyWithExistingPin(Account account, char[] worxPin) {
		try {
			AccountHelper.updateVaultsEntropyWithExistingPin(account, worxPin);
		} catch (InvalidEntropyException e) {
			e.printStackTrace();
		}
	}

	public void updateVaultsEntropyWithADPassword(Account account, char[] adPassword) {
		try {
			AccountHelper.updateVaultsEntropyWithADPassword(account, adPassword);
		} catch (InvalidEntropyException e) {
			e.printStackTrace();
		}
	}

	public void downgradeVaultsEntropyWithExistingPin(Account account, char[] worxPin) {
		try {
			AccountHelper.downgradeVaultsEntropyWithExistingPin(account, worxPin);
		} catch (InvalidEntropyException e) {
			e.printStackTrace();
		}
	}

	public void downgradeVaultsEntropyWithExistingADPassword(Account account, char[] adPassword) {
		try {
			AccountHelper.downgradeVaultsEntropyWithExistingADPassword(account, adPassword);
		} catch (InvalidEntropyException e) {
			e.printStackTrace();
		}
	}

	public boolean isADPasswordSaved() {
		return AccountHelper.isADPasswordSaved(m_account);
	}

	/**
	 * Unlike the three-argument overload this also deletes the vault; handleFailedOfflineAuth uses
	 * it once the retry limit is reached.
	 */
	public void clearOfflinePassword() {
		try {
			AccountHelper.clearOfflinePasswordAndDeleteVault(m_account, getOfflinePasswordRules().getOfflinePasswordHistoryLength());
		} catch (InvalidEntropyException e) {
			e.printStackTrace();
		}
	}

	public boolean isOfflinePasswordSaved() {
		return AccountHelper.isOfflinePasswordActuallySaved(m_account);
	}

}

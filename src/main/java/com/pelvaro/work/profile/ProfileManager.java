/*
 * Keeps one process-wide cache of ProfileData objects keyed by profile database row id. A profile
 * is loaded from the database the first time it is asked for, and the same cached object is handed
 * back after that. Account creation runs in two stages. The first createProfile downloads the
 * account record, branding, service record, auth endpoints and user name from the store, through
 * an auth handler that reuses the caller's HTTP client and AG result, and collects everything in a
 * PreAccountCreationData. The second createProfile writes the account row, loads it into the cache
 * and initializes it. The single instance is registered as a VPN callback and updates cached
 * profiles when the VPN connects, fails or loses its session.
 */
package com.pelvaro.work.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.Utils;
import com.pelvaro.work.accessgateway.AGHttpClient;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.work.authmanager.storefront.StorefrontAuthenticationClient;
import com.pelvaro.work.branding.BrandingHelper;
import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountRecord;
import com.pelvaro.work.deliveryservices.branding.BrandingServicesClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.discoveryservice.DiscoveryServiceClient;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.AuthEndpointParser;
import com.pelvaro.work.deliveryservices.tokenvalidationservice.TokenValidationServiceClient;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.ProfileCreationException;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.vpnutils.VpnServiceCallbacks;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;
import com.tellelin.avenger.monitor.Monitor;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.HttpClient;

/**
 * Profile Manager {@link ProfileManager} implements the <b>Singleton</b>
 * pattern.
 * 
 * <p>
 * <code>m_instance</code> is the singular ProfileManager Instance, which
 * contains the list of all {@link ProfileData} instances which each represent a
 * <b>Account Profile</b> currently <i>configured-for</i> and/or <i>logged
 * in</i>.
 * </p>
 * 
 * <p>
 * The <b>ProfileManager</b>'s most important and <i>frequent</i> use is to
 * provide the correct <code>ProfileData</code> instance of <i>that</i> Account
 * Profile for which any succeeding action e.g. DeliveryServices' Call is to be
 * initiated. See
 * {@link #getProfile(AndroidDatabaseHelper, int)}.
 * 
 * </p>
 * 
 * 
 */
public class ProfileManager implements VpnServiceCallbacks {

	private static final Logger m_logger = Logger
			.getLogger(ProfileManager.class);

	/**
	 * Created lazily by getInstance and stays null until the first call.
	 */
	private static ProfileManager m_instance = null;

	/**
	 * Cache of loaded profiles keyed by row id. Because the map is concurrent, single lookups need
	 * no lock of their own, while loads go through the synchronized loadProfileorGetFromCache.
	 */
	@SuppressLint("all")
	private ConcurrentHashMap<Integer, ProfileData> mProfilesList;

	/**
	 * Instead of directly using getInstance() you can use
	 * {@link #getProfile(AndroidDatabaseHelper, int)}.
	 */
	private ProfileManager() {
		mProfilesList = new ConcurrentHashMap<Integer, ProfileData>();
		// Only getInstance calls this constructor, and only while m_instance is null, so the VPN
		// callback is registered once and callbacks can arrive as soon as the singleton exists.
		VpnServiceMessenger.instance().registerCallback(this);
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot build two instances and
	 * register two VPN callbacks.
	 */
	public static synchronized ProfileManager getInstance() {
		if (m_instance == null) {
			m_instance = new ProfileManager();
		}
		return m_instance;
	}

	/**
	 * Looks in the cache only and returns null for a row id that is not loaded yet; the static
	 * getProfile(helper, id) loads the profile on a miss.
	 */
	public ProfileData getProfile(int profileRowId) {
		return mProfilesList.get(profileRowId);
	}

	/**
	 * Throws for a row id that is already cached, so an existing ProfileData object is never
	 * silently replaced; the loader calls this only after containsProfile returned false under its
	 * lock.
	 */
	private void addProfile(ProfileData pd) throws IllegalArgumentException {
		int profileRowId = pd.getProfileRowId();

		if (mProfilesList.containsKey(profileRowId)) {
			throw new IllegalArgumentException(
					"Trying to add a profile that is already saved. Do saveProfileInstead()");
		}
		mProfilesList.put(profileRowId, pd);
	}

	public boolean containsProfile(int profileId) {
		return mProfilesList.containsKey(profileId);
	}

	private void deleteProfile(int profileRowId) {
		// INVALID_ROW_ID is ignored, and a missing entry is only logged at debug level, not
		// treated as an error.
		if (profileRowId != ProfileData.INVALID_ROW_ID) {
			if (mProfilesList.remove(profileRowId) == null) {
				m_logger.d("deleteProfile : Profile with profileRowId ="
						+ profileRowId + " not found.");
			}
		}
	}

	protected Collection<ProfileData> getProfilesList() {
		// Returns the map's live values view, so later adds and removes show through it, and
		// iterating it does not throw on concurrent change.
		return mProfilesList.values();
	}

	/**
	 * Stops at the first logged-in profile; an empty cache gives false.
	 */
	protected boolean isAnyProfileLoggedIn() {
		boolean result = false;
		Collection<ProfileData> profiles = mProfilesList.values();

		for (ProfileData pd : profiles) {
			if (pd.isLoggedIn()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns true if at least one cached profile was logged in. Logged-in profiles are logged off
	 * and the "UpdatedTime" vault item is deleted.
	 */
	public boolean logOffAllProfiles(Context context, AndroidDatabaseHelper db) {
		boolean result = false;
		Collection<ProfileData> profiles = mProfilesList.values();

		for (ProfileData pd : profiles) {
			if (pd.isLoggedIn()) {
				result = true;
				pd.LogOff(new DSClientExecutionContext(null, context));
				GenericSecretVault.deleteItem(context, "UpdatedTime");
			}
			try {
				// The app wipe runs for every cached profile, logged in or not. A
				// ProfileNotManagedException is logged and the loop goes on, so one unmanaged
				// profile does not stop the rest.
				DeviceManagementUtility.wipeAppsOnLock(
						new DSClientExecutionContext(null, context),
						pd.getProfileRowId(), db);
			} catch (ProfileNotManagedException e) {
				m_logger.e("Error wiping apps");
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Clears only the in-memory cache; database rows and controllers stay, so profiles are
	 * reloaded from the database on the next getProfile.
	 */
	protected void deleteAllProfiles() {
		mProfilesList.clear();
	}

	/**
	 * Synchronized so the check, load and add happen as one step; otherwise two threads could both
	 * miss, and the second addProfile would throw IllegalArgumentException.
	 */
	private synchronized ProfileData loadProfileorGetFromCache(
			AndroidDatabaseHelper helper, int profileRowId)
			throws DeliveryServicesException {
		ProfileData profileData;
		if (containsProfile(profileRowId)) {
			profileData = getProfile(profileRowId);

		} else {
			// load it from the db
			profileData = new ProfileData(profileRowId, helper);

			// profile does not exist for this row id
			if (profileData == null
					|| profileData.getProfileRowId() == ProfileData.INVALID_ROW_ID) {
				// Nothing is cached in this case, so a later call tries the database again.
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusProfileNotFound);
			}

			// save profile in the profile list.
			addProfile(profileData);

		}

		return profileData;

	}

	/**
	 * Main entry point. It makes sure the singleton exists, then returns the cached or freshly
	 * loaded profile, or throws with StatusProfileNotFound when the row does not exist.
	 */
	public static ProfileData getProfile(AndroidDatabaseHelper helper,
			int profileRowId) throws DeliveryServicesException {

		return ProfileManager.getInstance().loadProfileorGetFromCache(helper,
				profileRowId);

	}

	/**
	 * Wraps the MalformedURLException from endpoint URL parsing in DeliveryServicesException, so
	 * callers handle a single exception type.
	 */
	private static DSServiceEndpoints getDSServiceEndPoints(
			DSClientExecutionContext dsContext, AccountInfo defaultAccount)
			throws DeliveryServicesException {
		DSServiceEndpoints endpoints = null;

		try {
			endpoints = defaultAccount.getDeliveryServicesEndpoints();
		} catch (MalformedURLException mue) {
			throw new DeliveryServicesException(mue);
		}
		return endpoints;
	}

	/**
	 * Downloads the account record and the related service information from
	 * the store, then creates the account via
	 * {@link #createProfile(DSClientExecutionContext, AndroidDatabaseHelper, PreAccountCreationData, Context, String, EnumMap)}.
	 * 
	 * @param dbHelper
	 * @param agAuthResult
	 * @param httpClient
	 * @param data
	 * @param dsContext
	 * @param appContext
	 * @return
	 * @throws DeliveryServicesException
	 */
	public ProfileData createProfile(AndroidDatabaseHelper dbHelper,
			final AgAuthResult agAuthResult, final HttpClient httpClient,
			final AccountInputData data, DSClientExecutionContext dsContext,
			Context appContext) throws DeliveryServicesException {

		// Download the account record from the storefront
		m_logger.d("Adding account from Deliver Service's account service");

		// Final so the anonymous auth handler below can capture it and hand the same client to
		// every DS client it serves.
		final DSHttpClient dsHttpClient;

		// the get operation(download account info) requires a httpclient
		// object. this httpclient must have the AG cookie set.
		dsHttpClient = new DSHttpClient(
				AccessGatewayInformation.getAGAuthInfoFromResult(agAuthResult),
				httpClient, null);

		// Collects the result of each step below. It is passed to the second createProfile, or
		// carried inside ProfileCreationException so the caller can resume after asking the user
		// for an offline password.
		final PreAccountCreationData preAccountCreationData = new PreAccountCreationData(
				data, dsHttpClient, agAuthResult,
				new StorefrontInformation());

		// Auth handler shared by every DS client in this method. AG re-authentication fails at
		// once, network recalibration is refused, certificate refetch does nothing, and the HTTP
		// clients handed out are the ones given to createProfile.
		DeliveryServiceClient.ISFAuthHandler sfauthHandler = new DeliveryServiceClient.ISFAuthHandler() {

			@Override
			public void reAuthenticateWithAG(DSClientExecutionContext context)
					throws DeliveryServicesException {
				// No AG re-login happens during account creation; an expired AG cookie ends
				// creation with this status.
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorInvalidAGCookie);
			}

			@Override
			public boolean doNetworkRecaliberation(
					DSClientExecutionContext context)
					throws DeliveryServicesException {
				return false;
			}

			@Override
			public RequestTokenResponse handleStoreFrontChallenge(
					DSClientExecutionContext context,
					CitrixAuthChallenge authChallenge,
					SignInActivity.UserInputData userInputData)
					throws DeliveryServicesException {
				StorefrontAuthResult authResult;

				// Answers the StoreFront challenge with the credentials the user typed. On success
				// the primary token is kept in the shared StorefrontInformation and the secondary
				// token is returned; on failure the auth status is thrown.
				Map<String, String> dataMap = StoreFrontUtilities.createDataMap(
						data.getUsername(), data.getPassword(),
						data.getDomain());

				authResult = StorefrontAuthenticationClient
						.handleStorefrontChallenge(dsContext,
								preAccountCreationData.getHttpClient(),
								preAccountCreationData
										.getStorefrontInformation(),
								authChallenge, dataMap, null);

				if (!authResult.isSuccess()) {
					throw new DeliveryServicesException(authResult.getStatus());
				}

				// The second stage passes this StorefrontInformation, with the token, to
				// profileData.initialize.
				preAccountCreationData.getStorefrontInformation().primaryToken = authResult.primaryToken;
				return authResult.secondaryToken;
			}

			@Override
			public void clearTokensChallengesAndProtocolList(
					DSClientExecutionContext context) {
				// Drops the token and protocol choices so the next challenge starts from a clean
				// state.
				StorefrontInformation dsInfo = preAccountCreationData
						.getStorefrontInformation();
				dsInfo.clearToken();
				dsInfo.protocolEnumerator.clearProtocolChoices();
			}

			@Override
			public void refetchCertificate(DSClientExecutionContext context) {
				return;
			}

			@Override
			public DSHttpClient getDSHttpClient(
					DSClientExecutionContext dsContext) {
				return dsHttpClient;
			}

			@Override
			public HttpClient getHttpClient(DSClientExecutionContext dsContext) {
				return httpClient;
			}

			@Override
			public AGHttpClient getAGHttpClient(
					DSClientExecutionContext dsContext) {
				// A new AGHttpClient on each call. AG headers are added only when an AG result was
				// supplied; otherwise null headers are passed.
				return new AGHttpClient(
						httpClient,
						(agAuthResult == null) ? null
								: new AGAuthenticationInfo(
										agAuthResult).getAGHeaders());
			}
		};

		// The account service sits at the server address the user entered; this is the first
		// network call of the sequence.
		AccountServicesClient accountServiceClient = new AccountServicesClient(
				data.getServerAddress().toExternalForm(), sfauthHandler);

		AccountRecord parser = accountServiceClient
				.GetAccountRecord(dsContext);
		// Stored so the second stage can pass it to profileData.initialize.
		preAccountCreationData.setAccountServiceClient(accountServiceClient);

		m_logger.d("Account record downloaded");

		// Applies the account's crash-reporting and logging settings immediately, before the
		// account row exists.
		Logger.updateCrashReporting(
				dsContext.getApplicationContext(), parser.getDefaultAccount());
		Logger.updateLoggingEnabled(dsContext.getApplicationContext(),
				parser.getDefaultAccount());
		preAccountCreationData.setAccountInfo(parser.getDefaultAccount());

		// These endpoints drive the MDM check and the MAM bootstrap below, and are fetched again
		// in the second stage.
		DSServiceEndpoints dmEndpoints = getDSServiceEndPoints(dsContext,
				preAccountCreationData.getAccountInfo());

		// Stops early when the store demands MDM enrollment and the device is not enrolled.
		if (dmEndpoints.isMDMEnrollmentRequired()
				&& !WorkUtils.isMDMEnrolled(Monitor.getAppContext())) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusMDMEnrollmentRequired);
		}

		// Branding is downloaded only when no temporary branding is stored. A failure is printed
		// and ignored, so branding never blocks account creation; the second stage moves the
		// temporary branding onto the new row.
		if (!BrandingResourceHelper.isTempBrandingPresent(dbHelper)) {
			try {
				BrandingServicesClient brandingClient = new BrandingServicesClient(
						data.getServerAddress().toExternalForm(), sfauthHandler);
				BrandingHelper.getAndSaveBrandingInfo(dsContext,
						brandingClient, dbHelper);
			} catch (DeliveryServicesException e) {
				e.printStackTrace();
			}
		}

		// Cancellation is checked between network calls, so a cancelled sign-in stops before the
		// next request is made.
		dsContext.throwIfCancelled();

		// Only the first store's discovery URL is used.
		StoreInfo firstStoreInfo = preAccountCreationData.getAccountInfo()
				.getFirstStore();
		DiscoveryServiceClient discoveryServiceClient = new DiscoveryServiceClient(
				firstStoreInfo.discoveryUrl.toExternalForm(), sfauthHandler);
		ServiceRecord serviceRecord = discoveryServiceClient
				.getServiceRecord(dsContext);
		dsContext.throwIfCancelled();

		// Without an auth endpoint service URL the token validation service cannot be found, so
		// the service record is reported invalid.
		if (TextUtils.isEmpty(serviceRecord.m_authEndPointServiceUrl)) {
			m_logger.e("Auth End point not configured in Account Record");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorInvalidServiceRecord);
		}

		String authEndpointServiceUrl = serviceRecord.m_authEndPointServiceUrl;

		m_logger.d("AuthEndpointserviceUrl = " + authEndpointServiceUrl);

		EndpointServiceClient authEndPointServiceClient = new EndpointServiceClient(
				authEndpointServiceUrl, sfauthHandler, new AuthEndpointParser());
		DSServiceEndpoints authEndPoints = authEndPointServiceClient
				.getEndpointServiceInformation(dsContext);
		dsContext.throwIfCancelled();

		Endpoint tokenValidationServiceEndpoint = authEndPoints
				.getTokenValidationServiceEndpoint();

		if (tokenValidationServiceEndpoint == null) {
			m_logger.e("Token validation service is not configured");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorInvalidServiceRecord);
		}

		TokenValidationServiceClient tvsClient = new TokenValidationServiceClient(
				tokenValidationServiceEndpoint.endpointUrl.toExternalForm(),
				sfauthHandler);
		// The server-side identity fills in the user name only when the user left it blank.
		String upnOrUserName = tvsClient.getUserName(dsContext);

		dsContext.throwIfCancelled();

		if (!TextUtils.isEmpty(upnOrUserName)) {
			// A value that Utils.isUPN accepts is used unchanged as the user name. The domain is
			// changed only in the backslash case below.
			if (Utils.isUPN(upnOrUserName)) {
				if (TextUtils.isEmpty(data.getUsername())) {
					data.setUsername(upnOrUserName);
				}
			}

			else {
				if (TextUtils.isEmpty(data.getUsername())) {
					if (upnOrUserName.contains("\\")) {
						// The regex "\\\\" matches one backslash. For example, "CORP\jdoe" gives
						// ["CORP", "jdoe"], so the domain becomes CORP and the user name becomes
						// jdoe. A value with two backslashes gives three parts, and neither field
						// is set.
						String[] strArray = upnOrUserName.split("\\\\");
						String usernameStr = null;
						String domainStr = null;
						if ((strArray != null) && (strArray.length == 2)) {
							usernameStr = strArray[1];
							domainStr = strArray[0];
						}
						if (!TextUtils.isEmpty(usernameStr)) {
							data.setUsername(usernameStr);
						}
						if (!TextUtils.isEmpty(domainStr)) {
							data.setDomain(domainStr);
						}
					}

					else {
						data.setUsername(upnOrUserName);
					}
				}
			}
		}

		// Device management is bootstrapped only when the account lists a MAM endpoint. The
		// registration result is applied to the profile in the second stage, once the database row
		// exists.
		if (dmEndpoints.getMAMDeviceManagementServiceEndpoint() != null) {
			DSDeviceRegistrationResult dsDeviceRegistrationResult = ProfileHelper
					.deviceManagementBootstrap(
							dsContext,
							dmEndpoints.getMAMDeviceManagementServiceEndpoint().endpointUrl
									.toExternalForm(), sfauthHandler);
			preAccountCreationData
					.setDSDeviceRegistrationResult(dsDeviceRegistrationResult);

		}
		// A required PIN stops creation here with all collected data attached, so the caller can
		// get an offline password and call the second createProfile without repeating the
		// downloads.
		if (preAccountCreationData.getAccountInfo().isPinRequired()) {
			throw new ProfileCreationException(
					AsyncTaskStatus.StatusOfflinePasswordNotCreated,
					preAccountCreationData);
		}

		// The PIN was not required, so no offline password or rules are passed.
		return createProfile(dsContext, dbHelper, preAccountCreationData,
				appContext, null, null);
	}

	/**
	 * A high level method to create account information and return it as
	 * ProfileData. This is the primary way to add a account
	 * 
	 * @param dsContext
	 * @param dbHelper
	 * @param preAccountCreationData
	 * @param appContext
	 * @param offlinePassword
	 * @param passwordRules
	 * 
	 * @throws DeliveryServicesException
	 */
	public ProfileData createProfile(DSClientExecutionContext dsContext,
			AndroidDatabaseHelper dbHelper,
			PreAccountCreationData preAccountCreationData,
			Context appContext,
			String offlinePassword,
			EnumMap<PasswordRules.Rules, String> passwordRules)
			throws DeliveryServicesException {
		// Second stage: reads the account policy and client objects from PreAccountCreationData,
		// writes the account row, moves the temporary branding to it, loads it into the cache,
		// applies any device registration, then initializes the profile.
		m_logger.d("Adding account ");

		AccountInputData data;

		// pull out all the information frequently used

		ProfileData profileData = null;

		AccountInfo defaultAccount = preAccountCreationData.getAccountInfo();

		data = preAccountCreationData.getAccountInputData();
		DSHttpClient dsHttpClient = preAccountCreationData.getHttpClient();
		StorefrontInformation sfInfo = preAccountCreationData
				.getStorefrontInformation();
		AgAuthResult agAuthResult = preAccountCreationData.getAgAuthResult();

		// These policy values from the account record are stored with the new account row.
		boolean isPasswordSaveRequired = defaultAccount.isPasswordSaveAllowed();
		boolean isBeaconTestEnabled = defaultAccount.isBeaconTestEnabled();
		int offlineTimer = defaultAccount.getOfflinePasswordTimer();
		boolean enableFipsMode = defaultAccount.iSFipsModeEnabled();
		boolean isUserEntropyEnabled = defaultAccount.isUserEntropyEnabled();
		
		
			// The same check as in the first stage, so a caller that comes back without an offline
			// password gets the same exception and data back.
			if (defaultAccount.isPinRequired()
				&& TextUtils.isEmpty(offlinePassword)) {
			// An offline password is required before the account can be
			// created.
			throw new ProfileCreationException(
					AsyncTaskStatus.StatusOfflinePasswordNotCreated,
					preAccountCreationData);
		}
		
		DSServiceEndpoints dmEndpoints = getDSServiceEndPoints(dsContext,
				defaultAccount);

		try {
			// The long row id is narrowed to int. createAccount returns INVALID_ROW_ID when the
			// first store record is null.
			int accountDBRowId = (int) createAccount(defaultAccount,
					dmEndpoints, data.getUsername(), data.getPassword(),
					data.getDomain(), dbHelper, isPasswordSaveRequired,
					offlinePassword,isBeaconTestEnabled, offlineTimer, passwordRules,
					enableFipsMode,isUserEntropyEnabled,defaultAccount.getMaxLogonAttempts());
			if (accountDBRowId == ProfileData.INVALID_ROW_ID) {
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorOther);
			}
			BrandingResourceHelper.updateTempToGivenProfile(dbHelper,
					accountDBRowId);
			// Goes through the static getProfile, so the new row enters the cache and later
			// lookups return this same object.
			profileData = getProfile(dbHelper, accountDBRowId);
			DSDeviceRegistrationResult deviceRegistrationResult = preAccountCreationData
					.getDSDeviceRegistrationResult();

			// Set only when the first stage found a MAM endpoint.
			if (preAccountCreationData.getDSDeviceRegistrationResult() != null) {
				profileData.onDeviceRegistrationSuccess(dsContext,
						deviceRegistrationResult.deviceID,
						deviceRegistrationResult.deviceToken,
						deviceRegistrationResult.deviceProperties);
			}

		// Initialize the profile
			profileData.initialize(dsContext, appContext, sfInfo,
					dsHttpClient.getHttpClient(), data.getPassword(),
					agAuthResult, data.getKeyManager(),
					preAccountCreationData.getAccountServiceClient());
		} catch (InvalidEntropyException e) {
			// An InvalidEntropyException raised anywhere in the try is reported as
			// StatusErrorOther.
			e.printStackTrace();
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
		}

		return profileData;
	}

	/**
	 * Writes the account using the first service of the first account detail. It returns
	 * AccountHelper's row id, or INVALID_ROW_ID when that store record is null.
	 */
	private static long createAccount(AccountInfo account,
			DSServiceEndpoints dmEndpoints, String username, String password,
			String domain, AndroidDatabaseHelper dbHelper,
			boolean isPasswordSaveRequired, String offlinePassword,
			boolean isBeaconTestEnabled, int offlineTimer,
			EnumMap<PasswordRules.Rules, String> offlinePasswordRules,
			boolean enableFipsMode,boolean isUserEntropyEnabled,
			int passcodeMaxAttemptsAllowed)
			throws InvalidEntropyException {

		m_logger.d("Creating an account with the following info:AuthMode="
				+ account.getDefaultAuthMode() + ";isPasswordSaveRequired="
				+ isPasswordSaveRequired + ";beaconTestEnabled="
				+ isBeaconTestEnabled + ";");

		long accountDBRowId = ProfileData.INVALID_ROW_ID;

		// An empty details or services list makes get(0) throw IndexOutOfBoundsException.
		StoreInfo store = account.details.get(0).services.get(0).serviceRecord;
		if (store != null) {
			accountDBRowId = AccountHelper.addAccount(dbHelper, store,
					dmEndpoints, username, password, domain,
					isPasswordSaveRequired, offlinePassword,
					isBeaconTestEnabled, offlineTimer, offlinePasswordRules,
					enableFipsMode,isUserEntropyEnabled,
					passcodeMaxAttemptsAllowed);
		}

		return accountDBRowId;
	}

	/**
	 * Delete an Account: 1) removes the profile from the ProfileManager, 2)
	 * uninstalls the applications in the account, 3) deletes the profile from
	 * the DB, 4) removes the profile's ProfileController and
	 * AppManagementController, 5) clears the cached certificates.
	 * 
	 * @param executionContext
	 * @param dbHelper
	 * @param profileRowID
	 * @throws DeliveryServicesException
	 */
	public synchronized void deleteAccount(
			DSClientExecutionContext executionContext,
			AndroidDatabaseHelper dbHelper, int profileRowID)
			throws DeliveryServicesException {
		// This method shares its monitor with loadProfileorGetFromCache, so a concurrent
		// getProfile cannot reload the profile between removing it from the cache and deleting its
		// row.
		deleteProfile(profileRowID);
		ApplicationHelper.uninstallAllAppsForProfile(executionContext,
				dbHelper, profileRowID);

		AccountHelper.deleteProfile(dbHelper, profileRowID);
		ProfileController.removeController(profileRowID);
		AppManagementController.removeController(profileRowID);
		CertificateUtility.clearCachedCerts();
	}

	@Override
	public void OnVPNEstablished(int profileRowId) {
		m_logger.d("OnVPNEstablished called for profileId=" + profileRowId);
		ProfileData profileData = getProfile(profileRowId);

		if (profileData != null) {
			m_logger.d("OnVPNEstablished setting network location to outside profileId="
					+ profileRowId);
			profileData
					.setNetworkLocationWithoutInterfaceChange(NetworkLocationDiscoveryUtil.NetworkLocation.Outside);
		} else {
			m_logger.d("OnVPNEstablished Proile not known yet, profileId="
					+ profileRowId);
		}
	}

	@Override
	public void OnVPNDisconnected(int profileRowId) {
		// Only logged; no profile state changes.
		m_logger.d("OnVPNDisconnected called for profileId=" + profileRowId);
	}

	@Override
	public void OnVPNError(int errorCode, int profileRowId) {
		m_logger.d("OnVPNError called for profileId=" + profileRowId);
		ProfileData profileData = getProfile(profileRowId);

		if (profileData != null) {
			profileData.fallBackToCVPN();
		} else {
			m_logger.d("OnVPNError Proile not known yet, profileId="
					+ profileRowId);
		}
	}

	@Override
	public void onVPNInvalidCookie(int profileRowId) {
		m_logger.d("OnVPNError called for profileId=" + profileRowId);
		ProfileData profileData = getProfile(profileRowId);

		if (profileData != null) {
			profileData.clearAGSessionState(null);
		} else {
			m_logger.d("onVPNInvalidCookie Proile not known yet, profileId="
					+ profileRowId);
		}
	}

	@Override
	public void onVPNSessionTimeout(int profileRowId) {
		m_logger.d("OnVPNError called for profileId=" + profileRowId);
		ProfileData profileData = getProfile(profileRowId);

		if (profileData != null) {
			profileData.clearAGSessionState(null);
		} else {
			m_logger.d("onVPNInvalidCookie Proile not known yet, profileId="
					+ profileRowId);
		}
	}

	@Override
	public void onVPNRestartDemanded(int profileRowId) {
		m_logger.i("onVPNRestartDemanded");

	}

}

/*
 * Static helpers that carry a profile through sign-in and upkeep against the delivery services.
 * They discover endpoints, register and check the device with device management, and read the
 * account record. They also reconcile the offline PIN, password-caching and entropy settings, and
 * push required apps through MDM. Each public method takes the shared DSClientExecutionContext and
 * a ProfileData, gets a client from ProfileData, and writes results back through ProfileData, its
 * account or database helpers. Cancellation is polled with throwIfCancelled between remote calls.
 * Outcomes the UI must act on, such as PIN creation, enrollment, wipe, lock or a user cancel, are
 * reported by throwing DeliveryServicesException or a subclass that carries an AsyncTaskStatus.
 */
package com.pelvaro.work.profile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.Result;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.AccountServices;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.DeviceManagementTable;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountRecord;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementServiceClient;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.work.deliveryservices.devicemanagement.IDeviceCheckClient;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.discoveryservice.DiscoveryServiceClient;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.EndpointServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.AppInstallDto;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceError;
import com.pelvaro.work.deliveryservices.mdmservice.results.EnrollmentCheckResult;
import com.pelvaro.work.deliveryservices.storeservice.DSIconsHelper;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.SubscriptionUpdateDto;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.PasswordRuleResultReason;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.util.MutableBoolean;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.vpnutils.VPNServiceClient;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.monitor.Monitor;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Has no instance state: every member is static, and the only field is the logger, so calls from
 * different tasks share nothing here beyond ProfileData and the database.
 */
public class ProfileHelper
{
	private static final Logger m_logger = Logger.getLogger(ProfileHelper.class);

	/***
	 * Updates the endpoint information in the DB (Account Services Table) to the one sent by the server
	 * @param profileData
	 * @param dmEndpoints
	 */
	private static void updateAccountServicesEndpointInformationInDB(ProfileData profileData, DSServiceEndpoints dmEndpoints)
	{
		m_logger.d("updateAccountServicesEndpointInformationInDB called");
		AccountServices accountServices = profileData.getAccountServices();
		// A profile with no account services row skips the write with no error, so the endpoints
		// just fetched are dropped by this method.
		if(accountServices != null)
			AccountServicesHelper.updateAccountServicesEndpointInformation(accountServices, dmEndpoints);
	}
	
	/**
	 * Auth-endpoint counterpart of the method above. It is called only when the service record
	 * names a separate auth endpoint service, and it too skips the write when the profile has no
	 * account services row.
	 */
	private static void updateAccountServicesAuthEndpointInformationInDB(ProfileData profileData, DSServiceEndpoints dmEndpoints)
	{
		m_logger.d("updateAccountServicesAuthEndpointInformationInDB called");
		AccountServices accountServices = profileData.getAccountServices();
		if(accountServices != null)
			AccountServicesHelper.updateAccountServicesAuthEndpointInformation(accountServices, dmEndpoints);
	}
	
	public static void initialiseProfileConfiguration(DSClientExecutionContext context, ProfileData profileData)  throws DeliveryServicesException
	{
		m_logger.d("initialiseProfileConfiguration called");
		// Endpoint discovery runs before device bootstrap. If it throws, including on
		// cancellation, the exception propagates and the device step is not attempted.
		updateEndPointConfiguration(context, profileData);
		
		deviceManagementBootstrap(context, profileData);
	}
	
	/**
	 * Probes that the account service URL can be fetched through the access gateway, using the
	 * profile's HTTP client and the gateway's address and auth info. The returned URL is
	 * discarded, so success is shown only by the absence of an exception. It reads m_agInfo
	 * without a null check; checkIfAuthenticationRequired calls it only when m_agInfo is non-null.
	 */
	public static void checkAccountUrlFetch(DSClientExecutionContext context, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("updateAccountRecord called");
		context.throwIfCancelled();
		DSHttpClient client = profileData.getDSHttpClient(context);
		com.pelvaro.work.deliveryservices.accountservice.AccountServicesHelper.getAGAccountServiceUrl(client.getHttpClient(), profileData.m_agInfo.getAccessGatewayAddress(), profileData.m_agInfo.getAGAuthInfo());
		context.throwIfCancelled();
	}

	/**
	 * Direct counterpart of the gateway probe: it fetches the account record without user input
	 * and ignores the result, so failure surfaces only as a thrown exception. Cancellation is
	 * checked on both sides of the request.
	 */
	public static void checkAccountRecordFetch(DSClientExecutionContext context, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("updateAccountRecord called");
		context.throwIfCancelled();
		AccountServicesClient accountServicesClient = profileData.getAccountServicesClient(context);
		accountServicesClient.GetAccountRecord(context);
		context.throwIfCancelled();
	}
		
	public static void updateBeaconCheckFlag(DSClientExecutionContext context, AccountInfo accountInfo, ProfileData profileData)
	{
		// Stores the flag as an integer, 1 when enabled and 0 when not, and persists the account
		// row at once, so a later throw in the caller does not undo it.
		profileData.m_account.m_beaconTestEnabled = accountInfo.isBeaconTestEnabled()?1:0;
		profileData.m_account.update();
	}
	
	public static void updateMaxLogonAttemptsFlag(DSClientExecutionContext context, AccountInfo accountInfo, ProfileData profileData)
	{
		// The limit goes to the secret vault under PASSCODE_MAX_ATTEMPTS rather than to the
		// account row, encoded as the bytes of its decimal string; a limit of 5 becomes the bytes
		// of the string "5".
		GenericSecretVault.setValue(context.getApplicationContext(), "PASSCODE_MAX_ATTEMPTS", Utils.convertStringToBytes(String.valueOf(accountInfo.getMaxLogonAttempts())));
	}
	
	public static void updateOfflineTimer(DSClientExecutionContext context, AccountInfo accountInfo, ProfileData profileData)
	{
		// Copies the server's offline password timer onto the account and persists the row
		// immediately.
		profileData.m_account.m_OfflineTimer = accountInfo.getOfflinePasswordTimer();
		profileData.m_account.update();
	}
	
	/**
	 * Compares the PIN, password-caching and user-entropy flags stored on the account with those
	 * in the fresh account info, and decides which transition applies. Transitions that need the
	 * user (create the PIN, change it, or type the AD password so it can be cached) throw
	 * OfflinePasswordCreationException carrying the new flags, before anything is cleared or the
	 * new rules are saved. Otherwise it clears the PIN or the cached AD password, re-keys vaults
	 * when entropy flips, saves the new rules and checks expiry of a saved offline password.
	 */
	public static void refreshWorxPinAndEntropyDetails(DSClientExecutionContext context, AccountInfo accountInfo, ProfileData profileData, SignInActivity.UserInputData userInputData) throws DeliveryServicesException
	{
		//Get the old and new flag values first

		boolean oldPasswordCaching = profileData.m_account.isPasswordCachingFlagEnabled();
		boolean oldWorxPin = profileData.m_account.isOfflinePasswordFlagEnabled();
		boolean newWorxPin = accountInfo.isPinRequired();
		boolean newPasswordCaching = accountInfo.isPasswordSaveAllowed();
		
		boolean oldUserEntropyFlag = profileData.m_account.isUserEntropyFlagEnabled();
		boolean newUserEntropyFlag =accountInfo.isUserEntropyEnabled();
		
		// Decision flags set by the branches below and acted on afterwards in a fixed order:
		// change, create, clear PIN, clear password, then entropy.
		boolean worxPinCreationRequired = false;
		boolean changeWorxPin = false;
		boolean clearWorxPin = false;
		boolean clearPassword = false;
		boolean userEntropyEnabled=false;
		boolean userEntropyDisabled=false;
		
		
		m_logger.i("updateWorxPinDetails called");
		m_logger.i("oldPasswordCaching = " + oldPasswordCaching + " oldWorxPin =" + oldWorxPin);
		m_logger.i("newPasswordCaching = " + newPasswordCaching + " newWorxPin =" + newWorxPin);
		
		// Entropy work is triggered only by a flip. Off to on sets userEntropyEnabled, on to off
		// sets userEntropyDisabled, and an unchanged flag leaves both false so the vault keys are
		// not touched.
		userEntropyEnabled=(!oldUserEntropyFlag&&newUserEntropyFlag);
		userEntropyDisabled=(oldUserEntropyFlag&&!newUserEntropyFlag);
		
		m_logger.i("oldUserEntropyFlag = " + oldUserEntropyFlag);
		m_logger.i("newUserEntropyFlag = " + newUserEntropyFlag);
		
		// Caching the AD password without a PIN is treated as an invalid server setting, and the
		// whole reconciliation is skipped: no flags, rules or vaults change and no prompt is
		// raised. For example, new caching true with new PIN false lands here whatever is stored.
		// Every branch below can therefore assume that caching on implies PIN on.
		if(newPasswordCaching && !newWorxPin)
		{
			//Invalid server configuration. Ignore the flags
			m_logger.i("PasswordCaching ="+newPasswordCaching+"and WorxPin ="+newWorxPin+ " set in Account record.Invalid server configuration. Ignored the flags. ");
		}
		else
		{
			// Stored state has both the PIN and a cached password. Dropping caching alone clears
			// only the AD password, and dropping both clears the PIN, which also removes the
			// password. For example, new caching false with new PIN true gives clearPassword true,
			// and the rule check below may still set changeWorxPin.
			if(oldPasswordCaching && oldWorxPin)  //OfflinePassword Scenario
			{

				if(!newPasswordCaching)
				{
					clearPassword = true; 			// Delete only AD password
					if(!newWorxPin) 				// Disable of both Offline Password & PA cache
					{
						clearPassword = false;		// When clear WorxPin is set, we will ignore the AD password because clearOfflinePassword will remove it
						clearWorxPin = true;
					}
				}

				// Skips the rule comparison when the PIN is being cleared, since there is nothing
				// left to validate against the new rules.
				if(!clearWorxPin)	// If clear worxpin is set already, no point checking 
				{
					changeWorxPin = shouldChangeWorxPin(profileData, accountInfo, userInputData); // Verify if rules are changed and changeWorxPin is needed
				}
			}
			else if(oldWorxPin && !oldPasswordCaching) //WorxPin only, No password caching
			{
				// PIN-only state: turning the PIN off clears it; otherwise a rule change that the
				// current PIN fails, or that cannot be checked because no PIN was supplied, forces
				// a change.
				if(!newWorxPin)
				{
					clearWorxPin = true;  //Delete Only WorxPIN 
				}
				else if(shouldChangeWorxPin(profileData, accountInfo, userInputData)) //Verify Rule violations and create new worxpin.
						changeWorxPin = true;
				
				// With no change pending and caching newly on, the AD password must be entered
				// once so it can be encrypted, so the existing-PIN prompt status is thrown
				// together with the input data. Since caching without a PIN was filtered out
				// above, reaching this throw means the PIN stays on.
				if(!changeWorxPin && newPasswordCaching)
				{
					//Prompt UI for AD Password to encrypt AD Password
					throw new OfflinePasswordCreationException(AsyncTaskStatus.StatusExistingOfflinePasswordPromptNeeded, accountInfo.getPasswordRules(),newWorxPin, newPasswordCaching,newUserEntropyFlag,userInputData);
				}
			}
			else if(!oldWorxPin && !oldPasswordCaching) //Neither WorxPin nor password caching
			{
				// No stored PIN or caching: only a new PIN requirement matters, and it asks for
				// PIN creation even when caching is also newly on. A stored state of caching
				// without a PIN matches none of the three branches, so only the entropy and rule
				// steps below run for it.
				if(newWorxPin)
				{
					//Trigger Create WorxPin UI
					worxPinCreationRequired = true;
				}	
			}
		
			// Change is checked before creation. Both throws leave the stored flags, rules and
			// vaults as they were; the new rules are not saved on these paths.
			if(changeWorxPin)
			{
				//UI for change worxPIN
				throw new OfflinePasswordCreationException(AsyncTaskStatus.StatusOfflinePasswordChangeRequired, accountInfo.getPasswordRules(), newWorxPin, newPasswordCaching,newUserEntropyFlag);
			}
		
			if(worxPinCreationRequired)
			{
				throw new OfflinePasswordCreationException(AsyncTaskStatus.StatusOfflinePasswordCreationRequired, accountInfo.getPasswordRules(), newWorxPin, newPasswordCaching,newUserEntropyFlag);
			}
		
			// Empties the stored rules first, then removes the offline password using whichever of
			// the user's password and PIN were supplied, then saves the new flags and entropy
			// setting. The rules are written again from the account info at the end of the method.
			if (clearWorxPin)
			{
				profileData.getOfflinePasswordRules().clearOfflinePasswordRules();
				profileData.clearOfflinePassword(userInputData.m_password, userInputData.m_worxPin,newUserEntropyFlag);
				profileData.updateWorxPinFlags(newWorxPin, newPasswordCaching);
				profileData.updateUserEntropy(newUserEntropyFlag);
			}
			
			// Removes only the cached AD password; the PIN is kept and the new flags are saved.
			if (clearPassword)
			{
				profileData.clearADPassword();
				profileData.updateWorxPinFlags(newWorxPin, newPasswordCaching);
			}
			
			// Vault keys are re-derived from a secret the user has just supplied: the PIN when
			// present, otherwise the AD password. When neither is present the stored entropy flag
			// is not updated, so the same flip is detected again on the next refresh.
			if(userEntropyEnabled||userEntropyDisabled)
			{
				if(userEntropyEnabled)  //userEntropy Enabled
				{
					if(userInputData.m_worxPin!=null) //worxPin Exist
					{
						profileData.updateVaultsEntropyWithExistingPin(profileData.m_account, userInputData.m_worxPin);
						profileData.updateUserEntropy(newUserEntropyFlag);
					}
					else if(userInputData.m_password!=null) //otherwise ADpassword exist
					{
						profileData.updateVaultsEntropyWithADPassword(profileData.m_account, userInputData.m_password);
						profileData.updateUserEntropy(newUserEntropyFlag);
					}
				}
				if(userEntropyDisabled) //userEntropy Disabled
				{
					if(userInputData.m_worxPin!=null) //WorxPin Exist
					{
						profileData.downgradeVaultsEntropyWithExistingPin(profileData.m_account, userInputData.m_worxPin);
						profileData.updateUserEntropy(newUserEntropyFlag);
					}
					else if(userInputData.m_password!=null) //Otherwise ADPassword exist
					{
						profileData.downgradeVaultsEntropyWithExistingADPassword(profileData.m_account, userInputData.m_password);
						profileData.updateUserEntropy(newUserEntropyFlag);
					}
				}
			}
			
			// Rules are stored on every path that does not throw. The expiry check runs only when
			// an offline password is actually saved on the account.
			profileData.getOfflinePasswordRules().updateOfflinePasswordRules(accountInfo.getPasswordRules());
			if(AccountHelper.isOfflinePasswordActuallySaved(profileData.m_account))
			{
				profileData.checkOfflinePasswordExpiry();
			}
		}
	}
	
	/**
	 * Returns true only when the server rules differ from the stored ones and the current PIN
	 * either was not supplied or fails the new rules. Unchanged rules return false without looking
	 * at the PIN. The rule check reports failure by throwing OfflinePasswordException, and it also
	 * consults the stored PIN history.
	 */
	private static boolean shouldChangeWorxPin(ProfileData profileData, AccountInfo accountInfo, SignInActivity.UserInputData userInputData)
	{
		m_logger.i("shouldChangeWorxPin called");
		
		boolean returnValue = false;
		
		//1) Have the offline password rules changed?
		if(profileData.getOfflinePasswordRules().hasRulesChanged(accountInfo.getPasswordRules()))
		{
			try {
				m_logger.i("WorxPin rules have changed on the server");
				//a)Does the old WorxPin comply to the new rules?
				if(userInputData.m_worxPin != null)  //WorxPin Exist.
				{
					// A normal return means the PIN meets the new rules and history. The char
					// array is turned into a String for the check.
					OfflinePasswordHelper.checkPasswordRules
					(new String(userInputData.m_worxPin), AccountHelper.getOfflinePasswordHistory(), accountInfo.getPasswordRules());
					//b)If so, no changes required
					m_logger.i("OldWorxPin satisfies the new changed rules. No need to create a new WorxPin");
					returnValue = false;
				}
				else  //Old WorxPin not available, so it cannot be checked against the new rules
				{
					returnValue = true;
				}
				
			} catch (OfflinePasswordException e) {
				
				m_logger.i("OldWorxPin doesn't satisfy the new changed rules. Need to create a new WorxPin");
				//c)Else a worx Pin change is needed.
				returnValue = true;
			}
		}
		return returnValue;
		
	}
	
	/**
	 * Fetches the account record using the user's input and picks the account whose service record
	 * id matches the profile. It then applies settings in order: crash reporting and logging,
	 * endpoints, offline timer, beacon flag, logon limit, then PIN and entropy reconciliation.
	 * Because the reconciliation can throw to ask for user input, the MDM enrollment check after
	 * it runs only when no PIN prompt is pending.
	 */
	public static void updateAccountRecord(DSClientExecutionContext context, ProfileData profileData, SignInActivity.UserInputData userInputData) throws DeliveryServicesException
	{
		m_logger.i("updateAccountRecord called");
		
		AccountServicesClient accountServicesClient = profileData.getAccountServicesClient(context);
		AccountRecord parser = accountServicesClient.GetAccountRecord(context,userInputData);
		context.throwIfCancelled();
		
		String srid = profileData.m_account.m_serviceRecordId;
		// When no account in the record matches this id, accountInfo is null; the method then only
		// logs and returns normally, updating nothing.
		AccountInfo accountInfo = parser.getAccount(srid);
		
		if (accountInfo != null)
		{
			context.throwIfCancelled();
			// The catch covers the whole settings sequence. A MalformedURLException is converted
			// into a DeliveryServicesException using the code that Result derives from it.
			try {
				Logger.updateCrashReporting(context.getApplicationContext(), accountInfo);
				Logger.updateLoggingEnabled(context.getApplicationContext(), accountInfo);
				DSServiceEndpoints dmEndpoints = accountInfo.getDeliveryServicesEndpoints();
				updateAccountServicesEndpointInformationInDB(profileData,dmEndpoints);
				//Adding Offline Timer 
				updateOfflineTimer(context,accountInfo,profileData);
				//Updating Beacon Checking for auto detection
				updateBeaconCheckFlag(context,accountInfo,profileData);
				updateMaxLogonAttemptsFlag(context,accountInfo,profileData);
				//Refreshing Entropy and ofline password details
				refreshWorxPinAndEntropyDetails(context,accountInfo,profileData,userInputData);
				
				// The enrollment check needs a visible activity. With none, it is skipped and only
				// an error is logged, so a required enrollment is not reported on this run.
				Context appContext = context.getUICallback().getVisibleActivity();
				if(appContext != null)
				{
					
					// Enrollment is demanded only when the server's endpoints require it and the
					// device is not yet enrolled.
					if (dmEndpoints.isMDMEnrollmentRequired() && (!WorkUtils.isMDMEnrolled(appContext)))
					{
						throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMEnrollmentRequired);
					}
				}
				else
				{
					m_logger.e("updateAccountRecord - Context is null");
				}
				
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
				throw new DeliveryServicesException(Result.getErrorCode(mue));
			}
		}
		else
		{
			m_logger.e("Account record was downloaded successfully, but could not find the account having a service record with the given SRID: " + srid);
		}	
	}
	
	/**
	 * Reads the service record from discovery, then fetches endpoints from the optional auth
	 * endpoint service and from the main endpoint service, storing each set on the account
	 * services row. The auth lookup is skipped when the record gives a null or empty auth URL; the
	 * main URL is used without that check.
	 */
	public static void updateEndPointConfiguration(DSClientExecutionContext context, ProfileData profileData)  throws DeliveryServicesException
	{
		m_logger.d("updateEndPointConfiguration called");
		DiscoveryServiceClient discoveryServiceClient = profileData.getDiscoveryServicesClient(context);
		ServiceRecord serviceRecord = discoveryServiceClient.getServiceRecord(context);
		context.throwIfCancelled();				
		
		if(!TextUtils.isEmpty(serviceRecord.m_authEndPointServiceUrl))
		{
			String authEndpointServiceUrl = serviceRecord.m_authEndPointServiceUrl;
			m_logger.d("AuthEndpointserviceUrl = " + authEndpointServiceUrl);
			
			EndpointServiceClient authEndPointServiceClient = profileData.getAuthEndPointServiceClient(context, authEndpointServiceUrl);
			DSServiceEndpoints authEndPoints = authEndPointServiceClient.getEndpointServiceInformation(context);
			updateAccountServicesAuthEndpointInformationInDB(profileData, authEndPoints);
		}
		
		String endpointServiceUrl = serviceRecord.m_endPointServiceUrl;		
		m_logger.d("EndpointserviceUrl = " + endpointServiceUrl);
		
		EndpointServiceClient endPointServiceClient = profileData.getEndPointServiceClient(context, endpointServiceUrl);
		DSServiceEndpoints endPoints = endPointServiceClient.getEndpointServiceInformation(context);
		updateAccountServicesEndpointInformationInDB(profileData,endPoints);
	
		context.throwIfCancelled();		
	}

	/**
	 * Registers the device against the given server with a new client and returns the result
	 * without storing it. A null address skips registration and returns null, so callers must
	 * handle a null result.
	 */
	public static DSDeviceRegistrationResult deviceManagementBootstrap(DSClientExecutionContext context, String serverAddress, DeliveryServiceClient.ISFAuthHandler sfAuthHandler) throws DeliveryServicesException
	{
		m_logger.d("updateEndPointConfiguration called");
		DSDeviceRegistrationResult result = null;
		if (serverAddress != null)
		{
			DeviceManagementServiceClient deviceManagementServiceClient = new DeviceManagementServiceClient(serverAddress, sfAuthHandler);			
			context.throwIfCancelled();		
			result = deviceManagementServiceClient.registerDevice(context);
			context.throwIfCancelled();		
			m_logger.d("Device registraion successful.");			
		}
		return result;
	}
	
	/***
	 * If the profile is marked for device management, registers the device with the server,
	 * or, if it is already registered, sends changed device details (OS version, device identifier) to the server.
	 * @param context
	 * @param profileData
	 * @throws DeliveryServicesException 
	 */
	public static void deviceManagementBootstrap(DSClientExecutionContext context, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("updateEndPointConfiguration called");
		// Profiles not marked for device management do nothing. A stored id other than
		// INVALID_DEVICE_MANAGEMENT_ID means the device is already registered, and only changed
		// details are sent. Otherwise the device is registered and the id, token and properties
		// are handed to onDeviceRegistrationSuccess.
		if(profileData.isProfileMarkedForDeviceManagement())
		{
			DeviceManagementServiceClient dmsClient = profileData.getDeviceManagementClient(context);
			int deviceManagementID = profileData.getDeviceManagementId();
			if (deviceManagementID != ProfileData.INVALID_DEVICE_MANAGEMENT_ID)
			{
				DeviceManagementTable deviceManagementInfo = profileData.getDeviceManagementInfo();				
				m_logger.d("Device is already registered. Check if we need to update device details.");
				DevicePropertiesDto deviceProperties = null;
				boolean bUpdateRequired = false;
				
				//Regarding MDM enrollment and Device ID changes for corresponding device
				Context appContext = Monitor.getAppContext();
				// The mobile identity is compared only when the device is MDM-enrolled and an
				// identity was stored; an empty stored value never triggers an update. For
				// example, stored identity A with current device id B builds a properties object
				// carrying only B.
				if(WorkUtils.isMDMEnrolled(appContext))
				{
					String mobileIdentity = profileData.getDeviceManagementInfo().m_deviceMobileIdentity;
					String zdmDeviceId = WorkUtils.getDeviceId(appContext);
					
					if(!TextUtils.isEmpty(mobileIdentity) && !(mobileIdentity.equals(zdmDeviceId)))
					{
						bUpdateRequired = true;
						deviceProperties = new DevicePropertiesDto(null, null, null, null, zdmDeviceId);
					}
				}
				
				//Regarding OS version change
				String currentOSVersion = DeviceManagementUtility.getCurrentOSVersion();
				// An OS version change is merged into the same properties object when one exists,
				// so a single update request carries both the new identity and the new version.
				if(!(DeviceManagementUtility.isDeviceOSVersionSame(deviceManagementInfo.m_deviceOSVersion, currentOSVersion)))
				{
					bUpdateRequired = true;
					
					if(deviceProperties == null)
					{
						deviceProperties = new DevicePropertiesDto(null, null, null, currentOSVersion, null);
					}
					else
					{
						deviceProperties.setOSVersion(currentOSVersion);
					}
				}
	
				context.throwIfCancelled();		
				// The update request is sent only when something differed. After it succeeds, only
				// the OS version column is written back to the table.
				if (bUpdateRequired)
				{					
					m_logger.d("Device details have to be updated.");
					dmsClient.updateDevice(context, deviceProperties);
					context.throwIfCancelled();		
					//Update the device management table					
					deviceManagementInfo.m_deviceOSVersion = currentOSVersion;
					deviceManagementInfo.update();
				}
			}
			else
			{
				context.throwIfCancelled();		
				// The device is not yet registered here, so it registers now. A cancellation after
				// the request returns stops the task before the result is stored.
				DSDeviceRegistrationResult result = dmsClient.registerDevice(context);
				context.throwIfCancelled();		
				m_logger.d("Device registraion successful.");
				profileData.onDeviceRegistrationSuccess(context, result.deviceID, result.deviceToken ,result.deviceProperties);
			}
		}
	}
	
	/**
	 * Asks the device check service for the device state, by device id when registered and
	 * otherwise by a token hashed with the management server's address. It stores the state in the
	 * table, then turns Unknown, Wipe and Lock into exceptions. For Wipe and Lock the local wipe
	 * or lock runs before the throw, so the caller sees the status after it has taken effect; any
	 * other state returns normally.
	 */
	public static void doDeviceStateCheck(DSClientExecutionContext context, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("doDeviceStateCheck");
		if(profileData.isProfileMarkedForDeviceManagement())
		{
			IDeviceCheckClient dmsClient = profileData.getDeviceCheckClient(context);
			DSDeviceStateCheckResult result;
			int deviceManagementID = profileData.getDeviceManagementId();
			context.throwIfCancelled();		
			if (deviceManagementID != ProfileData.INVALID_DEVICE_MANAGEMENT_ID)
			{
				//Call with New Device Check API
				result = dmsClient.getDeviceStatusUsingDeviceId(context);
			}
			else
			{
				try
				{
					//Call with old hashed Device Check API
					String hashedDeviceToken = DeviceManagementUtility.getHashedDeviceTokenForDeviceManagement(Monitor.getAppContext(), profileData.getDeviceManagementClient(context).getServerAddress());
					result = dmsClient.getDeviceStatusUsingDeviceToken(context, hashedDeviceToken);
				}
				catch (NoSuchAlgorithmException ex)
				{
					ex.printStackTrace();
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
				}
			}
			context.throwIfCancelled();	
			
			DeviceManagementTable deviceMgmtInfo = profileData.getDeviceManagementInfo();
			// The state is stored as its enum ordinal, so reordering the constants of that enum
			// would change what values already stored mean.
			deviceMgmtInfo.m_deviceState = result.deviceState.ordinal();
			deviceMgmtInfo.update();

			switch (result.deviceState)
			{
				case Unknown:
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
				case Wipe:
					handleDeviceWipe(context, profileData);
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusWiped);
				case Lock:
					handleDeviceLock(context, profileData);
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceStatusLocked);
				default:
					break;
			}							
		}
	}
	
	/**
	 * Locks the accounts tied to this profile row. A profile that is not managed is only logged,
	 * and the caller still throws the lock status afterwards.
	 */
	private static void handleDeviceLock(DSClientExecutionContext context, ProfileData profileData)
	{
		m_logger.d("handleDeviceLock Entry");
		try
		{
			ArrayList<String> lockedAccountNamesList = DeviceManagementUtility.handleDeviceLock(context, profileData.getProfileRowId());
			m_logger.d("handleDeviceLock - Number of accounts locked: " + lockedAccountNamesList.size());
		}
		catch (ProfileNotManagedException e)
		{
			m_logger.d("handleDeviceLock - Could not find profile details to lock the device");
		}
	}

	/**
	 * Wipes the accounts tied to this profile row. A profile that is not managed is only logged,
	 * and the caller still throws the wiped status afterwards.
	 */
	private static void handleDeviceWipe(DSClientExecutionContext context, ProfileData profileData)
	{
		m_logger.d("handleDeviceWipe Entry");
		try
		{
			//1) Wipe the device
			ArrayList<String> wipedAccountNamesList = DeviceManagementUtility.handleDeviceWipe(context, profileData.getProfileRowId());
			m_logger.d("handleDeviceWipe - Number of accounts wiped: " + wipedAccountNamesList.size());
		}
		catch (ProfileNotManagedException e)
		{
			m_logger.d("handleDeviceWipe - Could not find profile details to wipe the device");
		}
	}
	
	public static void initializeNetworkLocationInformation(DSClientExecutionContext context, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("initalizeNetworLocationInformation called");
		//If the network location is unkown then we need to recaliberate the network location/AG Address
		if (profileData.getNetworkLocation(context.getApplicationContext()) == NetworkLocationDiscoveryUtil.NetworkLocation.Unknown)
		{
			updateNetworkLocation(context, profileData);
		}
	}
	
	public static void updateNetworkLocation(DSClientExecutionContext context, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("updateNetworkLocation called");
		// Recalibrates unconditionally, unlike initializeNetworkLocationInformation, which calls
		// this only for an Unknown location.
		profileData.doNetworkRecaliberation(context);
	}
	
	public static void startVPNService(DSClientExecutionContext context, ProfileData profileData, ArrayList<String> vpnAllowedAppList)  throws DeliveryServicesException
	{
		m_logger.d("startVPNService called");
		// A new VPN client is created for each call, and the allowed-app list is passed straight
		// to it.
		VPNServiceClient vpnServiceClient = new VPNServiceClient();
		vpnServiceClient.startVPNService(context, profileData, vpnAllowedAppList);
	}
	
	/**
	 * Starts the VPN service with restart enabled, for tunnel restart scenarios.
	 * @param context
	 * @param profileData
	 * @param vpnAllowedAppList
	 * @throws DeliveryServicesException
	 */
	public static void restartVPNService(DSClientExecutionContext context, ProfileData profileData, ArrayList<String> vpnAllowedAppList) throws DeliveryServicesException
	{
		m_logger.d("re-startVPNService called");
		VPNServiceClient vpnServiceClient = new VPNServiceClient();
		// enableRestart is called on the client before startVPNService, so this start is treated
		// as a restart.
		vpnServiceClient.enableRestart();// mark this start as a restart
		vpnServiceClient.startVPNService(context, profileData, vpnAllowedAppList);
	}
	
	public static void stopVPNService(DSClientExecutionContext context, ProfileData profileData)  throws DeliveryServicesException
	{
		m_logger.d("stopVPNService called");
		// Does nothing when the messenger reports no VPN connection.
		if(VpnServiceMessenger.instance().isConnected())
		{
			m_logger.d("stopVPNService VPN connected. Stopping VPN Service");
			
			VPNServiceClient vpnServiceClient = new VPNServiceClient();
			vpnServiceClient.stopVPNService(context, profileData);
		}
	}
	
	public static String getWebLaunchURLIgnoreVPN(DSClientExecutionContext executionContext, String requestUrl, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("getWebLaunchURLIgnoreVPN called");
		String result = requestUrl;
		
		// Rewrites the URL into a one-time gateway ticketing URL when gateway info exists, the
		// gateway session is authenticated and the device is not inside the network, whatever the
		// VPN state. Otherwise requestUrl is returned unchanged. The null check on m_agInfo comes
		// first, so the other conditions are never evaluated without it.
		if (profileData.m_agInfo != null && profileData.m_agInfo.isAuthenticated() && profileData.getNetworkLocation(executionContext.getApplicationContext()) != NetworkLocationDiscoveryUtil.NetworkLocation.Inside) 
		{
			// Logged on to the AG from outside: build the AG one-time ticketing URL, whether or not VPN is connected.
			{
				executionContext.throwIfCancelled();
				result = profileData.getAGTicketingServiceClient(executionContext).getOnetimeUrl(executionContext, requestUrl, false).toExternalForm();
			}
		}
		else
		{
			m_logger.d("getWebLaunchURLIgnoreVPN - no need to re-write the URL. use it as is");
		}
		
		return result;
	}
	
	public static String getWebLaunchURL(DSClientExecutionContext executionContext, String requestUrl, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("getWebLaunchURL called");
		String result = requestUrl;
		
		// Same rule as getWebLaunchURLIgnoreVPN, except that a connected VPN also leaves the URL
		// unchanged. For example, outside with an authenticated gateway and VPN up returns
		// requestUrl as given.
		if (!VpnServiceMessenger.instance().isConnected() && profileData.m_agInfo != null && profileData.m_agInfo.isAuthenticated() && profileData.getNetworkLocation(executionContext.getApplicationContext()) != NetworkLocationDiscoveryUtil.NetworkLocation.Inside) 
		{
			// VPN not connected and logged on to the AG from outside: build the AG one-time ticketing URL.
			{
				executionContext.throwIfCancelled();
				result = profileData.getAGTicketingServiceClient(executionContext).getOnetimeUrl(executionContext, requestUrl, false).toExternalForm();
			}
		}
		else
		{
			m_logger.d("getWebLaunchURL - no need to re-write the URL. use it as is");
		}
		
		return result;
	}
	
	public static void refreshResourceList(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("refreshResourceList called");
		// An empty primary token is taken to mean the user is not logged in, and the refresh is
		// skipped.
		if(!TextUtils.isEmpty(profileData.m_dsInfo.primaryToken.getToken())) //Check whether user is logged in
		{
			profileData.startRefreshResourceListThread(executionContext);
		}
	}
	
	public static void updateRequiredApps(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException
	{
		m_logger.d("updateRequiredApps called");
		
		Context appContext = Monitor.getAppContext();
		// The push runs only with an app context, MDM enrollment and a non-empty primary token.
		// Otherwise the else branch logs which conditions blocked it.
		if (appContext != null && WorkUtils.isMDMEnrolled(appContext) && !TextUtils.isEmpty(profileData.m_dsInfo.primaryToken.getToken())) //Check whether user is logged in
		{
			executionContext.throwIfCancelled();		
			AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(appContext);
			int profileId = profileData.getProfileRowId();
			// Only the profile's required apps not yet installed are considered; an empty list
			// ends the method with a log entry.
			List<Application> notYetInstalledRequiredApps = ApplicationHelper.getNotInstalledRequiredApps(helper, profileId);
	
			if (!notYetInstalledRequiredApps.isEmpty())
			{
				m_logger.d("updateRequiredApps - Number of required apps : " + notYetInstalledRequiredApps.size());
				MDMServiceClient client = profileData.getMDMServiceClient(executionContext);
						
				//Step 1: Check MDM enrollment
				executionContext.throwIfCancelled();		
				EnrollmentCheckResult enrollCheckResult = client.getEnrollmentStatus(executionContext);
				
				// The server's enrollment status decides the next step. Enrollment required but
				// absent throws; not enrolled and not required skips installation with a log
				// entry.
				if(enrollCheckResult.isDeviceEnrollmentRequired() && !enrollCheckResult.isDeviceEnrolled())
				{
					throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMEnrollmentRequired);
				}
							
				//Step 2: If device is enrolled to MDM server, then only go for installation
				if (enrollCheckResult.isDeviceEnrolled())
				{
					executionContext.throwIfCancelled();		
					List<Application> nonMAMApps = new ArrayList<Application>();
					List<Application> mamAppsIconsToBeFetched = new ArrayList<Application>();
					StoreServiceClient storeClient = profileData.getStoreServiceClient(executionContext);
					// Each app is first installed through MDM, then subscribed in the store if it
					// is not yet subscribed or approved, then recorded as installed. Cancellation
					// is checked at the start of each iteration.
					for(final Application application : notYetInstalledRequiredApps)
					{
						executionContext.throwIfCancelled();		
						try
						{
							//First install the app by MDM
							AppInstallDto appDto = new AppInstallDto(application.m_resourcetype, application.m_dsResourceId);						
							client.appInstall(executionContext, appDto);
							executionContext.throwIfCancelled();		
							
							//Then subscribe (if not yet subscribed)
							if (!(StoreFrontUtilities.isSubscribedOrApproved(application.m_dSSubscriptionStatus)))
							{
								DSSubscriptionResult subscriptionResult = storeClient.Subscribe(executionContext, application.m_dsSubscriptionUrl, new SubscriptionUpdateDto("subscribe", "merge", null));				
								// The subscription status and id are stored only when the store
								// returned a response body; otherwise the app keeps its previous
								// subscription fields.
								if (subscriptionResult.subscriptionResponse != null)
								{
									application.m_dSSubscriptionStatus = subscriptionResult.subscriptionResponse.status;
									application.m_dsSubscriptionId = subscriptionResult.subscriptionResponse.subscriptionId;
									application.update();
								}
								executionContext.throwIfCancelled();		
							}
							m_logger.d("updateRequiredApps - Installed application : " + application.m_fName);
							
							// Non-MAM apps are flagged installed on the object and queued for an
							// icon fetch. MAM apps are saved as installer packages, and only those
							// without an icon are queued.
							if (!application.isMAMApp())
							{
								application.m_isInstalled = true;
								nonMAMApps.add(application);
							}
							else
							{
								if (application.m_icon == null)
								{
									mamAppsIconsToBeFetched.add(application);
								}
								MamAppInstallHelper.updateOrInsertMAMInstallerPackage(helper, application.m_mamPackage, application.m_mampkgId, application.m_profileId,
																						3, application.m_dsResourceId,
																						application.m_fName, application.m_icon, application.m_MAMAppDownloadUrl);
								
								// Download progress tracking is registered only when tracking is
								// enabled, the app is not a public store app and an activity is
								// current. The registration and the installing flag are set on the
								// UI thread.
								if (WorkUtils.isAppDownloadTrackEnabled(appContext) && !application.isPublicStoreApp())
								{
									final Application requiredApp = application;
									Activity currAct = ActivitiesManager.getInstance().getCurrentActivity();
									if(currAct != null)
									{
										currAct.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(requiredApp != null)
												{
													AppDownloadProgressHandler appDownloadProgressHandler = new AppDownloadProgressHandler(requiredApp);
													AppDownloadTracker.registerAppDownloadCallback(appDownloadProgressHandler);
													
													requiredApp.m_isInstalling = true;
													requiredApp.update();
												}
											}							
										});
									}
								}
							}
							
							// Runs after each app that was processed without error.
							TellelinHelper.mdmDeploy(appContext);
						} 
						catch (DeliveryServicesException e)
						{
							// Errors that MDMServiceError allows to be ignored move on to the next
							// app. Any other error is rethrown, ending the loop while changes
							// already made for earlier apps stay in place.
							if (MDMServiceError.canIgnoreErrorAndContine(e.getErrorCode()))
							{
								//Go to next app - No action from our side 
								e.printStackTrace();
							}
							else
							{
								throw e;
							}
						}
					}
					//Fetch the icons for the non MAM apps and for the MAM apps that have no icon yet
					if (!nonMAMApps.isEmpty())
					{
						// Icons are fetched in two batches after the loop, so a failure there does
						// not interrupt the installs.
						DSIconsHelper.updateDSIcons(executionContext, profileData.getStoreServiceClient(executionContext), helper, nonMAMApps);
					}
					
					if (!mamAppsIconsToBeFetched.isEmpty())
					{
						DSIconsHelper.updateDSIcons(executionContext, profileData.getStoreServiceClient(executionContext), helper, mamAppsIconsToBeFetched);
					}
				}
				else
				{
					m_logger.d("updateRequiredApps - Device is not enrolled to MDM server. Not pushing required apps");
				}
				
			}
			else
			{
				m_logger.d("updateRequiredApps - No required apps to be installed");
			}
		}
		else
		{
			// A null app context also reaches this branch, and the enrollment check is then called
			// with it.
			m_logger.d("updateRequiredApps MDM enrolled: " + WorkUtils.isMDMEnrolled(appContext));			
			m_logger.d("updateRequiredApps AppC token is empty: " + TextUtils.isEmpty(profileData.m_dsInfo.primaryToken.getToken()));			
		}
	}
	
	public static void switchToGateway(DSClientExecutionContext context, ProfileData profileData, String gatewayToSwitchTo)  throws DeliveryServicesException
	{
		// Does nothing when there is no gateway info or when the target has the same host and port
		// as the current gateway.
		if(profileData.m_agInfo != null && !UriUtils.isHostNameAndPortSame(profileData.m_agInfo.getAccessGatewayAddress(), gatewayToSwitchTo))
		{
			if(profileData.m_agInfo.isAuthenticated())
			{
				// Only an authenticated session asks the user first; shouldSwitchGateway throws
				// user-cancelled itself when the user declines.
				boolean userPermission =  shouldSwitchGateway(context);
				if(!userPermission)
				{
					throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
				}
			}
			
			//Stop the vpn first, as it has to be reconfigured for the new gateway
			stopVPNService(context, profileData);
			// The VPN is stopped before ProfileData switches to the new gateway.
			profileData.switchToGateway(context, gatewayToSwitchTo);
		}
	}

	public static void doAuthenticateWithAG(DSClientExecutionContext context, ProfileData profileData, SignInActivity.UserInputData userInputData) throws DeliveryServicesException
	{
		// Authenticates only when the device is not inside the network and either no gateway info
		// exists or the session is not logged on to the preferred gateway named by the custom auth
		// args.
		if(profileData.getNetworkLocation(context.getApplicationContext()) != NetworkLocationDiscoveryUtil.NetworkLocation.Inside && (profileData.m_agInfo == null || !isLoggedOnToPrefferedAG(profileData, context)))
		{
			profileData.authenticateWithAG(context, userInputData);
		}
	}
	
	public static boolean isConfiguredWithPrefferedAG(ProfileData profileData, String agFQDN)
	{	
		// False when there is no gateway info. Otherwise true unless a non-empty FQDN is given
		// whose host or port differs; a null or empty FQDN accepts any configured gateway. For
		// example, FQDN a:443 against configured b:443 gives false.
		boolean result = false;
		
		if(profileData.m_agInfo != null)
		{
			if(!TextUtils.isEmpty(agFQDN) && !UriUtils.isHostNameAndPortSame(agFQDN, profileData.m_agInfo.getAccessGatewayAddress()))
			{
				result = false;
			}
			else
				result = true;
		}
		
		return result;
	}

	/**
	 * Note: We will not verify that VPN is connected or not. If we are already logged on to the corporate AG then
	 * the user logs on again to another corporate AG, then vpn may get switched to the new gateway.
	 * @param profileData
	 * @param agFQDN
	 * @return true if configured with the preferred AG and authenticated to it
	 */
	public static boolean isLoggedOnToPrefferedAG(ProfileData profileData, String agFQDN)
	{
		boolean result = false;
		
		boolean bIsConfiguredWithPrefferedAG = isConfiguredWithPrefferedAG(profileData, agFQDN);
		// Being configured with the preferred gateway is not enough; the gateway session must also
		// be authenticated.
		result = bIsConfiguredWithPrefferedAG && profileData.m_agInfo != null && profileData.m_agInfo.isAuthenticated();
		
		return result;
	}
	
	public static boolean isLoggedOnToPrefferedAG(ProfileData profiledata, DSClientExecutionContext context)
	{
		// The preferred FQDN comes from the context's custom auth args. Without them, null is
		// passed, which accepts any configured gateway.
		AuthCustomArgs authArgs = context.getCustomAuthArgs();
		return isLoggedOnToPrefferedAG(profiledata, authArgs != null ? authArgs.getAuthenticationAGFQDN() : null);
	}
	
	public static void checkIfAuthenticationRequired(DSClientExecutionContext context, ProfileData profileData) throws DeliveryServicesException
	{
		// Resolves the network location first, so the inside or outside test below sees a
		// recalibrated value instead of Unknown.
		initializeNetworkLocationInformation(context, profileData);
		
		if(profileData.m_agInfo == null || profileData.getNetworkLocation(context.getApplicationContext()) == NetworkLocationDiscoveryUtil.NetworkLocation.Inside)
		{
			// With no gateway, or when inside, the account record is fetched directly. Outside
			// with a gateway, an unauthenticated session throws AG-authentication-failed and an
			// authenticated one probes the account URL through the gateway.
			checkAccountRecordFetch(context, profileData);
		}
		else
		{
			if(!profileData.m_agInfo.isAuthenticated())
			{
				throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationFailed);
			}
			else
			{
				checkAccountUrlFetch(context, profileData);
			}
		}
	}
	
	public static boolean shouldSwitchGateway(DSClientExecutionContext context) throws DeliveryServicesException
	{
		// The answer comes back through this MutableBoolean, which only the proceed callback sets
		// to true. If it reads false afterwards, user-cancelled is thrown, so the method never
		// returns false.
		final MutableBoolean bSwitchGateway = new MutableBoolean();
		try
		{
			// Both dialog callbacks notify the waiting background side through the completion
			// callback. With no visible activity, no dialog is shown and neither callback runs.
			context.getUICallback().runOnUiThread(new IUIActivityThreadRunnable() {

				@Override
				public void run(IUIActivityCallback uiCallback, IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback callback) {
					Activity activity = uiCallback.getVisibleActivity();
					if(activity != null)
					{
						Context appContext = activity;
						String errorString = appContext.getString(R.string.gatewaySwitchWarning);
						com.tellelin.avenger.android.util.Utils.displayAlertWithOkCancelInAgent(activity, errorString, 
								new com.tellelin.avenger.android.util.Utils.IOnDialogCanceled() 
								{

									@Override
									public void onDialogCanceled() 
									{
										//User wants to proceed
										bSwitchGateway.setValue(true);
										callback.notifyBackgroundThreadOnCompletion();
									}
								}, 
								new com.tellelin.avenger.android.util.Utils.IOnDialogCanceled() 
								{

									@Override
									public void onDialogCanceled() 
									{
										callback.notifyBackgroundThreadOnCompletion();
									}
								});
					}
				}});
		}
		catch (DeliveryServicesException ex)
		{
			// A DeliveryServicesException from the UI hand-off is treated as a user cancel.
			bSwitchGateway.setValue(false);	//Consider if user cancels the operation
		}
		
		// If user did not select to continue, throw exception!
		if(!bSwitchGateway.getValue())
		{
			throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
		}
		
		return bSwitchGateway.getValue();
	}
	
	public static void updateOfflinePassword(ProfileData profileData,boolean m_OfflinePasswordRequired,boolean m_passwordAllowedSave,String oldPassword, String newPassword, String newPasswordRepeated, EnumMap<PasswordRules.Rules, String> m_Rules) throws DeliveryServicesException
	{
		m_logger.d("updateOfflinePassword called : m_OfflinePasswordRequired = " + m_OfflinePasswordRequired+" m_passwordAllowedSave="+m_passwordAllowedSave);

		// Checks run in order: new value non-empty, both entries match, old PIN valid with expiry
		// ignored, new differs from old, then rules and history. Each failure throws
		// OfflinePasswordException with a reason string for the UI.
		if (TextUtils.isEmpty(newPassword))
		{
			throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOfflinePasswordCannotbeEmpty));
		}
		
		if (!newPassword.equals(newPasswordRepeated))
		{
			throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strEnteredPasswordsDoNotMatch));
		}
		
		if (!profileData.validateWorxPinWithoutExpiryCheck(oldPassword))
		{
			throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOldPasswordDoesNotMatch));
		}
		
		if (newPassword.equals(oldPassword))
		{
			throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strhistoryError));
		}
		
		// With server rules supplied, the new PIN is checked against them, and the flags and rules
		// are stored before the password is changed. Without them, the stored rules are used and
		// the flags are left alone. In both cases the history length is read from the stored
		// rules, which already hold the new ones on the first path.
		if(m_Rules != null)
		{
			OfflinePasswordHelper.checkPasswordRules(newPassword, AccountHelper.getOfflinePasswordHistory(),m_Rules);
			profileData.updateWorxPinFlags(m_OfflinePasswordRequired, m_passwordAllowedSave);
			profileData.getOfflinePasswordRules().updateOfflinePasswordRules(m_Rules);
			AccountHelper.changeOfflinePassword(profileData.m_account, oldPassword, newPassword, profileData.getOfflinePasswordRules().getOfflinePasswordHistoryLength());
		}
		else
		{
			profileData.getOfflinePasswordRules().checkPasswordRules(newPassword, AccountHelper.getOfflinePasswordHistory());
			AccountHelper.changeOfflinePassword(profileData.m_account, oldPassword, newPassword, profileData.getOfflinePasswordRules().getOfflinePasswordHistoryLength());
		}
		
		
	}		
	
	public static void recreateOfflinePassword(ProfileData profileData,boolean worxPinFlagEnabled,boolean passwordCachingFlagEnabled,boolean userEntropyChanged ,String newWorxPin, String newWorxPinRepeated, String adPassword, EnumMap<PasswordRules.Rules, String> m_Rules, DSClientExecutionContext executionContext) throws DeliveryServicesException
	{
		m_logger.d("recreateOfflinePassword called : worxPinFlagEnabled = " + worxPinFlagEnabled+", passwordCachingFlagEnabled="+passwordCachingFlagEnabled+", userEntropyChanged="+userEntropyChanged);

		// Sets a new PIN without asking for the old one; a logged-in profile is required instead.
		// Checks run in order: non-empty, entries match, logged in, then rules and history. Each
		// failure throws OfflinePasswordException with a reason string.
		if (TextUtils.isEmpty(newWorxPin))
		{
			throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOfflinePasswordCannotbeEmpty));
		}
		
		if (!newWorxPin.equals(newWorxPinRepeated))
		{
			throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strEnteredPasswordsDoNotMatch));
		}	
		
		if (!profileData.isLoggedIn())
		{
			throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOfflinePasswordResetLoginRequired));
		}		
		
		// With server rules, the flags, entropy setting and rules are stored before the password
		// is recreated. Without them, only the stored rules are checked. The AD password is passed
		// as a char array, or as null when absent.
		if(m_Rules != null)
		{
			OfflinePasswordHelper.checkPasswordRules(newWorxPin, AccountHelper.getOfflinePasswordHistory(),m_Rules);
			profileData.updateWorxPinFlags(worxPinFlagEnabled, passwordCachingFlagEnabled);
			profileData.updateUserEntropy(userEntropyChanged);
			profileData.getOfflinePasswordRules().updateOfflinePasswordRules(m_Rules);
			AccountHelper.recreateOfflinePassword(profileData.m_account, newWorxPin, adPassword != null ? adPassword.toCharArray() : null, userEntropyChanged,executionContext);
			
		}
		else
		{
			profileData.getOfflinePasswordRules().checkPasswordRules(newWorxPin, AccountHelper.getOfflinePasswordHistory());
			AccountHelper.recreateOfflinePassword(profileData.m_account, newWorxPin, adPassword != null ? adPassword.toCharArray() : null, userEntropyChanged,executionContext);
		}
		
	}
	
}

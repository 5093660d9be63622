/*
 * Runs profile operations for one stored profile, with one cached controller per profile row id in
 * a static map that getInstance fills and removeController empties. Callers pass a bitmask of
 * ProfileOperation flags, either raw or from a ProfileControllerConstants preset.
 * processOperationBits first adds the operations that each requested one depends on.
 * doOperation_internal then runs the matching steps in a fixed order, whatever order the bits were
 * combined in. Every step works on the same ProfileData loaded when the controller was created,
 * and a cancellation check runs before each step.
 */
package com.pelvaro.work.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

//hold one controller per profile
public class ProfileController
{
	private static final Logger	m_logger	= Logger.getLogger(ProfileController.class);

	private ProfileData			m_profileData;
	private AndroidDatabaseHelper		m_helper;

	/**
	 * Keyed by profile row id, with Integer keys in a HashMap rather than a SparseArray. A
	 * controller stays cached, along with the ProfileData it loaded, until removeController drops
	 * it. Both static methods that touch the map are synchronized on the class.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, ProfileController>	m_controllers	= new HashMap<Integer, ProfileController>();

	/**
	 * Each flag is a distinct bit from 1L << 0 to 1L << 13, so any set combines with | and is
	 * tested with &. The numeric value of a flag has no bearing on when its step runs;
	 * doOperation_internal fixes that order.
	 */
	public static class ProfileOperation
	{
		public static long	DetectNetworkLocation				= 1L << 0;

		public static long	RecalibrateNetworkLocation			= 1L << 1;

		public static long	LoginToAccessGateway				= 1L << 2;

		public static long	RefreshAccountRecordInformation		= 1L << 3;

		public static long	RefreshEndpointServiceInformation	= 1L << 4;

		public static long	CheckDeviceStatus					= 1L << 5;

		public static long	RegisterOrUpdateDeviceWithMAMServer	= 1L << 6;

		public static long	CheckMDMEnrollmentStatus			= 1L << 7;

		public static long	StartVPNService						= 1L << 8;

		public static long	InitializeAccountRecordInformation	= 1L << 9;

		public static long	InitializeEndpointServiceInformation	= 1L << 10;

		public static long	LogOff								= 1L << 11;

		public static long	StopVPNService						= 1L << 12;

		public static long	RefreshResourceList					= 1L << 13;
	}

	/**
	 * Private so controllers are made only through getInstance, which loads the ProfileData and
	 * caches the result.
	 */
	private ProfileController(ProfileData profileData, AndroidDatabaseHelper helper)
	{
		m_profileData = profileData;
		m_helper = helper;// for fetching DB values of VpnAllowed Apps
	}

	/**
	 * Returns the cached controller for the row id, or else loads the profile from the database,
	 * wraps it and caches it. An invalid row id throws StatusProfileNotFound before the map is
	 * touched. A second call with the same id returns the same object, so a profile is not
	 * reloaded until removeController is called.
	 */
	public static synchronized ProfileController getInstance(Context context, int profileRowId) throws DeliveryServicesException
	{
		ProfileController controller;
		if (profileRowId == ProfileData.INVALID_ROW_ID)
		{
			throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
		}

		if (m_controllers.containsKey(profileRowId))
		{
			controller = m_controllers.get(profileRowId);
		}
		else
		{
			AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
			ProfileData profileData = ProfileManager.getProfile(helper, profileRowId);
			controller = new ProfileController(profileData, helper);
			m_controllers.put(profileRowId, controller);
		}
		return controller;
	}

	public ProfileData getProfileData()
	{
		return m_profileData;
	}

	/**
	 * Call to remove the controller
	 */
	public static synchronized void removeController(int profileRowID)
	{
		m_logger.d("removeController called for profileID : " + String.valueOf(profileRowID));
		// After removal, the next getInstance for this id loads the profile from the database
		// again.
		m_controllers.remove(profileRowID);
	}

	/**
	 * Do an operation on the controller
	 * 
	 * @param operationsBitmask
	 */
	public void doOperation(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		// All three overloads share one path: expand the bitmask, log it before and after, then
		// run the steps. This overload takes raw ProfileOperation bits and passes no user input.
		m_logger.d("doOperation called for : operationsBitmask = " + operationsBitmask + ", profileID =" + m_profileData.getProfileRowId());
		long postProcessedOperationBits = processOperationBits(operationsBitmask);
		m_logger.d("doOperation called for : postProcessedOperationBits = " + postProcessedOperationBits + ", profileID =" +
			m_profileData.getProfileRowId());
		doOperation_internal(context, postProcessedOperationBits, null);
	}

	/**
	 * Do an operation on the controller
	 * 
	 * @param profileControllerConstants
	 */
	public void doOperation(DSClientExecutionContext context, ProfileControllerConstants profileControllerConstants) throws DeliveryServicesException
	{
		m_logger.d("doOperation called for : operationsBitmask = " + profileControllerConstants.toString() + ", profileID =" +
				m_profileData.getProfileRowId());
		long postProcessedOperationBits = processOperationBits(profileControllerConstants.m_operationsBitmask);
		m_logger.d("doOperation called for : postProcessedOperationBits = " + postProcessedOperationBits + ", profileID =" +
				m_profileData.getProfileRowId());
		doOperation_internal(context, postProcessedOperationBits, null);
	}

	/**
	 * Do an operation on the controller with user input data
	 * 
	 * @param context
	 * @param profileControllerConstants
	 * @param userInputData
	 * @throws DeliveryServicesException
	 */
	public void doOperation(DSClientExecutionContext context, ProfileControllerConstants profileControllerConstants,
		SignInActivity.UserInputData userInputData) throws DeliveryServicesException
	{
		m_logger.d("doOperation called for : operationsBitmask = " + profileControllerConstants.toString() + ", profileID =" +
			m_profileData.getProfileRowId());
		long postProcessedOperationBits = processOperationBits(profileControllerConstants.m_operationsBitmask);
		m_logger.d("doOperation called for : postProcessedOperationBits = " + postProcessedOperationBits + ", profileID =" +
			m_profileData.getProfileRowId());
		// Only this overload hands user input on to the AG login and account record steps.
		doOperation_internal(context, postProcessedOperationBits, userInputData);
	}

	/**
	 * Adds the operations that a requested one depends on and returns the widened mask. The checks
	 * run top to bottom, so a bit added by an earlier block can trigger a later one. Example:
	 * MAM_APP_LAUNCH_PRE_CONDITION is 512|1024|64 = 1600. If the account record is not yet
	 * initialized, LoginToAccessGateway (4) is added, then DetectNetworkLocation (1), giving 1605.
	 * If it is initialized, the mask stays 1600.
	 */
	private long processOperationBits(long operationsBitmask)
	{
		if ((operationsBitmask & ProfileOperation.RefreshResourceList) != 0)
		{
			// An empty primary token is taken as no earlier sign-in, so both refresh bits are
			// added. The account record bit then pulls in AG login and network detection further
			// down.
			if (TextUtils.isEmpty(m_profileData.m_dsInfo.primaryToken.getToken()))
			{
				// the token is empty, this means that there was no authentication done earlier, we need to enforce a refresh
				operationsBitmask = operationsBitmask | ProfileOperation.RefreshEndpointServiceInformation;

				// ie : we should be logged in with Sf
				operationsBitmask = operationsBitmask | ProfileOperation.RefreshAccountRecordInformation;
			}
		}

		if (((operationsBitmask & ProfileOperation.RegisterOrUpdateDeviceWithMAMServer) != 0) ||
			((operationsBitmask & ProfileOperation.InitializeEndpointServiceInformation) != 0) ||
			((operationsBitmask & ProfileOperation.CheckMDMEnrollmentStatus) != 0))
		{
			// the device registration requires user to be authenticated, add this operation
			operationsBitmask = operationsBitmask |
					ProfileOperation.InitializeAccountRecordInformation;
		}

		// logon op, initialize account record op, startVPN needs agAuth also. add loginat AG op is not set.
		if (((operationsBitmask & ProfileOperation.RefreshAccountRecordInformation) != 0) ||
			(((operationsBitmask & ProfileOperation.InitializeAccountRecordInformation) != 0) && !m_profileData.isAccountRecordInitialized())||
			((operationsBitmask & ProfileOperation.StartVPNService) != 0))
		{
			// InitializeAccountRecordInformation only counts while the account record is not
			// initialized, the same test accountRecordRefreshManager uses. An already-initialized
			// record therefore does not force a new AG login.
			operationsBitmask = operationsBitmask |
					ProfileOperation.LoginToAccessGateway;
		}

		if ((operationsBitmask & ProfileOperation.LoginToAccessGateway) != 0)
		{
			// Network detection is added with every AG login, so the detect step, which runs
			// first, precedes the login.
			operationsBitmask = operationsBitmask | ProfileOperation.DetectNetworkLocation;
		}

		// if logoff operation to be done stop vpn also
		if ((operationsBitmask & ProfileOperation.LogOff) != 0)
		{
			// vpnServiceManager checks StartVPNService first, so if the caller also set that bit,
			// this stop is not performed.
			operationsBitmask = operationsBitmask |
					ProfileOperation.StopVPNService;
		}

		// if CheckMDMEnrollmentStatus operation to be done refresh endpointService and account record
		if (((operationsBitmask & ProfileOperation.CheckMDMEnrollmentStatus) != 0))
		{
			// This block comes after the login and detection checks above, so it sets those two
			// bits itself instead of relying on them. Example: APP_UNINSTALL_MDM_PRE_CONDITION
			// with an empty token gains bits 8, 16, 4 and 1.
			if (TextUtils.isEmpty(m_profileData.m_dsInfo.primaryToken.getToken()))// if not logged in
			{
				operationsBitmask = operationsBitmask | ProfileOperation.RefreshAccountRecordInformation;
				operationsBitmask = operationsBitmask | ProfileOperation.RefreshEndpointServiceInformation;
				// the account record refresh needs AG login and network detection
				operationsBitmask = operationsBitmask | ProfileOperation.LoginToAccessGateway;
				operationsBitmask = operationsBitmask | ProfileOperation.DetectNetworkLocation;
			}
		}

		return operationsBitmask;
	}

	/**
	 * Each step is a no-op unless its bit is set. Network location comes before AG login, and
	 * login comes before the account record, endpoint, registration and VPN steps. The
	 * cancellation check before each step lets a cancelled context stop the chain before the next
	 * step, leaving steps already done in place.
	 */
	private void doOperation_internal(DSClientExecutionContext context, long operationsBitmask, SignInActivity.UserInputData userInputData)
			throws DeliveryServicesException
	{
		context.throwIfCancelled();
		networkLocationOperationManager(context, operationsBitmask);

		context.throwIfCancelled();
		mamDeviceStateCheckManager(context, operationsBitmask);

		context.throwIfCancelled();
		agAuthenticationManager(context, operationsBitmask, userInputData);

		context.throwIfCancelled();
		accountRecordRefreshManager(context, operationsBitmask, userInputData);

		context.throwIfCancelled();
		endpointServiceInfoRefreshManager(context, operationsBitmask);

		// register device
		context.throwIfCancelled();
		mamDeviceRegisterOrUpdateManager(context, operationsBitmask);

		// start or stop the VPN Service
		context.throwIfCancelled();
		vpnServiceManager(context, operationsBitmask);

		context.throwIfCancelled();
		checkLogOff(context, operationsBitmask);
		// checking for MDM enrollment status
		context.throwIfCancelled();
		mdmDeviceManager(context, operationsBitmask);
		// Refresh Resource list of the Endpoint
		context.throwIfCancelled();
		resourceListRefreshManager(context, operationsBitmask);
	}

	/**
	 * Full detection wins over recalibration. RecalibrateNetworkLocation is honoured only when
	 * DetectNetworkLocation is absent, and processOperationBits adds Detect whenever AG login is
	 * requested.
	 */
	private void networkLocationOperationManager(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		// network detection to be performed
		if ((operationsBitmask & ProfileOperation.DetectNetworkLocation) != 0)
		{
			ProfileHelper.initializeNetworkLocationInformation(context, m_profileData);
		}
		else if ((operationsBitmask & ProfileOperation.RecalibrateNetworkLocation) != 0)
		{
			ProfileHelper.updateNetworkLocation(context, m_profileData);
		}
	}

	private void agAuthenticationManager(DSClientExecutionContext context, long operationsBitmask, SignInActivity.UserInputData userInputData)
			throws DeliveryServicesException
	{
		// authentication
		if ((operationsBitmask & ProfileOperation.LoginToAccessGateway) != 0)
		{
			// userInputData is null when the call came through either overload without user input.
			ProfileHelper.doAuthenticateWithAG(context, m_profileData, userInputData);
		}
	}

	private void accountRecordRefreshManager(DSClientExecutionContext context, long operationsBitmask, SignInActivity.UserInputData userInputData)
			throws DeliveryServicesException
	{
		if (((operationsBitmask & ProfileOperation.RefreshAccountRecordInformation) != 0) ||
			(((operationsBitmask & ProfileOperation.InitializeAccountRecordInformation) != 0) && !m_profileData.isAccountRecordInitialized()))
		{
			// RefreshAccountRecordInformation runs this whenever it is set.
			// InitializeAccountRecordInformation runs it only until the record is initialized, so
			// presets with that bit do no work here on later calls.
			ProfileHelper.updateAccountRecord(context, m_profileData, userInputData);
		}
	}

	private void endpointServiceInfoRefreshManager(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		if (((operationsBitmask & ProfileOperation.RefreshEndpointServiceInformation) != 0) ||
			(((operationsBitmask & ProfileOperation.InitializeEndpointServiceInformation) != 0) && !m_profileData.isEndPointConfigInitialized()))
		{
			// Same pattern as the account record: Refresh runs whenever set, Initialize only until
			// the endpoint configuration is initialized.
			ProfileHelper.updateEndPointConfiguration(context, m_profileData);
		}
	}

	// for checkWhitelist and BlockedStateCheck
	private void mamDeviceStateCheckManager(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		if ((operationsBitmask & ProfileOperation.CheckDeviceStatus) != 0)
		{
			ProfileHelper.doDeviceStateCheck(context, m_profileData);
		}
	}

	private void mamDeviceRegisterOrUpdateManager(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		if ((operationsBitmask & ProfileOperation.RegisterOrUpdateDeviceWithMAMServer) != 0)
		{
			ProfileHelper.deviceManagementBootstrap(context, m_profileData);
		}
	}

	// method for mdm device enrollment checks
	private void mdmDeviceManager(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		if ((operationsBitmask & ProfileOperation.CheckMDMEnrollmentStatus) != 0)
		{
			// Runs after login and after the account and endpoint refreshes that
			// processOperationBits adds when the primary token is empty.
			m_profileData.getMDMServiceClient(context).getEnrollmentStatus(context);
		}
	}

	/**
	 * Start takes precedence: when StartVPNService is set, StopVPNService is ignored. A start
	 * request is dropped without error when the network location is Inside, the gateway info is
	 * missing, or the gateway is not authenticated.
	 */
	private void vpnServiceManager(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		// start VPN Service
		if ((operationsBitmask & ProfileOperation.StartVPNService) != 0)
		{
			// Start vpn only for outside location
			if ((m_profileData.getNetworkLocation(context.getApplicationContext()) != NetworkLocationDiscoveryUtil.NetworkLocation.Inside) &&
					(m_profileData.m_agInfo != null) && (m_profileData.m_agInfo.isAuthenticated()))// AG must be authenticated
			{
				// The allowed-app list is looked up per profile row id and gateway address through
				// the database helper the controller holds.
				ArrayList<String> list = MAMDBHelper.getVpnAllowedApps(context.getApplicationContext(), m_helper,
					m_profileData.getProfileRowId(), m_profileData.m_agInfo.getAccessGatewayAddress());

				ProfileHelper.startVPNService(context, m_profileData, list);
			}
		}
		else if ((operationsBitmask & ProfileOperation.StopVPNService) != 0)
		{
			ProfileHelper.stopVPNService(context, m_profileData);
		}
	}

	private void checkLogOff(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		// logoff
		if ((operationsBitmask & ProfileOperation.LogOff) != 0)
		{
			// Runs after vpnServiceManager, so the StopVPNService bit that processOperationBits
			// adds for LogOff has already been handled.
			m_profileData.LogOff(context);
		}
	}

	private void resourceListRefreshManager(DSClientExecutionContext context, long operationsBitmask) throws DeliveryServicesException
	{
		// Refresh Resource list of the Endpoint
		if ((operationsBitmask & ProfileOperation.RefreshResourceList) != 0)
		{
			// Runs last, after any endpoint and account refreshes that processOperationBits added
			// because the primary token was empty.
			ProfileHelper.refreshResourceList(context, m_profileData);
		}
	}

}

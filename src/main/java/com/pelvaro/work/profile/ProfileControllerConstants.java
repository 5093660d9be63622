/*
 * Names fixed sets of ProfileOperation flags that callers pass to ProfileController.doOperation
 * instead of building masks by hand. Each constant stores its OR-ed mask, which
 * processOperationBits then widens with dependencies. WEB_SAAS_APP_LAUNCH_PRE_CONDITION,
 * HDX_APP_LAUNCH_PRE_CONDITION and LAUNCH_WEB_STORE_PRE_CONDITION hold identical bits:
 * 1|4|32|64|512|1024 = 1637.
 */
package com.pelvaro.work.profile;

public enum ProfileControllerConstants
{
	WEB_SAAS_APP_LAUNCH_PRE_CONDITION(ProfileController.ProfileOperation.DetectNetworkLocation |
		ProfileController.ProfileOperation.LoginToAccessGateway |
		ProfileController.ProfileOperation.InitializeAccountRecordInformation |
		ProfileController.ProfileOperation.InitializeEndpointServiceInformation |
		ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer |
		ProfileController.ProfileOperation.CheckDeviceStatus),

	/**
	 * The 1637 set plus StartVPNService (256), giving 1893.
	 */
	VPN_WEB_SAAS_APP_LAUNCH_PRE_CONDITION(ProfileController.ProfileOperation.DetectNetworkLocation |
			ProfileController.ProfileOperation.LoginToAccessGateway |
			ProfileController.ProfileOperation.InitializeAccountRecordInformation |
			ProfileController.ProfileOperation.InitializeEndpointServiceInformation |
			ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer |
			ProfileController.ProfileOperation.CheckDeviceStatus |
			ProfileController.ProfileOperation.StartVPNService),

	/**
	 * 512|1024|64 = 1600, with no AG login bit. processOperationBits adds login and detection only
	 * while the account record is uninitialized.
	 */
	MAM_APP_LAUNCH_PRE_CONDITION(ProfileController.ProfileOperation.InitializeAccountRecordInformation |
		ProfileController.ProfileOperation.InitializeEndpointServiceInformation |
		ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer),

	HDX_APP_LAUNCH_PRE_CONDITION(ProfileController.ProfileOperation.DetectNetworkLocation |
			ProfileController.ProfileOperation.LoginToAccessGateway |
			ProfileController.ProfileOperation.InitializeAccountRecordInformation |
			ProfileController.ProfileOperation.InitializeEndpointServiceInformation |
			ProfileController.ProfileOperation.CheckDeviceStatus |
			ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer),

	/**
	 * 1600 plus CheckDeviceStatus (32), giving 1632.
	 */
	PROFILE_LOAD_PRE_CONDITION(ProfileController.ProfileOperation.InitializeAccountRecordInformation |
		ProfileController.ProfileOperation.InitializeEndpointServiceInformation |
		ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer |
		ProfileController.ProfileOperation.CheckDeviceStatus),
	LAUNCH_WEB_STORE_PRE_CONDITION(ProfileController.ProfileOperation.DetectNetworkLocation |
			ProfileController.ProfileOperation.LoginToAccessGateway |
			ProfileController.ProfileOperation.InitializeAccountRecordInformation |
			ProfileController.ProfileOperation.InitializeEndpointServiceInformation |
			ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer |
			ProfileController.ProfileOperation.CheckDeviceStatus),
	/**
	 * 2048 on its own. processOperationBits adds StopVPNService, so it runs as 6144, the same mask
	 * DELETING_ACCOUNT states directly.
	 */
	LOG_OFF(ProfileController.ProfileOperation.LogOff),
	/**
	 * Uses RefreshAccountRecordInformation rather than Initialize, so the account record is
	 * fetched even when already initialized: 1|4|8|32|64 = 109.
	 */
	LOG_ON(ProfileController.ProfileOperation.DetectNetworkLocation |
			ProfileController.ProfileOperation.LoginToAccessGateway |
			ProfileController.ProfileOperation.RefreshAccountRecordInformation |
			ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer |
			ProfileController.ProfileOperation.CheckDeviceStatus),
	DELETING_ACCOUNT(ProfileController.ProfileOperation.StopVPNService | ProfileController.ProfileOperation.LogOff),
	/**
	 * 1024|64|8192 = 9280. With an empty primary token, RefreshResourceList also brings in both
	 * refresh bits, AG login and detection.
	 */
	REFRESH_APPS_LIST(ProfileController.ProfileOperation.InitializeEndpointServiceInformation |
			ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer | ProfileController.ProfileOperation.RefreshResourceList),
	/**
	 * The 1637 set plus CheckMDMEnrollmentStatus (128), giving 1765.
	 */
	APP_UNINSTALL_MDM_PRE_CONDITION(ProfileController.ProfileOperation.DetectNetworkLocation |
			ProfileController.ProfileOperation.LoginToAccessGateway |
			ProfileController.ProfileOperation.InitializeAccountRecordInformation |
			ProfileController.ProfileOperation.InitializeEndpointServiceInformation |
			ProfileController.ProfileOperation.RegisterOrUpdateDeviceWithMAMServer |
			ProfileController.ProfileOperation.CheckDeviceStatus | ProfileController.ProfileOperation.CheckMDMEnrollmentStatus);

	ProfileControllerConstants(long operationsBitmask)
	{
		this.m_operationsBitmask = operationsBitmask;
	}

	/**
	 * Package-private so ProfileController can read it. The ProfileOperation values are copied in
	 * when the enum is initialized.
	 */
	long	m_operationsBitmask;
}

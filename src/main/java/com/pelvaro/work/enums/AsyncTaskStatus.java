package com.pelvaro.work.enums;

/**
 * Java gives each constant an ordinal from its position and a name() equal to its identifier.
 * Adding constants at the end keeps every existing ordinal. Inserting, removing or reordering
 * constants shifts every later ordinal, and renaming one changes what name() and valueOf use, so
 * any value kept by ordinal or name would no longer match.
 */
public enum AsyncTaskStatus {
	/**
	 * As the first constant, this has ordinal 0.
	 */
	StatusSuccess,
	StatusUserPromptedAuthenticationSuccess,
	StatusKeyManagementException, // occurs when new SSLContext is trying to initialize with trust/key manager
	StatusNoSuchAlgorithmException, // occurs when instantiating TrustManagerFactory
	StatusKeyStoreException, // occurs when instantiating TrustManagerFactory
	StatusMalformedUrlException, 
	StatusIOException, 
	StatusParserConfigurationException, 
	StatusSAXException, 
	StatusParsingConfigXMLFailed, 
	StatusFactoryConfiurationError, 
	StatusParsingAppEnumXMLFailed,
	StatusUnknownLocalIP,
	StatusSSLCertificateRejected, //generalized SSL cert rejected error
	StatusSSLProtocolException,
	StatusSSLException,
	StatusInvalidAddress,
	StatusBadCredentials,
	StatusSocketTimeout,
	StatusResourceUnavailable,
	StatusApplicationRemoved,
	StatusActiveSessionLimitReached,
	StatusErrorOther,
	StatusInvalidICAFileReceived,
	StatusErrorUnauthorized,
	StatusErrorForbidden, //used for the HTTP 403 response status code
	StatusWorkstationConnectionRefused, //occurs when the received ICA file contains a workstation we cannot connect to
	StatusWorkstationInMaintenance, //occurs when the destination workstation is in maintenance mode
	StatusOutOfMemory,
	StatusFileNotFound,
	StatusURISyntaxException,
	StatusTransformerException,
	StatusClientUninitializedException,
	StatusXPathException,
	StatusErrorUnexpectedContentTypeResponse,
	StatusErrorUnexpectedProtocolChoiceResponse,
	StatusErrorUnsupportedAuthProtocol,
	StatusErrorUnsupportedLaunchProtocol,
	StatusErrorUnexpectedChallenge,
	/**
	 * WebStoreClient throws this for any success response whose status code is not 200, for both
	 * the launch and the stock take requests.
	 */
	StatusErrorUnexpectedResourcesResponse,
	StatusErrorWorkflowApprovalPending,
	StatusErrorResourceNotSupportedOnPlatform,
	StatusErrorResourceNotAllowedExcludedDevice,
	StatusErrorResourceNotSupported,
	StatusErrorResourceInvalidConfiguration,
	StatusErrorResourceDisabled,
	StatusErrorResourceSubscriptionStatusInvalid,
	StatusErrorResourceSubscriptionStatusDenied, //Used when "EntitledResourceSet.subscriptionStatus" returned as "denied"
	StatusErrorResourceSubscriptionStatusUnknown, 
	StatusErrorResourceSubscriptionDisabled,
	StatusErrorResourcePolicyCheckFailed,
	StatusErrorUnexpectedIconResponse,
	StatusErrorUnexpectedICAFileResponse,
	StatusDeliveryServicesChallengeReceived,
	StatusDeliveryServicesErrorNotFound,
	StatusErrorUnexpectedSubscribeResponse,
	StatusErrorUnsupportedAction,
	StatusUnexpectedResponseToTokenRequest,
	StatusUnableToConnect,
	StatusErrorUnexpectedTokenResponse,
	StatusErrorUnexpectedTokenValidationServiceResponse,
	StatusErrorUnAuthorizedTokenResponse,//specifically used for 401/UNAUTHORIZED response to a token Req
	StatusErrorUnexpectedEndpointServiceResponse,
	StatusErrorUnexpectedServiceRecordResponse,
	StatusErrorInvalidServiceRecord,
	StatusDesktopUnavailable, 
	StatusNotLicensed,
	StatusSubscriptionFailed, 
	StatusAGAuthenticationFailed,
	StatusAGAuthenticationCredentialsRequired,
	StatusAGClientCertAndDomainAuthConfigured,
	StatusProtocolException,
	StatusEpaEnabled,
	StatusConfigXmlPathNotDetermined,
	StatusUserCancelled,
	StatusAGUnexpectedResponse,
	StatusAGPreAuthEnabled,
	StatusAGNewPinRequired,
	StatusAGNextTokencodeRequired,
	StatusAGRSAPasscodeError,
	StatusAGLicenseExceeded,
	StatusAGSSLSessionError,
	StatusErrorUnexpectedAccountServiceResponse,
	StatusErrorAGAccountDiscoveryNotConfigured,
	StatusDataSSOInvalidSAMLResponse,
	StatusErrorAccountServiceNotDetected,
	StatusErrorInvalidAccountRecord,
	StatusErrorInvalidClaimsIdentity,
	StatusErrorInvalidDiscoveryDocument,
	/**
	 * Used when we are unable to register the endpoint with the associated
	 * device management service 
	 */
	StatusErrorDeviceRegistrationFailed,
	/**
	 * Used when a 400-BAD REQUEST is received from the DeviceManagement Service
	 * when we try to register the endpoint with the associated 
	 * device management service 
	 */
	StatusErrorDeviceRegistrationBadRequest,
	/**
	 * Used when a device ID could not be obtained from the 
	 * DeviceRegistration response
	 */
	StatusErrorDeviceRegistrationIDNotReceived,
	    /**
	     * Used when a device Name could not be obtained from the 
	     * DeviceRegistration response
	     */
	    StatusErrorDeviceRegistrationDeviceNameNotReceived,
	    /**
	     * Used when the device registration response returns any response
	     * other than OK
	     */
	   StatusErrorDeviceRegistrationUnexpectedResponse,
	    /**
	     * Used when we receive an exception in hashing the token
	     */
	    StatusErrorDeviceRegistrationTokenHashingFailed,
	/**
	 * Used when the device registration service address could not be found 
	 * in the box
	 */
	StatusErrorDeviceRegistrationAddressNotFound,
	    /**
	     * The status used when the device could not be registered on the 
	     * server
	     */
	    StatusErrorDeviceBadState,
	    
	    /**
	     * The status used when the app could not be registered on the 
	     * server
	     */
	    StatusErrorAppBadState,
	    /**
	     * Used when a device state check API call fails
	     */
	    StatusErrorDeviceStateCheckFailed,
	    /**
	     * Used when a device state check service address could not be found 
	     * in the box
	     */
	    StatusErrorDeviceCheckAddressNotFound,
	    /**
	     * Used when the response received for device check is other
	     * than ok
	     */
	    StatusErrorDeviceCheckUnexpectedResponse,
	    
	    /**
	     * Status returned when a device management DB is in an invalid
	     * state
	     */
	    StatusErrorDeviceManagementDBInvalidState,
	    /**
	     * Status returned when an invalid APK file is uploaded to the
	     * device management service/resource
	     */
	    StatusErrorMAMInvalidApkFile,
	    
	    StatusDSAuthFailed, 
	    /*
	     * Added for error in updating device on server
	     * 
	     */
	    StatusErrorDeviceUpdateFailed,
	    /*
	     * Added for unexpected response in updating device on server
	     * 
	     */
	    StatusErrorDeviceUpdateUnexpectedResponse,
	    /*
	     * Added for device not found in updating device on server
	     * 
	     */
	    StatusErrorDeviceUpdateDeviceNotFound,
	    /*
	     * Added for bad request in updating device on server
	     * 
	     */
	    StatusErrorDeviceUpdateBadRequest,
	    /*
	     * Added for locked device in updating device on server
	     * 
	     */
	    StatusErrorDeviceStatusLocked,
	    /*
	     * Added for wiped  device in updating device on server
	     * 
	     */
	    StatusErrorDeviceStatusWiped,
	    
	    /*
	     * Added for silent auth failure
	     */
	    StatusErrorSilentAuthFailed,
	    
	    /**
	     * Status used when an invalid JWT token audience value is detected
	     */
	    StatusDeliveryServicesInvalidAudience,
	    
	    /* 
	     * Added for encryption key mismatch.
	     */
	    StatusErrorEncryption,
	    /* 
	     * Added for apk certificate verification failure
	     */
	    StatusErrorInvalidAPKCertificates,
	        /* 
	         * Added for APK verification failure
	         */
	        StatusErrorInvalidAPK,
	    /*
	     * Added for invalid AG cookie.
	     */
	    StatusErrorInvalidAGCookie,
	    /*
	     * Added for client protocol exception
	     */
	    StatusClientProtocolException,
	    /*
	     * Added for unexpected response received from delivery services
	     * which is not OK, Bad Encoding or No Content.
	     */
	    StatusDeliveryServicesUnexpectedResponse,
	    StatusAppNotSubscribed,
	    StatusProfileNotFound,
	    StatusMDMEnrollmentRequired,
	    /*
	     * Added for subscriptions disabled
	     */
	    SubscriptionsDisabledError,
	    StatusErrorMDMServiceUnexpectedResponse,
	    StatusOfflinePasswordNotCreated,
	    StatusInstallAppFromPublicStore,
	    StatusErrorReceiverNotInstalled,
	    StatusErrorInstallNonMarketAppsDisabled,
	    StatusMDMUninstallFailed,
	    StatusMDMInstallFailed,
	    StatusMDMNotConfiguredError,
	    StatusMDMErrorNoDeviceRegistrationAtAppC,
	    StatusGatewayNotConfigured,
	    StatusSFUpdateCredentials,
	    StatusSFFormsReceived,
	    StatusOfflinePasswordExpired,
		StatusOfflinePasswordInvalid,
		StatusADPasswordOfflineValidationInvalid,
	    StatusOfflinePasswordUpdateFailed,
	    /**
	     * Represent Does not exist like message
	     */
	    StatusOfflinePasswordDoesNotExist,
	    /**
	     * Offline password creation required
	     */
	    StatusOfflinePasswordCreationRequired,
		/*
		 * Signals that offline password change is required from existing one
		 */
	    StatusOfflinePasswordChangeRequired,
		/**
		 * This signals that the password reset should trigger and erase the existing password
		 * Primary same as StatusOfflinePasswordChangeRequired but here you don't ask for 
		 * existing password and directly show screen for new password.
		 */
	    StatusExistingOfflinePasswordPromptNeeded,
		
		StatusOfflinePasswordMaxRetriesReached,
		/**
		 * Offline status words : send by gateway, shows that the the account is
		 * blocked because of incorrect password attempts.
		 */
	    StatusAccountTemporarilyLocked,
	    StatusNetworkNotAvailable,
		StatusErrorUserPromptForCertSelectionFailed,
		StatusErrorAlertingUserAboutCertCheckFailed,
		StatusErrorUntrustedCertAcceptNotAllowed,
		StatusSSLCertificateMismatchError,
		/**
		 * This is the last constant, so appending new ones after it leaves every existing ordinal
		 * unchanged.
		 */
		StatusUnknownHostException
}

/*
 * Reads a parsed account record and turns its metadata into settings the app uses:
 * delivery-service endpoints and support contacts, gateway authentication needs, and policy flags
 * such as beacon checks, FIPS mode, logging and offline passcode rules. Most queries start from
 * getFirstStore, which takes the first service of the first account detail. They then call
 * getMetaDataProperties, which finds the metadata whose srid matches that store and flattens it
 * into a name-to-value map. Each flag reader scans that map for one key, matched without regard to
 * case, and falls back to a fixed default when the key is missing or its value does not parse.
 * Nothing is cached, so every call rebuilds the map from the public fields.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import com.pelvaro.work.Utils;
import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.GatewayInfo;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule;
import com.pelvaro.work.offlinepassword.PasswordRules;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds one account as parsed; getFirstStore, and every query built on it, indexes element 0 of
 * details and of that detail's services, so both lists need at least one entry or those calls
 * throw IndexOutOfBoundsException.
 */
public class AccountInfo {

    /**
     * Fallback for getOfflinePasswordTimer when INACTIVITY_TIMER is absent, not an integer, zero
     * or negative.
     */
    public static final int DEFAULT_INACTIVITY_TIMER = 30;
    private static final String ENABLE_FIPS_MODE = "ENABLE_FIPS_MODE";
    private static final String ENABLE_BEACON_CHECK_PROPERTY = "ENABLE_BEACON_CHECK";
    private static final String INACTIVITY_TIMER_PROPERTY = "INACTIVITY_TIMER";
    private static final String PASSCODE_MAX_ATTEMPTS = "PASSCODE_MAX_ATTEMPTS";
    private static final String ENABLE_PASSWORD_CACHING_PROPERTY = "ENABLE_PASSWORD_CACHING";
    private static final String ENABLE_PASSCODE_AUTH_PROPERTY = "ENABLE_PASSCODE_AUTH";
    private static final String GTA_CHAT_PROPERTY_KEY = "GTA_CHAT";
    private static final String GTA_TICKET_PROPERTY_KEY = "GTA_TICKET";
    private static final String SHAREFILE_TOKEN_SERVICE_PROPERTY_KEY = "ShareFileTokenServiceV1";
    private static final String POLICY_SERVICE_PROPERTY_KEY = "PolicyServiceV1";
    private static final String KEY_MANAGEMENT_SERVICE_PROPERTY_KEY = "KeyManagementServiceV1";
    private static final String OLD_KEY_MANAGEMENT_SERVICE_PROPERTY_KEY = "KeyManagementV1";
    private static final String MDM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY = "MdmServiceV1";
    private static final String MAM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY = "DeviceRegistrationServiceV1";
    private static final String MDM_DEVICE_ENROLLMENT_REQUIRED_PROPERTY_KEY = "StoreProperty_MDM_enrollment_required";
    private static final String STA_TICKET_SERVICE_PROPERTY_KEY = "STATicketServiceV1";
    private static final String ENCRYPT_SECRETS_USING_PASSCODE = "ENCRYPT_SECRETS_USING_PASSCODE";
    private static final String SUPPORT_PHONE_PROPERTY_KEY = "SUPPORT_PHONE";
    private static final String SUPPORT_EMAIL_PROPERTY_KEY = "SUPPORT_EMAIL";
    private static final String DISABLE_LOGGING = "DISABLE_LOGGING";

    /**
     * Bounds that getPasswordRules clamps PASSCODE_MIN_LENGTH into: for example "2" becomes "4",
     * "12" becomes "10" and "6" is kept.
     */
    private static final int OFFLINE_PASSWORD_MIN_LENGTH = 4;
    private static final int OFFLINE_PASSWORD_MAX_LENGTH = 10;
    /**
     * Lower bound for PASSCODE_HISTORY; a parsed value below it is replaced by the rule's default.
     */
    private static final int OFFLINE_HISTORY_MIN_LENGTH = 0;
    /**
     * Fallback for getMaxLogonAttempts when PASSCODE_MAX_ATTEMPTS is absent or not an integer.
     */
    public static final int DEFAULT_MAX_ATTEMPTS = 15;

    public String id;
    public String name;
    public String description;
    public boolean published;
    public String contentHash;
    /**
     * Only the first entry is read for endpoints, while getMetaDataProperties searches every entry
     * for the first store's srid.
     */
    public ArrayList<AccountDetails> details;

    public AccountInfo(String id, String name, String description, boolean published,
                       String hash, ArrayList<AccountDetails> details) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.published = published;
        this.contentHash = hash;
        this.details = details;
    }

    /**
     * Fetches the endpoint Information about DS services
     */
    public DSServiceEndpoints getDeliveryServicesEndpoints() throws MalformedURLException {
        // Starts empty, so with no details the caller gets an object with none of the endpoints
        // set.
        DSServiceEndpoints dsServiceEndpoints = new DSServiceEndpoints();
        ArrayList<AccountDetails> details = this.details;

        if (!details.isEmpty()) {
            AccountDetails detail = details.get(0);
            ServiceMetadata accountMetadata = detail.metadata;
            ArrayList<AccountRecordProperty> accountMetadataProperties = accountMetadata.properties;
            // Account metadata is applied before service metadata, so when both carry
            // DeviceRegistrationServiceV1 the service's value is the one kept.
            addDeliveryServicesEndpointsFromAccountMetadata(dsServiceEndpoints, accountMetadataProperties);

            if (!detail.services.isEmpty()) {
                ServiceInfo service = detail.services.get(0);
                ServiceMetadata serviceMetadata = service.metadata;
                ArrayList<AccountRecordProperty> serviceMetadataProperties = serviceMetadata.properties;
                addDeliveryServicesEndpointsFromServiceMetadata(dsServiceEndpoints, serviceMetadataProperties);
            }
        }

        return dsServiceEndpoints;
    }

    private static void addDeliveryServicesEndpointsFromAccountMetadata(DSServiceEndpoints dsServiceEndpoints,
                                                                        ArrayList<AccountRecordProperty> properties) {
        for (AccountRecordProperty property : properties) {
            try {
                // Names are compared here without trimming, unlike the service-metadata pass, so a
                // name with surrounding spaces is ignored.
                if (MAM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(property.name)) {
                    dsServiceEndpoints.setMAMDeviceManagementServiceEndpoint(new Endpoint(property.value));
                } else if (MDM_DEVICE_ENROLLMENT_REQUIRED_PROPERTY_KEY.equalsIgnoreCase(property.name)) {
                    // Boolean.valueOf yields true only for "true" in any case; any other text,
                    // such as "1" or "yes", gives false.
                    dsServiceEndpoints.setMDMEnrollmentRequired(Boolean.valueOf(property.value));
                }
            } catch (MalformedURLException e) {
                // A malformed URL is printed and skipped; the loop goes on with the remaining
                // properties.
                e.printStackTrace();
            }
        }
    }

    private static void addDeliveryServicesEndpointsFromServiceMetadata(DSServiceEndpoints dsServiceEndpoints,
                                                                        ArrayList<AccountRecordProperty> properties) {
        for (AccountRecordProperty property : properties) {
            // A property without a name is skipped before trim is called on it.
            if (property.name == null) {
                continue;
            }
            String propertyKey = property.name.trim();
            String propertyValue = property.value.trim();
            try {
                // Later matching properties overwrite earlier ones, so if both
                // KeyManagementServiceV1 and KeyManagementV1 appear, whichever comes last in the
                // list wins.
                if (POLICY_SERVICE_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setPolicyServiceEndpoint(new Endpoint(propertyValue));
                } else if (KEY_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(propertyKey)
                        || OLD_KEY_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setKeyManagementServiceEndpoint(new Endpoint(propertyValue));
                } else if (SHAREFILE_TOKEN_SERVICE_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setShareFileTokenServiceEndpoint(new Endpoint(propertyValue));
                } else if (STA_TICKET_SERVICE_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setSTATicketServiceEndpoint(new Endpoint(propertyValue));
                } else if (MDM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setMDMDeviceManagementServiceEndpoint(new Endpoint(propertyValue));
                } else if (MAM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setMAMDeviceManagementServiceEndpoint(new Endpoint(propertyValue));
                } else if (SUPPORT_EMAIL_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    // Support contacts and chat or ticket values are stored as plain text, so they
                    // can never raise MalformedURLException.
                    dsServiceEndpoints.setSupportEmail(propertyValue);
                } else if (SUPPORT_PHONE_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setSupportPhone(propertyValue);
                } else if (GTA_CHAT_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setGTAChatToken(propertyValue);
                } else if (GTA_TICKET_PROPERTY_KEY.equalsIgnoreCase(propertyKey)) {
                    dsServiceEndpoints.setGTATicketServiceEmail(propertyValue);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the first store information
     */
    public StoreInfo getFirstStore() {
        // Precondition: at least one detail with at least one service; there is no empty check
        // here.
        return details.get(0).services.get(0).serviceRecord;
    }

    /**
     * Fetches all metadata properties for a particular account
     */
    public HashMap<String, String> getMetaDataProperties() {
        // The srid of the first store selects which service's metadata is flattened, even when
        // other details or services exist.
        String srid = getFirstStore().srid;
        ServiceMetadata metadata = null;
        HashMap<String, String> metaDataProperties = new HashMap<String, String>();

        ArrayList<AccountDetails> details = this.details;

        if (!details.isEmpty()) {
            // The break below leaves only the inner loop, so the first match within each detail is
            // taken and a match in a later detail replaces it.
            for (AccountDetails accountDetail : details) {
                ArrayList<ServiceInfo> services = accountDetail.services;
                for (ServiceInfo serviceInfo : services) {
                    if (srid.equalsIgnoreCase(serviceInfo.serviceRecord.srid)) {
                        metadata = serviceInfo.metadata;
                        break;
                    }
                }
            }

            if (metadata != null) {
                ArrayList<AccountRecordProperty> accountRecordMetaDataProperties = metadata.properties;
                for (AccountRecordProperty p : accountRecordMetaDataProperties) {
                    // HashMap.put keeps the last value for a repeated name; names that differ only
                    // in case stay as separate entries, and since HashMap order is unspecified,
                    // the readers below may match either one.
                    metaDataProperties.put(p.name, p.value);
                }
            }
        }
        return metaDataProperties;
    }

    /**
     * Returns false when ENABLE_BEACON_CHECK is absent.
     */
    public boolean isBeaconTestEnabled() {
        boolean enableBeaconTest = false;
        HashMap<String, String> tags = getMetaDataProperties();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey().toUpperCase(Locale.ENGLISH).equals(ENABLE_BEACON_CHECK_PROPERTY)) {
                try {
                    // Numeric values enable the check only when equal to 1, so "2" or "0" give
                    // false; non-numeric text is parsed as a boolean in the catch below, so "TRUE"
                    // gives true.
                    int flag = Integer.parseInt(entry.getValue());
                    if (flag == 1) {
                        enableBeaconTest = true;
                    } else {
                        enableBeaconTest = false;
                    }
                } catch (NumberFormatException e) {
                    //we get here when the value is "True" or "False" and parseInt throws a NumberFormatException.
                    enableBeaconTest = Boolean.parseBoolean(entry.getValue());
                }
                break;
            }
        }
        return enableBeaconTest;
    }

    public int getOfflinePasswordTimer() {
        int offlinePasswordTimer = DEFAULT_INACTIVITY_TIMER;
        HashMap<String, String> tags = getMetaDataProperties();
        try {
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                // The key is upper-cased but not trimmed, so " INACTIVITY_TIMER" is not matched
                // and the default stays.
                if (entry.getKey().toUpperCase(Locale.US).equals(INACTIVITY_TIMER_PROPERTY)) {
                    // If parsing fails the assignment never happens, so the default of 30 remains;
                    // for example "abc" gives 30, and "-5" is replaced by 30 below.
                    offlinePasswordTimer = Integer.parseInt(entry.getValue());
                    break;
                }
            }
        } catch (NumberFormatException numberFormatException) {
        }
        // If the value is not positive then set the default value
        if (offlinePasswordTimer <= 0) {
            offlinePasswordTimer = DEFAULT_INACTIVITY_TIMER;
        }
        return offlinePasswordTimer;
    }

    /**
     * Returns true only when ENABLE_FIPS_MODE is present with the text "true" in any case.
     */
    public boolean iSFipsModeEnabled() {
        boolean enableFipsMode = false;
        HashMap<String, String> tags = getMetaDataProperties();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey().trim().equalsIgnoreCase(ENABLE_FIPS_MODE)) {
                enableFipsMode = Boolean.parseBoolean(entry.getValue());
                break;
            }
        }
        return enableFipsMode;
    }

    /**
     * Any parsed integer is returned as it is, with no range check, while text that does not parse
     * keeps the default of 15.
     */
    public int getMaxLogonAttempts() {
        int maxLogonAttempts = DEFAULT_MAX_ATTEMPTS;
        HashMap<String, String> tags = getMetaDataProperties();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey().trim().equalsIgnoreCase(PASSCODE_MAX_ATTEMPTS)) {
                try {
                    maxLogonAttempts = Integer.parseInt(entry.getValue());
                } catch (NumberFormatException numberFormatException) {
                }
                break;
            }
        }
        return maxLogonAttempts;
    }
    
    public boolean isPasswordSaveAllowed(){
    	boolean enablePasswordCaching = false;
    	// Caching can only be allowed when the first gateway asks for a domain password; for other
    	// auth types the property is not read at all.
    	if(!isADPasswordRequiredForAGAuth()){
    		return enablePasswordCaching;
    	}
        HashMap<String, String> tags = getMetaDataProperties();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
        	if (entry.getKey().toUpperCase(Locale.US).trim().equals(ENABLE_PASSWORD_CACHING_PROPERTY)) {
        		enablePasswordCaching= Boolean.parseBoolean(entry.getValue());
        		break;
        	}
        }
		return enablePasswordCaching;
    }

    /**
     * Only the first gateway's auth type is checked; with no gateways the result is false.
     */
    public boolean isPinMandatoryForAGAuth(){
    	boolean isPinMandatory = false;
    	StoreInfo store = getFirstStore();
        ArrayList<GatewayInfo> gateways = store.gateways;
        
        if (!gateways.isEmpty()) {
            // Certificate-only, RSA-only and certificate-plus-RSA logons ask for no domain
            // password, so a PIN is required for them.
            if ((gateways.get(0).auth == AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_ONLY) || (gateways.get(0).auth == AccessGatewaySupport.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY) || gateways.get(0).auth == AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_RSA) {
            	isPinMandatory = true;
            }
        }
    	return isPinMandatory;
    }

    public boolean isADPasswordRequiredForAGAuth(){
    	boolean isADPasswordRequiredForAGAuth = false;
    	StoreInfo store = getFirstStore();
        ArrayList<GatewayInfo> gateways = store.gateways;
        
        if (!gateways.isEmpty()) {
            // Domain, domain-plus-RSA and certificate-plus-domain logons are the types that ask
            // for an AD password.
            if ((gateways.get(0).auth == AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN) || (gateways.get(0).auth == AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID) || gateways.get(0).auth == AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_DOMAIN) {
            	isADPasswordRequiredForAGAuth = true;
            }
        }
    	return isADPasswordRequiredForAGAuth;
    }

    /**
     * A gateway that requires a PIN overrides the metadata; otherwise ENABLE_PASSCODE_AUTH
     * decides, and false is the result when it is absent.
     */
    public boolean isPinRequired(){
    	if(isPinMandatoryForAGAuth()){
    		return true;
    	}
        HashMap<String, String> tags = getMetaDataProperties();
    	boolean isPassCodeAuthFlagPresent= false; 
    	
    	for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey().toUpperCase(Locale.US).trim().equals(ENABLE_PASSCODE_AUTH_PROPERTY)) {
            	isPassCodeAuthFlagPresent= Boolean.parseBoolean(entry.getValue());
            	break;
            }
        }
    	return isPassCodeAuthFlagPresent;
    }
    /**
     * Reads ENCRYPT_SECRETS_USING_PASSCODE; absent or not "true" gives false.
     */
    public boolean isUserEntropyEnabled() {
        boolean isUserEntropyEnabled = false;
        HashMap<String, String> tags = getMetaDataProperties();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey().toUpperCase(Locale.US).trim().equals(ENCRYPT_SECRETS_USING_PASSCODE)) {
                isUserEntropyEnabled = Boolean.parseBoolean(entry.getValue());
                break;
            }
        }
        return isUserEntropyEnabled;
    }

    /**
     * Each of these three helpers rebuilds the full rule map through getPasswordRules before
     * calling OfflinePasswordHelper.
     */
    public boolean isOfflinePasswordNumeric() {
        EnumMap<PasswordRules.Rules, String> offlinePasswordRules = getPasswordRules();
        return OfflinePasswordHelper.isOfflinePasswordNumeric(offlinePasswordRules);
    }

    public boolean isOfflinePasswordComplex() {
        EnumMap<PasswordRules.Rules, String> offlinePasswordRules = getPasswordRules();
        return OfflinePasswordHelper.isOfflinePasswordComplex(offlinePasswordRules);
    }

    public int getOfflinePasswordMinLength(){
        EnumMap<PasswordRules.Rules, String> offlinePasswordRules = getPasswordRules();
        return OfflinePasswordHelper.getOfflinePasswordMinLength(offlinePasswordRules);
    }

    /**
     * The key must name a PasswordRules.Rules constant once trimmed and upper-cased; valueOf
     * throws IllegalArgumentException for other metadata keys, and those keys are skipped.
     */
    private static boolean containsKey(HashMap<String, String> accountRecordMetaDataProperties, PasswordRules.Rules ruleKeyToTest) {
        boolean returnValue = false;
        for (Map.Entry<String, String> entry : accountRecordMetaDataProperties.entrySet()) {
            try {
                PasswordRules.Rules ruleKey = PasswordRules.Rules.valueOf(entry.getKey().trim().toUpperCase(Locale.US));
                if (ruleKey == ruleKeyToTest) {
                    returnValue = true;
                    break;
                }
            } catch (IllegalArgumentException e) {
                //entry.getKey() did not match with any PasswordRules.Rules
            }
        }
        return returnValue;
    }

    /**
     * Uses the same trim and upper-case matching as containsKey, returning the first matching
     * value in map order, or null.
     */
    private static String getRuleValue(HashMap<String, String> accountRecordMetaDataProperties, PasswordRules.Rules rule) {
        for (Map.Entry<String, String> entry : accountRecordMetaDataProperties.entrySet()) {
            if (entry.getKey().trim().toUpperCase(Locale.US).equals(rule.name())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Builds validated offline passcode rules: each rule's raw value is looked up, checked per
     * rule and replaced by its default when invalid.
     */
    public EnumMap<PasswordRules.Rules, String> getPasswordRules() {
        HashMap<String, String> accountRecordMetaDataProperties = getMetaDataProperties();
        EnumMap<PasswordRules.Rules, String> passwordRules = new EnumMap<PasswordRules.Rules, String>(PasswordRules.Rules.class);
        for (PasswordRules.Rules rule : PasswordRules.Rules.values()) {
            String value = null;
            // When a rule is absent, value stays null; expiry, history and minimum length then
            // take their defaults, while complexity, strength and type stay out of the map.
            if (containsKey(accountRecordMetaDataProperties, rule)) {
                value = getRuleValue(accountRecordMetaDataProperties, rule);
            }

            switch (rule) {
                case PASSCODE_EXPIRY:
                    // Values that Utils.isPositiveNumber rejects, including a missing value, fall
                    // back to the rule default.
                    if (value == null || !Utils.isPositiveNumber(value)) {
                        value = rule.getDefaultValue();
                    }
                    break;
                case PASSCODE_COMPLEXITY:
                    // Accepted only when it names a PasswordComplexity constant, case ignored; any
                    // other text becomes the default.
                    if (value != null) {
                        boolean error = true;
                        for (ComplexityPasswordRule.PasswordComplexity pc : ComplexityPasswordRule.PasswordComplexity.values()) {
                            if (value.equalsIgnoreCase(pc.name())) {
                                error = false;
                                break;
                            }
                        }
                        if (error) {
                            value = rule.getDefaultValue();
                        }
                    }
                    break;
                case PASSCODE_HISTORY:
                    // Missing, non-numeric or negative history values fall back to the rule's
                    // default.
                    if (value == null || !Utils.isPositiveNumber(value) || Integer.parseInt(value) < OFFLINE_HISTORY_MIN_LENGTH) {
                        value = rule.getDefaultValue();
                    }
                    break;
                case PASSCODE_MIN_LENGTH:
                    if (value == null || !Utils.isPositiveNumber(value)) {
                        value = rule.getDefaultValue();
                    } else {
                        // Clamps into [4, 10]: "3" is stored as "4", "15" as "10".
                        if (Integer.parseInt(value) < OFFLINE_PASSWORD_MIN_LENGTH) {
                            value = String.valueOf(OFFLINE_PASSWORD_MIN_LENGTH);
                        } else if (Integer.parseInt(value) > OFFLINE_PASSWORD_MAX_LENGTH) {
                            value = String.valueOf(OFFLINE_PASSWORD_MAX_LENGTH);
                        }
                    }
                    break;
                case PASSCODE_STRENGTH:
                    // Strength and type use the same name check as complexity, each against its
                    // own enum.
                    if (value != null) {
                        boolean error = true;
                        for (ComplexityPasswordRule.PasswordStrength pc : ComplexityPasswordRule.PasswordStrength.values()) {
                            if (value.equalsIgnoreCase(pc.name())) {
                                error = false;
                                break;
                            }
                        }
                        if (error) {
                            value = rule.getDefaultValue();
                        }
                    }
                    break;
                case PASSCODE_TYPE:
                    if (value != null) {
                        boolean error = true;
                        for (ComplexityPasswordRule.PasswordType pc : ComplexityPasswordRule.PasswordType.values()) {
                            if (value.equalsIgnoreCase(pc.name())) {
                                error = false;
                                break;
                            }
                        }
                        if (error) {
                            value = rule.getDefaultValue();
                        }
                    }
                    break;
                // Rules without a case here keep their raw value when present and are left out
                // when absent.
                default:
                    break;
            }
            // Only non-null values are stored, so an absent complexity, strength or type rule is
            // missing from the map at this point.
            if (value != null) {
                passwordRules.put(rule, value);
            }
        }

        // validating for complexity or type/strength rules.
        if (passwordRules.containsKey(PasswordRules.Rules.PASSCODE_STRENGTH) || passwordRules.containsKey(PasswordRules.Rules.PASSCODE_TYPE)) {
            // remove complexity as the complexity should not be used here.
            passwordRules.remove(PasswordRules.Rules.PASSCODE_COMPLEXITY);
            // Filling the missing half with its default keeps strength and type paired for the
            // helpers.
            if (!passwordRules.containsKey(PasswordRules.Rules.PASSCODE_TYPE)) {
                passwordRules.put(PasswordRules.Rules.PASSCODE_TYPE, PasswordRules.Rules.PASSCODE_TYPE.getDefaultValue());
            }
            if (!passwordRules.containsKey(PasswordRules.Rules.PASSCODE_STRENGTH)) {
                passwordRules.put(PasswordRules.Rules.PASSCODE_STRENGTH, PasswordRules.Rules.PASSCODE_STRENGTH.getDefaultValue());
            }
        } else if (passwordRules.containsKey(PasswordRules.Rules.PASSCODE_COMPLEXITY)) {
            // both of them should not be used, so remove strength and type and include complexity.
            passwordRules.remove(PasswordRules.Rules.PASSCODE_STRENGTH);
            passwordRules.remove(PasswordRules.Rules.PASSCODE_TYPE);
        } else { // nothing is part of the password rule.
            // Setting strength and type as default to use.
            passwordRules.put(PasswordRules.Rules.PASSCODE_STRENGTH, PasswordRules.Rules.PASSCODE_STRENGTH.getDefaultValue());
            passwordRules.put(PasswordRules.Rules.PASSCODE_TYPE,PasswordRules.Rules.PASSCODE_TYPE.getDefaultValue());
        }
        return passwordRules;
    }

    /**
     * Returns an empty string when the first store has no gateways; otherwise every auth type,
     * including unknown ones, yields the same name.
     */
    public String getDefaultAuthMode() {
    	String returnValue = "";
        StoreInfo storeInfo = getFirstStore();
        if (storeInfo.gateways != null && !storeInfo.gateways.isEmpty()) {
            switch (storeInfo.gateways.get(0).auth) {
                case AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN:
                    returnValue = "GATEWAY_AUTH_TYPE_DOMAIN";
                	break;
                default:
                    returnValue = "GATEWAY_AUTH_TYPE_DOMAIN";
            }
        }
		return returnValue;
    }

    /**
     * Reads ENABLE_CRASH_REPORTING; absent or not "true" gives false.
     */
    public boolean isCrashReportingEnabled() {
        boolean isCrashReportingEnabled = false;
        HashMap<String, String> tags = getMetaDataProperties();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey().toUpperCase(Locale.US).trim().equals("ENABLE_CRASH_REPORTING")) {
                isCrashReportingEnabled = Boolean.parseBoolean(entry.getValue());
                break;
            }
        }
        return isCrashReportingEnabled;
    }

    /**
     * Logging stays on unless DISABLE_LOGGING is present with the text "true" in any case; absence
     * or any other text keeps it on.
     */
    public boolean isLoggingEnabled(){
    	boolean loggingEnabled = true;
        HashMap<String, String> tags = getMetaDataProperties();
        for (Map.Entry<String, String> entry : tags.entrySet()) {
            if (entry.getKey().toUpperCase(Locale.US).trim().equals(DISABLE_LOGGING)) {
            	if(!Boolean.parseBoolean(entry.getValue())){
            		loggingEnabled = true;
            	} else {
            		loggingEnabled = false;
            	}
                break;
            }
        }
		return loggingEnabled;
    }
}

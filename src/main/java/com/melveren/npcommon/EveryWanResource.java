/*
 * Loads deployment settings once from a properties resource on the classpath and publishes them
 * through static getters. initEwResource opens the resource named by getEwConfigFilename and
 * parses each key with a typed readProp overload, which falls back to a default when the key is
 * absent or its text is bad. It then clamps or converts a few values and logs the result. Until
 * initEwResource runs, the getters return the field initializers, which mostly match those
 * defaults; the resume stack fields, the cluster access string and the GeoLite path stay unset.
 * The config file name itself is fixed once, during class initialization, from the "ewconfig"
 * system property.
 */
package com.melveren.npcommon;

import com.pelvaro.work.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Holds every setting as static state and is never instantiated here; each call to initEwResource
 * assigns every setting field from the currently loaded properties, so calling it again reloads
 * them all.
 */
public class EveryWanResource {
    private static Logger logger = Logger.getLogger(EveryWanResource.class);
    /**
     * Not final, but only read as the fallback for auth.radius.importGroupName.
     */
    private static String DEFAULT_RADIUS_IMPORT_GROUP_NAME = "RADIUS";

    /**
     * The next four fields back the settings logged as CAB download options; promptDelay is
     * reported in seconds.
     */
    private static int promptDelay = 0;
    private static boolean userOnlyFromExchange = false;
    private static boolean noCELSP = false;
    private static boolean noStrongId = false;
    /**
     * These public key names let other code refer to the same properties that initEwResource
     * reads.
     */
    public static final String PROP_ENABLE_LDAP_VDS_AUTH_BY_SAMACCOUNTNAME = "enable.ldap.vds.auth.by.samaccountname";
    public static final String PROP_PORT_RANGE_FOR_REMOTE_SUPPORT_TUNNEL = "tunnel.remote.support.port.range";
    public static final String PROP_USE_ACTIVESYNC_FOR_AS_WIPE_DEVICE = "useActiveSyncIdForASWipeDevice";
    public static final String PROP_ZMSP_LDAP_AUTH_DELAY = "zmsp.ldap.auth.delay";

    /**
     * Zero until initEwResource runs; after that it is a count of packets or of bytes, depending
     * on resumeStackSizeUnit.
     */
    private static int resumeStackSize;
    /**
     * Null until initEwResource runs; PACKET for a plain number, BYTE when the value carried a B
     * or KB suffix.
     */
    private static NPStack.CapacityUnit resumeStackSizeUnit;
    /**
     * Milliseconds: 5 * 60 * 1000 = 300000, matching the five-minute default initEwResource uses
     * when no timeout key is set.
     */
    private static int deviceTimeOut = 5 * 60 * 1000; // Default session timeout
    /**
     * Fixed at 30000 and not read from the properties; getDefaultConnectTimeout returns it
     * unchanged.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
    /**
     * 300 * 1024 * 1024 = 314572800 bytes by default; httpResponseMargin adds 500 bytes on top.
     */
    private static int maxBytesPerHTTPResponse = 300 * 1024 * 1024; // Default= 300
                                                                    // MB
    private static int httpResponseMargin = 500;
    /**
     * Derived, not read: a cached sum of the two fields above, 314573300 by default, which
     * initEwResource recomputes after loading both parts.
     */
    private static int maxBytesPerHTTPResponseMargin = maxBytesPerHTTPResponse + httpResponseMargin;
    /**
     * Stored in milliseconds although the property is given in seconds; 30 * 1000 matches the
     * 30-second default.
     */
    private static int maxInactiveDuration = 30 * 1000; // Default in milliseconds
    private static boolean showMultiDomain = true;
    private static boolean forcedNotImportedLdapGroups = false;
    private static boolean checkedUserBinaryAttributes = false;
    private static boolean samAccountNameEnabledForVDSAuth = false;
    /**
     * These four comma-separated lists duplicate the DEFAULT_ constants below and serve until
     * initEwResource replaces them.
     */
    private static String ldapAdUserAttributes = "c,cn,company,department,description,displayName,facsimileTelephoneNumber,givenName,homePhone,ipPhone,l,mail,memberOf,mobile,otherMobile,pager,physicalDeliveryOfficeName,postalCode,postOfficeBox,sAMAccountName,sn,st,streetAddress,telephoneNumber,title,userPrincipalName";
    private static String ldapVdsUserAttributes = "c,cn,company,department,description,displayname,facsimiletelephonenumber,givenname,homephone,ipphone,l,mail,memberof,mobile,othermobile,pager,physicaldeliveryofficename,postalcode,postofficebox,samaccountname,sn,st,streetaddress,telephonenumber,title,userprincipalname";
    private static String ldapDominoUserAttributes = "c,cn,companyname,department,facsimiletelephonenumber,givenname,homecity,homecountry,homefax,homephone,homestate,homestreetaddress,homezip,l,mail,middleinitial,mobile,officestreetaddress,pager,physicaldeliveryofficename,postalcode,sn,st,telephonenumber,title,uid";
    private static String openLdapUserAttributes = "audio,businessCategory,carLicense,cn,departmentNumber,description,destinationIndicator,displayName,employeeNumber,employeeType,facsimileTelephoneNumber,givenName,homePhone,homePostalAddress,initials,internationaliSDNNumber,jpegPhoto,l,labeledURI,mail,manager,mobile,o,ou,pager,photo,physicalDeliveryOfficeName,postalAddress,postalCode,postOfficeBox,preferredDeliveryMethod,preferredLanguage,registeredAddress,roomNumber,secretary,seeAlso,sn,st,street,telephoneNumber,teletexTerminalIdentifier,telexNumber,title,uid,x121Address";
    private static String radiusImportGroupName = DEFAULT_RADIUS_IMPORT_GROUP_NAME;
    /**
     * The two gc values are plain numbers with no unit applied here; callers decide how to
     * interpret them.
     */
    private static long gcInitialDelay = 30;
    private static long gcPeriod = 300;
    private static int thresholdNumberOfDeviceUserProperties = 70;
    private static String rsPortRange = "1-65535";
    private static boolean useActiveSyncIdForASWipeDevice = false;
    /**
     * 6 * 60 * 60 * 1000 = 21600000 ms, the same value as ZMSP_LDAP_AUTH_DEFAULT_DELAY.
     */
    private static long zmspLdapAuthDelay = 6 * 60 * 60 * 1000; // 6 hours

    public static String getDbCleanupStartTime() {
        return dbCleanupStartTime;
    }

    /**
     * The dbCleanup counts are whole days, as the property names that feed them show, e.g.
     * zdm.dbcleanup.sessionRetentionTimeInDays.
     */
    private static long dbCleanupIntervalAmount = 1; // 1 day
    private static long dbCleanupSessionRetentionTime = 30; // 30 days
    private static long dbCleanupAuditRetentionTime = 30; // 30 days
    private static long dbCleanupDeployHistRetentionTime = 30; // 30 days
    /**
     * Kept as text; nothing here parses it into a time of day.
     */
    private static String dbCleanupStartTime = "02:00 AM";
    private static boolean commandTriggerNotificationEnable = false;
    private static int commandTriggerNotificationCheckBackInterval = 2;
    private static int agentPollingIntervalShort = 10;
    private static int agentPollingIntervalLong = 120;
    private static boolean agentSuppressSound = false;
    private static boolean agentSuppressMessage = false;
    /**
     * Both strings are null before initEwResource runs; afterwards clusterDirectAccess defaults to
     * an empty string and the GeoLite path to a file under the config directory.
     */
    private static String clusterDirectAccess;
    private static String geoLiteCityDataFilePath;
    private static boolean iOSMDMTunnelEnable = false;

    public static long getDbCleanupSessionRetentionTime() {
        return dbCleanupSessionRetentionTime;
    }

    public static long getDbCleanupAuditRetentionTime() {
        return dbCleanupAuditRetentionTime;
    }

    public static long getDbCleanupDeployHistRetentionTime() {
        return dbCleanupDeployHistRetentionTime;
    }

    public static int getMaxInactiveDuration() {
        return maxInactiveDuration;
    }

    public static int getMaxBytesPerHTTPResponse() {
        return maxBytesPerHTTPResponse;
    }

    public static int getMaxBytesPerHTTPResponseMargin() {
        return maxBytesPerHTTPResponseMargin;
    }

    public static int getResumeStackSize() {
        return resumeStackSize;
    }

    public static NPStack.CapacityUnit getResumeStackSizeUnit() {
        return resumeStackSizeUnit;
    }

    public static int getDeviceTimeOut() {
        return deviceTimeOut;
    }

    public static int getDefaultConnectTimeout() {
        return DEFAULT_CONNECT_TIMEOUT;
    }

    /**
     * Filled from facelift.debug like the other flags and readable through isFaceliftDebug.
     */
    @Deprecated
    private static boolean faceliftDebug;

    @Deprecated
    public static boolean isFaceliftDebug() {
        return faceliftDebug;
    }

    public static int getPromptDelay() {
        return promptDelay;
    }

    public static boolean getUserOnlyFromExchange() {
        return userOnlyFromExchange;
    }

    public static boolean getNoCELSP() {
        return noCELSP;
    }

    public static boolean getNoStrongId() {
        return noStrongId;
    }

    public static boolean isShowMultiDomain() {
        return showMultiDomain;
    }

    public static boolean isForcedNotImportedLdapGroups() {
        return forcedNotImportedLdapGroups;
    }

    public static boolean isCheckedUserBinaryAttributes() {
        return checkedUserBinaryAttributes;
    }

    public static boolean isSamAccountNameEnabledForVDSAuth() {
        return samAccountNameEnabledForVDSAuth;
    }

    public static String getLdapAdUserAttributes() {
        return ldapAdUserAttributes;
    }

    public static String getLdapVdsUserAttributes() {
        return ldapVdsUserAttributes;
    }

    public static String getLdapDominoUserAttributes() {
        return ldapDominoUserAttributes;
    }

    public static String getOpenLdapUserAttributes() {
        return openLdapUserAttributes;
    }

    public static String getRadiusImportGroupName() {
        return radiusImportGroupName;
    }

    public static long getGCInitialDelay() {
        return gcInitialDelay;
    }

    public static long getGCPeriod() {
        return gcPeriod;
    }

    public static int getThresholdNumberOfDeviceUserProperties() {
        return thresholdNumberOfDeviceUserProperties;
    }

    public static String getRSPortRange() {
        return rsPortRange;
    }

    public static boolean isUseActiveSyncIdForASWipeDevice() {
        return useActiveSyncIdForASWipeDevice;
    }

    public static long getZMSPLdapAuthDelay() {
        return zmspLdapAuthDelay;
    }

    public static long getDbCleanupIntervalAmount() {
        return dbCleanupIntervalAmount;
    }

    public static boolean isCommandTriggerNotificationEnable() {
        return commandTriggerNotificationEnable;
    }

    public static int getCommandTriggerNotificationCheckBackInterval() {
        return commandTriggerNotificationCheckBackInterval;
    }

    public static int getAgentPollingIntervalLong() {
        return agentPollingIntervalLong;
    }

    public static int getAgentPollingIntervalShort() {
        return agentPollingIntervalShort;
    }

    public static boolean isAgentSuppressMessage() {
        return agentSuppressMessage;
    }

    public static boolean isAgentSuppressSound() {
        return agentSuppressSound;
    }

    public static String getClusterDirectAccess() {
        return clusterDirectAccess;
    }

    public static String getGeoLiteCityDataFilePath() {
        return geoLiteCityDataFilePath;
    }

    public static boolean hasIOSTUnnel() {
        return iOSMDMTunnelEnable;
    }

    /**
     * Returns the trimmed value parsed as an int, or defValue when parsing fails in any way; e.g.
     * "abc" or "12.5" yields defValue, while " 42 " yields 42. An absent key round-trips defValue
     * through its string form and parses back to the same number.
     */
    private static int readProp(Properties props, String name, int defValue) {
        try {
            defValue = Integer.parseInt(props.getProperty(name, String.valueOf(defValue)).trim());
        } catch (Throwable e) {
            /* ok, use default value */
        }
        return defValue;
    }

    /**
     * Returns the value as stored, without trimming; a key that is present with an empty value
     * yields "" rather than defValue.
     */
    private static String readProp(Properties props, String name, String defValue) {
        return props.getProperty(name, defValue);
    }

    /**
     * True only when the trimmed value equals "true" exactly, so "TRUE" or "yes" gives false even
     * where defValue is true; an absent key returns defValue.
     */
    private static boolean readProp(Properties props, String name, boolean defValue) {
        return "true".equals(props.getProperty(name, String.valueOf(defValue)).trim());
    }

    /**
     * Same rule as the int overload but parses a long, so values beyond the int range are accepted
     * here.
     */
    private static long readProp(Properties props, String name, long defValue) {
        try {
            defValue = Long.parseLong(props.getProperty(name, String.valueOf(defValue)).trim());
        } catch (Throwable e) {
            /* ok, use default value */
        }
        return defValue;
    }

    /**
     * The DEFAULT_ constants are the fallbacks initEwResource passes to readProp; keeping them in
     * step with the field initializers above keeps behavior the same before and after loading.
     */
    private static final int DEFAULT_HTTP_RESPONSE_MARGIN = 500;
    private static final int DEFAULT_MAX_BYTES_PER_HTTP_RESPONSE = 300 * 1024 * 1024; // 300
                                                                                      // MB
    private static final int DEFAULT_STACK_SIZE = 100;
    /**
     * Seconds; MINVALUE_INACTIVE_DURATION is the floor applied before conversion to milliseconds.
     */
    private static final int DEFAULT_MAX_INACTIVE_DURATION = 30;
    /**
     * Minutes; initEwResource multiplies this by 60 * 1000, giving 300000 ms.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 5;
    private static final int MINVALUE_INACTIVE_DURATION = 10;
    private static final long DEFAULT_GC_INITIAL_DELAY = 30L;
    private static final long DEFAULT_GC_PERIOD = 300L;
    private static final String DEFAULT_PORT_RANGE = "1-65535";
    private static final long ZMSP_LDAP_AUTH_DEFAULT_DELAY = 21600000L;

    // Default value: do not delay the CAB download prompt
    private static final int DEFAULT_PROMPT_DELAY = 0;
    /**
     * Floor for promptDelay, so a negative configured value becomes 0.
     */
    private static final int MINVALUE_PROMPT_DELAY = 0;

    private static final String DEFAULT_LDAP_AD_USER_ATTRIBUTES = "c,cn,company,department,description,displayName,facsimileTelephoneNumber,givenName,homePhone,ipPhone,l,mail,memberOf,mobile,otherMobile,pager,physicalDeliveryOfficeName,postalCode,postOfficeBox,sAMAccountName,sn,st,streetAddress,telephoneNumber,title,userPrincipalName";

    private static final String DEFAULT_LDAP_VDS_USER_ATTRIBUTES = "c,cn,company,department,description,displayname,facsimiletelephonenumber,givenname,homephone,ipphone,l,mail,memberof,mobile,othermobile,pager,physicaldeliveryofficename,postalcode,postofficebox,samaccountname,sn,st,streetaddress,telephonenumber,title,userprincipalname";

    private static final String DEFAULT_LDAP_DOMINO_USER_ATTRIBUTES = "c,cn,companyname,department,facsimiletelephonenumber,givenname,homecity,homecountry,homefax,homephone,homestate,homestreetaddress,homezip,l,mail,middleinitial,mobile,officestreetaddress,pager,physicaldeliveryofficename,postalcode,sn,st,telephonenumber,title,uid";

    private static final String DEFAULT_OPEN_LDAP_USER_ATTRIBUTES = "audio,businessCategory,carLicense,cn,departmentNumber,description,destinationIndicator,displayName,employeeNumber,employeeType,facsimileTelephoneNumber,givenName,homePhone,homePostalAddress,initials,internationaliSDNNumber,jpegPhoto,l,labeledURI,mail,manager,mobile,o,ou,pager,photo,physicalDeliveryOfficeName,postalAddress,postalCode,postOfficeBox,preferredDeliveryMethod,preferredLanguage,registeredAddress,roomNumber,secretary,seeAlso,sn,st,street,telephoneNumber,teletexTerminalIdentifier,telexNumber,title,uid,x121Address";

    /**
     * Must run before the resume stack, cluster access and GeoLite getters return anything but
     * zero or null. pathConfig is used only to build the default GeoLite data file path. A missing
     * or unreadable resource is logged and leaves props empty, so every setting falls back to its
     * default instead of the call failing.
     */
    public static void initEwResource(String pathConfig) {
        Properties props = new Properties();
        // The leading slash makes Class.getResource resolve the name from the classpath root
        // rather than relative to this class's package.
        URL ewPropertiesURL = EveryWanResource.class.getResource("/" + getEwConfigFilename());
        if (ewPropertiesURL != null) {
            if (logger.isInfoEnabled())
                logger.i("Read resource file at " + ewPropertiesURL);
            InputStream is = null;
            try {
                is = ewPropertiesURL.openStream();
                props.load(is);
            } catch (IOException ex) {
                logger.e("Cannot read resource file at " + ewPropertiesURL + " error: " + ex.getMessage());
            } finally {
                // Closing happens in finally, so the stream is released even when load fails; a
                // close error is ignored because the properties are by then either read or already
                // lost.
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ex) {
                    }
            }
        } else {
            if (logger.isInfoEnabled())
                logger.i("Resource file (/" + getEwConfigFilename() + ") not found");
        }

        maxBytesPerHTTPResponse = readProp(props, "everywan.maxBytesPerHTTPResponse",
                DEFAULT_MAX_BYTES_PER_HTTP_RESPONSE);
        httpResponseMargin = readProp(props, "everywan.httpResponseMargin", DEFAULT_HTTP_RESPONSE_MARGIN);
        // Recomputed here because the cached sum would otherwise keep the initializer values; with
        // defaults, 314572800 + 500 = 314573300.
        maxBytesPerHTTPResponseMargin = maxBytesPerHTTPResponse + httpResponseMargin;

        // Floor first, then convert: a configured 5 becomes 10 and then 10000 ms, and an absent
        // key gives 30 and then 30000 ms.
        maxInactiveDuration = Math.max(MINVALUE_INACTIVE_DURATION,
                readProp(props, "MAX_INACTIVE_DURATION", DEFAULT_MAX_INACTIVE_DURATION));
        // Convert seconds to milliseconds
        maxInactiveDuration = maxInactiveDuration * 1000;

        // Trimmed and upper-cased so the suffixes match in any case, e.g. "2kb" becomes "2KB".
        String rsnp = readProp(props, "RESUME_STACK_NUMBER_PACKETS", String.valueOf(DEFAULT_STACK_SIZE)).trim()
                .toUpperCase();
        try {
            int factor;
            // KB must be tested before B because "2KB" also ends in B; in the other order the
            // strip would leave "2K", which fails to parse and falls to the default.
            if (rsnp.endsWith("KB")) {
                resumeStackSizeUnit = NPStack.CapacityUnit.BYTE;
                rsnp = rsnp.substring(0, rsnp.length() - 2);
                factor = 1024;
            }
            else if (rsnp.endsWith("B")) {
                resumeStackSizeUnit = NPStack.CapacityUnit.BYTE;
                rsnp = rsnp.substring(0, rsnp.length() - 1);
                factor = 1;
            }
            else {
                // No suffix means the number counts packets, e.g. "100" gives 100 PACKET.
                resumeStackSizeUnit = NPStack.CapacityUnit.PACKET;
                factor = 1;
            }

            // "2KB" gives 2 * 1024 = 2048 bytes; the B and plain cases multiply by 1.
            resumeStackSize = Integer.parseInt(rsnp) * factor;
        } catch (Exception ex) {
            // Any parse failure, including an empty value or "KB" alone, resets size and unit
            // together so that they always agree.
            resumeStackSize = DEFAULT_STACK_SIZE;
            resumeStackSizeUnit = NPStack.CapacityUnit.PACKET;
        }
        // readProp returns the -1 sentinel when CONNECTION_TIMEOUT is absent or unparseable, or
        // when it is literally -1; then REMOTESUPPORT_ONLINE_TIMEOUT is used instead. Either value
        // is in minutes: 5 gives 300000 ms.
        if (-1 == readProp(props, "CONNECTION_TIMEOUT", -1))
            deviceTimeOut = 60 * 1000 * readProp(props, "REMOTESUPPORT_ONLINE_TIMEOUT", DEFAULT_CONNECTION_TIMEOUT);
        else
            deviceTimeOut = 60 * 1000 * readProp(props, "CONNECTION_TIMEOUT", DEFAULT_CONNECTION_TIMEOUT);

        faceliftDebug = readProp(props, "facelift.debug", false);

        // Clamped to at least 0; the log below reports it in seconds.
        promptDelay = Math.max(MINVALUE_PROMPT_DELAY, readProp(props, "promptDelay", DEFAULT_PROMPT_DELAY));
        userOnlyFromExchange = readProp(props, "userOnlyFromExchange", false);
        noCELSP = readProp(props, "noCELSP", false);
        noStrongId = readProp(props, "noStrongId", false);
        // The one flag here that defaults to true, so once the key is present only an exact "true"
        // keeps it on.
        showMultiDomain = readProp(props, "auth.ldap.options.show.multidomain", true);
        forcedNotImportedLdapGroups = readProp(props, "auth.ldap.options.force.not.imported.groups", false);
        checkedUserBinaryAttributes = readProp(props, "auth.ldap.check.user.binaryAttributes", false);
        samAccountNameEnabledForVDSAuth = readProp(props, PROP_ENABLE_LDAP_VDS_AUTH_BY_SAMACCOUNTNAME, false);
        // A configured list replaces the default entirely; nothing merges the two.
        ldapAdUserAttributes = readProp(props, "ldap.ad.user.attributes", DEFAULT_LDAP_AD_USER_ATTRIBUTES);
        ldapVdsUserAttributes = readProp(props, "ldap.vds.user.attributes", DEFAULT_LDAP_VDS_USER_ATTRIBUTES);
        ldapDominoUserAttributes = readProp(props, "ldap.domino.user.attributes", DEFAULT_LDAP_DOMINO_USER_ATTRIBUTES);
        openLdapUserAttributes = readProp(props, "open.ldap.user.attributes", DEFAULT_OPEN_LDAP_USER_ATTRIBUTES);
        radiusImportGroupName = readProp(props, "auth.radius.importGroupName", DEFAULT_RADIUS_IMPORT_GROUP_NAME);
        gcInitialDelay = readProp(props, "gc.initialDelay", DEFAULT_GC_INITIAL_DELAY);
        gcPeriod = readProp(props, "gc.period", DEFAULT_GC_PERIOD);
        // Stored as raw text such as "1-65535"; no range check happens here.
        rsPortRange = readProp(props, PROP_PORT_RANGE_FOR_REMOTE_SUPPORT_TUNNEL, DEFAULT_PORT_RANGE);
        useActiveSyncIdForASWipeDevice = readProp(props, PROP_USE_ACTIVESYNC_FOR_AS_WIPE_DEVICE,
                false);
        zmspLdapAuthDelay = readProp(props, PROP_ZMSP_LDAP_AUTH_DELAY, ZMSP_LDAP_AUTH_DEFAULT_DELAY);
        // The literal 1 selects the int overload of readProp, so this value is parsed as an int
        // and widened to long; the same holds for the three retention reads below.
        dbCleanupIntervalAmount = readProp(props, "zdm.dbcleanup.intervalAmountInDays", 1);
        dbCleanupSessionRetentionTime = readProp(props, "zdm.dbcleanup.sessionRetentionTimeInDays",
                30);
        dbCleanupAuditRetentionTime = readProp(props, "zdm.dbcleanup.auditRetentionTimeInDays",
                30);
        dbCleanupDeployHistRetentionTime = readProp(props, "zdm.dbcleanup.deployHistRetentionTimeInDays",
                30);
        dbCleanupStartTime = readProp(props, "zdm.dbcleanup.startTime", "02:00 AM");
        commandTriggerNotificationEnable = readProp(props, "zdm.command.trigger.notification.enable",
                false);
        commandTriggerNotificationCheckBackInterval = readProp(props,
                "zdm.command.trigger.notification.checkBackInterval", 2);
        agentPollingIntervalShort = readProp(props, "zdm.command.trigger.agentPollingIntervalShort",
                10);
        agentPollingIntervalLong = readProp(props, "zdm.command.trigger.agentPollingIntervalLong",
                120);
        agentSuppressSound = readProp(props, "zdm.command.trigger.agentSuppressSound", false);
        agentSuppressMessage = readProp(props, "zdm.command.trigger.agentSuppressMessage", false);

        // Defaults to an empty string, not null, once initialized.
        clusterDirectAccess = readProp(props, "cluster.everywan.directAccess", "");

        iOSMDMTunnelEnable = readProp(props, "ios.tunnel.enable", false);

        // Logs values after conversion: maxInactiveDuration is divided back to seconds, while
        // deviceTimeOut is shown in milliseconds. Several settings are not logged, among them the
        // radius group name, port range, command trigger and agent options, and everything read
        // after this block.
        if (logger.isInfoEnabled()) {
            logger.i("Setting max bytes per HTTP response to " + maxBytesPerHTTPResponse + " bytes");
            logger.i("Setting HTTP response margin to " + httpResponseMargin + " bytes");
            logger.i("Setting resume stack limit to " + resumeStackSize + " " + resumeStackSizeUnit);
            logger.i("Setting session max inactive timeout to " + maxInactiveDuration / 1000 + " seconds");
            logger.i("Setting session connection timeout to " + deviceTimeOut + " milliseconds");
            logger.i("Setting zdm CAB download prompt delay to " + promptDelay + " seconds");
            logger.i("Setting zdm CAB download userOnlyFromExchange to " + userOnlyFromExchange);
            logger.i("Setting zdm CAB download noCELSP to " + noCELSP);
            logger.i("Setting zdm CAB download noStrongId to " + noStrongId);
            logger.i("Setting 'auth.ldap.options.show.multidomain' to " + showMultiDomain);
            logger.i("Setting 'auth.ldap.options.force.not.imported.groups' to " + forcedNotImportedLdapGroups);
            logger.i("Setting 'auth.ldap.check.user.binaryAttributes' to " + checkedUserBinaryAttributes);
            logger.i("Setting 'enable.ldap.vds.auth.by.samaccountname' to " + samAccountNameEnabledForVDSAuth);
            logger.i("Setting 'ldap.ad.user.attributes' to " + ldapAdUserAttributes);
            logger.i("Setting 'ldap.vds.user.attributes' to " + ldapVdsUserAttributes);
            logger.i("Setting 'ldap.domino.user.attributes' to " + ldapDominoUserAttributes);
            logger.i("Setting 'open.ldap.user.attributes' to " + openLdapUserAttributes);
            logger.i("Setting 'gc.initialDelay' to " + gcInitialDelay);
            logger.i("Setting 'gc.period' to " + gcPeriod);
            logger.i("Setting 'zdm.dbcleanup.intervalAmount' to " + dbCleanupIntervalAmount);
            logger.i("Setting 'dbCleanupSessionRetentionTime' to " + dbCleanupSessionRetentionTime);
            logger.i("Setting 'dbCleanupAuditRetentionTime' to " + dbCleanupAuditRetentionTime);
            logger.i("Setting 'dbCleanupDeployHistRetentionTime' to " + dbCleanupDeployHistRetentionTime);
            logger.i("Setting 'dbCleanupStartTime' to " + dbCleanupStartTime);
            logger.i(String.format("Setting '%s' to '%s'", PROP_USE_ACTIVESYNC_FOR_AS_WIPE_DEVICE,
                    useActiveSyncIdForASWipeDevice));
            logger.i(String.format("Setting '%s' to '%s'", PROP_ZMSP_LDAP_AUTH_DELAY, zmspLdapAuthDelay));
        }

        // DEFAULT_THRESHOLD_NUMBER_OF_DEVICE_USER_PROPERTIES is declared after this method; a
        // method body may refer to any static field of its class, so the order is legal.
        thresholdNumberOfDeviceUserProperties = readProp(props, "threshold.number.of.device.user.properties",
                DEFAULT_THRESHOLD_NUMBER_OF_DEVICE_USER_PROPERTIES);

        // Backslashes become slashes, then doubled slashes collapse: a pathConfig of C:\conf\ on
        // Windows gives C:\conf\\GeoLiteCity.dat, then C:/conf//GeoLiteCity.dat, then
        // C:/conf/GeoLiteCity.dat. A null pathConfig yields "null/GeoLiteCity.dat" through string
        // concatenation.
        String defaultGeoLiteCityDataFilePath = (pathConfig + File.separator + "GeoLiteCity.dat").replace("\\", "/")
                .replace("//", "/");
        // A zdm.geolitecity.datafile value replaces the built path and is used as given, without
        // the slash normalization.
        geoLiteCityDataFilePath = readProp(props, "zdm.geolitecity.datafile", defaultGeoLiteCityDataFilePath);
    }

    private static final int DEFAULT_THRESHOLD_NUMBER_OF_DEVICE_USER_PROPERTIES = 70;
    /**
     * Computed once during class initialization, after the fields declared above it, so later
     * changes to the ewconfig system property do not change which file initEwResource reads.
     */
    private static final String EW_CONFIG_FILE = getConfigFileName();

    // Uses the "ewconfig" system property when it names an existing resource
    private static String getConfigFileName() {
        final String defaultEwConfigFilename = "ew-config.properties";
        String ewConfig = System.getProperty("ewconfig");
        // The existence check uses the thread context class loader with the name as given, while
        // initEwResource loads through this class with a leading slash; if this check finds the
        // resource and that load does not, initEwResource logs it as not found and uses defaults.
        if (ewConfig == null || Thread.currentThread().getContextClassLoader().getResource(ewConfig) == null)
            return defaultEwConfigFilename;
        return ewConfig;
    }

    /**
     * Returns the name fixed at class initialization, "ew-config.properties" unless ewconfig named
     * a resource that was found.
     */
    public static String getEwConfigFilename() {
        return EW_CONFIG_FILE;
    }
}

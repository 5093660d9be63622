/*
 * Builds a map from policy name to string value and serves typed lookups over it. The map is
 * seeded from the built-in defaults table, or, in the first constructor, from SharedPreferences
 * with the table as fallback. Each element found inside a Policies element of the given XML then
 * overwrites its entry; the constructor runs that parse with this object as the SAX handler. The
 * SAX callbacks share policiesNodeFound, tempName and tempValue while a parse runs. Entries may
 * later be added with addWrappedPolicies, and every getter reads the same map.
 */
package com.pelvaro.mdx.lib;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends DefaultHandler so that parseDocument can hand this object to the SAX parser; only the
 * start, text and end callbacks are overridden.
 */
public class PolicyParser extends DefaultHandler {

    /**
     * The policy names below are both the keys of the map and the element names read from the XML.
     */
    public static final String POLICY_ACTIVE_POLL_PERIOD                      = "ActivePollPeriod";
    public static final String POLICY_AUTHENTICATION                          = "Authentication";
    public static final String POLICY_AUTHSUPPORT                             = "EnableVPNModeSwitch";
    public static final String POLICY_AUTH_AGFQDN                             = "StepupAuthAddress";
    public static final String POLICY_AUTH_FAILURES_BEFORE_LOCK               = "AuthFailuresBeforeLock";
    public static final String POLICY_BLOCK_ROOTED_DEVICES                    = "BlockRootedDevices";
    public static final String POLICY_CERTIFICATE_LABEL                       = "CertificateLabel";

    public static final String POLICY_DEFAULT_LOG_FILE_COUNT                  = "MaxLogFiles";
    public static final String POLICY_DEFAULT_LOG_FILE_SIZE                   = "MaxLogFileSize";
    public static final String POLICY_DEFAULT_LOG_LEVEL                       = "DefaultLoggerLevel";
    public static final String POLICY_DEFAULT_LOG_TARGET                      = "DefaultLoggerOutput";

    public static final String POLICY_DISABLE_CAMERA                          = "DisableCamera";
    public static final String POLICY_DISABLE_LOCATION                        = "DisableLocation";
    public static final String POLICY_DISABLE_LOGGING                         = "BlockLogs";
    public static final String POLICY_DISABLE_MICROPHONE                      = "DisableMicrophone";
    public static final String POLICY_DISABLE_NETWORK_ACCESS                  = "DisableNetworkAccess";
    public static final String POLICY_DISABLE_SCREEN_CAPTURE                  = "DisableScreenCapture";
    public static final String POLICY_DISABLE_SENSOR                          = "DisableSensor";
    public static final String POLICY_DISABLE_SMS                             = "DisableSms";

    public static final String POLICY_ENCRYPTION_KEYS                         = "EncryptionKeys";
    public static final String POLICY_NETWORKACCESSMODE                       = "PreferredVpnMode";
    public static final String POLICY_NETWORK_ACCESS                          = "NetworkAccess";

    //Copy paste and document exchange policies
    public static final String POLICY_CUT_AND_COPY                            = "CutAndCopy";
    public static final String POLICY_DOCUMENT_EXCHANGE                       = "DocumentExchange";

    public static final String POLICY_INTERNAL_WIFI_NETWORK                   = "InternalWifiNetworks";
    public static final String POLICY_MAX_OFFLINE_PERIOD                      = "MaxOfflinePeriod";
    public static final String POLICY_ONLINE_SESSION_REQUIRED                 = "OnlineSessionRequired";
    public static final String POLICY_REAUTHENTICATION_PERIOD                 = "ReauthenticationPeriod";

    //File Encryption POLICIES
    public static final String POLICY_FILE_ENCRYPTION_VERSION                 = "EncryptionVersionEnum";
    public static final String POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE          = "PrivateFileEncryptionEnum";
    public static final String POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST  = "PrivateFileEncryptionExcludeList";
    public static final String POLICY_FILE_ENCRYPTION_ADDITIONAL_PUBLIC_STORAGE_PATHS = "AdditionalPublicStoragePathsList";
    public static final String POLICY_FILE_ENCRYPTION_ACCESS_LIMITS           = "PublicFileAccessLimitsList";
    public static final String POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC           = "PublicFileEncryptionEnum";
    public static final String POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST   = "PublicFileEncryptionExcludeList";
    public static final String POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION        = "PublicFileEncryptionMigrationEnum";
    //Work Mail Policies
    public static final String POLICY_WORKMAIL_EXCHANGE_SERVER                = "ExchangeServer";
    public static final String POLICY_WORKMAIL_MAIL_DOMAIN                    = "MailDomain";
    //Background services configuration policies
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES            = "BackgroundServices";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY    = "BackgroundServicesGateway";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION = "BackgroundServicesExpiration";

    public static final String POLICY_REQUIRE_DEVICE_ENCRYPTION               = "RequireDeviceEncryption";
    public static final String POLICY_REQUIRE_DEVICE_PIN_OR_PASSWORD          = "RequireDevicePinOrPassword";
    public static final String POLICY_REQUIRE_DEVICE_PATTERN                  = "RequireDevicePattern";
    public static final String POLICY_REQUIRE_INTERNAL_NETWORK                = "RequireInternalNetwork";
    public static final String POLICY_SECURITY_GROUP                          = "SecurityGroup";
    public static final String POLICY_SYSTEM_LOG_REDIRECT                     = "RedirectSystemLogs";
    public static final String POLICY_UPGRADE_GRACE_PERIOD                    = "UpgradeGracePeriod";
    public static final String POLICY_WIFI_ONLY                               = "WifiOnly";
    public static final String POLICY_WIPE_DATA_ON_APP_LOCK                   = "WipeDataOnAppLock";

    // Internal policy values

    public static final String VALUE_BLOCKED                                  = "Blocked";
    /**
     * Every value in the map is kept as a string, so numeric values such as this one are turned
     * into numbers by getInt.
     */
    public static final String VALUE_DEFAULT_REAUTHENTICATION_PERIOD          = "8";
    public static final String VALUE_DISABLED                                 = "Disabled";
    public static final String VALUE_ENABLED                                  = "Enabled";
    public static final String VALUE_ENTERPRISE_LOGON_REQUIRED                = "EnterpriseLogonRequired";
    public static final String VALUE_FALSE                                    = "false";
    public static final String VALUE_FILE_ENCRYPTION_ADDITIONAL_PUBLIC_STORAGE_PATHS = "/mnt/extSdCard/";
    public static final String VALUE_FILE_ENCRYPTION_APPLICATION              = "Application";
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT= "^Alarms/, ^DCIM, ^Download/, ^Movies/, ^Music/, ^Notifications/, ^Pictures/, ^Playlists/, ^Podcasts/, ^Ringtones/";
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_ANY     = "Any";
    public static final String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE   = "Write";
    public static final String VALUE_FILE_ENCRYPTION_VERSION1                 = "1";
    public static final String VALUE_FILE_ENCRYPTION_VERSION2                 = "2";

    public static final String VALUE_NETWORK_ACCESS_BLOCKED                   = "NetworkAccessBlocked";
    public static final String VALUE_NETWORK_ACCESS_TUNNELED                  = "NetworkAccessTunneled";
    public static final String VALUE_NOT_REQUIRED                             = "NotRequired";
    public static final String VALUE_OFFLINE                                  = "Offline";
    public static final String VALUE_OFFLINE_ACCESS_ONLY                      = "OfflineAccessOnly";
    public static final String VALUE_OFFLINE_ACCESS_PERMITTED                 = "OfflineAccessPermitted";
    public static final String VALUE_ONLINE                                   = "Online";
    public static final String VALUE_PRIVATE                                  = "Private";
    public static final String VALUE_SECUREBROWSE                             = "SecureBrowse";
    public static final String VALUE_SECURITY_GROUP                           = "SecurityGroup";
    public static final String VALUE_TRUE                                     = "true";
    public static final String VALUE_UNRESTRICTED                             = "Unrestricted";
    public static final String VALUE_VPN                                      = "FullTunnel";

    private static final String TAG = "PolicyParser";

    /**
     *  Policy names, each followed by its default value.
     *  A default is used whenever the policy is missing from the stored preferences and the policy XML.
     */
    private String[] policyDefaults =     { POLICY_AUTHENTICATION                                          , VALUE_OFFLINE_ACCESS_ONLY
                                          , POLICY_MAX_OFFLINE_PERIOD                                      , "72"
                                          , POLICY_REAUTHENTICATION_PERIOD                                 , VALUE_DEFAULT_REAUTHENTICATION_PERIOD
                                          , POLICY_BLOCK_ROOTED_DEVICES                                    , "true"
                                          , POLICY_WIFI_ONLY                                               , "false"
                                          , POLICY_REQUIRE_INTERNAL_NETWORK                                , "false"
                                          , POLICY_REQUIRE_DEVICE_ENCRYPTION                               , "false"
                                          , POLICY_REQUIRE_DEVICE_PIN_OR_PASSWORD                          , "false"
                                          , POLICY_REQUIRE_DEVICE_PATTERN                                  , "false"
                                          , POLICY_INTERNAL_WIFI_NETWORK                                   , ""
                                          , POLICY_UPGRADE_GRACE_PERIOD                                    , "168"
                                          , POLICY_AUTH_FAILURES_BEFORE_LOCK                               , "5"
                                          , POLICY_WIPE_DATA_ON_APP_LOCK                                   , "false"
                                          , POLICY_ACTIVE_POLL_PERIOD                                      , "60"
                                          , POLICY_ENCRYPTION_KEYS                                         , VALUE_OFFLINE

                                          , POLICY_FILE_ENCRYPTION_VERSION                                 , VALUE_FILE_ENCRYPTION_VERSION2
                                          , POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE                          , VALUE_SECURITY_GROUP
                                          , POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST                  , ""

                                          , POLICY_FILE_ENCRYPTION_ADDITIONAL_PUBLIC_STORAGE_PATHS         , VALUE_FILE_ENCRYPTION_ADDITIONAL_PUBLIC_STORAGE_PATHS
                                          , POLICY_FILE_ENCRYPTION_ACCESS_LIMITS                           , ""
                                          , POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC                           , VALUE_DISABLED
                                          , POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST                   , VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT
                                          , POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION                        , VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE

                                          , POLICY_SECURITY_GROUP                                          , ""
                                          , POLICY_CUT_AND_COPY                                            , VALUE_SECURITY_GROUP
                                          , POLICY_DOCUMENT_EXCHANGE                                       , VALUE_SECURITY_GROUP
                                          , POLICY_NETWORK_ACCESS                                          , VALUE_UNRESTRICTED
                                          , POLICY_DISABLE_CAMERA                                          , "true"
                                          , POLICY_DISABLE_MICROPHONE                                      , "true"
                                          , POLICY_DISABLE_LOCATION                                        , "true"
                                          , POLICY_DISABLE_SMS                                             , "true"
                                          , POLICY_DISABLE_SCREEN_CAPTURE                                  , "true"
                                          , POLICY_DISABLE_SENSOR                                          , "true"
                                          , POLICY_DISABLE_LOGGING                                         , VALUE_FALSE
                                          , POLICY_CERTIFICATE_LABEL                                       , ""
                                          , POLICY_AUTHSUPPORT                                             , VALUE_FALSE
                                          , POLICY_AUTH_AGFQDN                                             , ""
                                          , POLICY_WORKMAIL_EXCHANGE_SERVER                                , ""
                                          , POLICY_WORKMAIL_MAIL_DOMAIN                                    , ""
                                          , POLICY_WORKMAIL_BACKGROUND_SERVICES                            , ""
                                          , POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION          , "168"
                                          , POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY                    , ""

                                          , POLICY_DEFAULT_LOG_LEVEL                                       , Integer.toString(4)
                                          , POLICY_DEFAULT_LOG_TARGET                                      , "file"
                                          , POLICY_DEFAULT_LOG_FILE_SIZE                                   , "2"
                                          , POLICY_DEFAULT_LOG_FILE_COUNT                                  , "4"
                                          , POLICY_SYSTEM_LOG_REDIRECT                                     , "true"
            };

    // Definition of a delimiter for policies.
    private static final String POLICY_DELIM = ";";

    //Below is the definition of the key/value pair structure delimiter
    private static final String POLICY_KEYVALUE_DELIM = "=";

    /**
     * Raw policy XML as given to the constructor. getXML returns it unchanged, and it is parsed
     * only once, during construction.
     */
    private String mPolicyXML;

    /**
     * Maps policy name to value. Later writes replace earlier ones, so XML values override
     * preferences and defaults, and addWrappedPolicies overrides all of them. Keys also include
     * any names from the XML or the wrapped string that are not in the defaults table.
     */
    private HashMap<String, String> mPolicyStringHash;

    /**
     * True between the start and the end of a Policies element; only elements that close while it
     * is true are stored.
     */
    private boolean policiesNodeFound = false;
    /**
     * Text of the current element, appended piece by piece because SAX may deliver one text node
     * over several characters calls; it is reset at every start tag.
     */
    private String tempValue = "";
    /**
     * Tag name of the most recent element started inside Policies, used as the key when that
     * element ends.
     */
    private String tempName = "";

    /**
     * Reads each table key from settings, falling back to its default, then applies the XML and
     * writes the whole map back. Stored values must be Strings, because
     * SharedPreferences.getString throws ClassCastException for other types.
     */
    public PolicyParser( SharedPreferences settings, String policiesXML) {
        this.mPolicyXML    = policiesXML;

        this.mPolicyStringHash = new HashMap<String,String>();

        for (int i = 0; i < this.policyDefaults.length; i+=2)
        {
            String key = this.policyDefaults[i];
            String value = null;

            // Because of the contains check, a missing key never gets the VALUE_FALSE fallback of
            // getString. Instead it leaves value null and takes the table default below.
            if ( settings.contains(key) == true) {
                value =settings.getString(key, VALUE_FALSE);
            }

            if (value == null) {
                value = this.policyDefaults[i + 1];
            }

            this.mPolicyStringHash.put(key, value);
        }

        // Parse any new values and update the preferences.
        if ( TextUtils.isEmpty( this.mPolicyXML ) == false) {
            this.parseDocument();

            SharedPreferences.Editor editor = settings.edit();
            for( String key : this.mPolicyStringHash.keySet()) {
                editor.putString(key , this.mPolicyStringHash.get(key));
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, without reporting a failure.
            editor.apply();
        }
    }

    /**
     * Works like the other constructor but without preferences: the map starts from the table
     * defaults alone, and nothing is persisted.
     */
    public PolicyParser( String policiesXML) {
        this.mPolicyXML       = policiesXML;
        this.mPolicyStringHash = new HashMap<String,String>();

        for (int i = 0; i < this.policyDefaults.length; i+=2)
        {
            String key   = this.policyDefaults[i];
            String value = this.policyDefaults[i + 1];

            this.mPolicyStringHash.put(key, value);
        }

        if ( TextUtils.isEmpty( this.mPolicyXML ) == false) {
            this.parseDocument();
        }
    }

    /**
     * Returns the table's names in table order. Names that exist only in the XML or in a wrapped
     * string are not included.
     */
    public ArrayList<String> getPolicyNames() {
        ArrayList<String> policyNames = new ArrayList<String>();

        for (int i = 0; i < this.policyDefaults.length; i+=2)
        {
            String key   = this.policyDefaults[i];
            policyNames.add(key);
        }

        return policyNames;
    }

    /**
     * Parses "name=value" pairs joined by semicolons into the map, overriding existing values; the
     * argument must not be null. Pairs that do not split into exactly two parts are skipped. For
     * example, "A=1;B;C=x=y" adds only A=1, and "A=" adds nothing because split drops the trailing
     * empty part. Both delimiters are regular expressions for String.split, but neither ';' nor
     * '=' has special meaning there.
     */
    public void addWrappedPolicies(String policiesWrapped) {
        String[] policyList = policiesWrapped.split(POLICY_DELIM);
        if(policyList.length > 0) {
            for( String policyEntry : policyList) {
                String keyval[] = policyEntry.split(POLICY_KEYVALUE_DELIM);
                if(keyval.length == 2) {
                    this.mPolicyStringHash.put(keyval[0], keyval[1]);
                }
            }
        }
    }


    /**
     * Returns the parser's own map, not a copy, so changes made through it are seen by every
     * getter.
     */
    public HashMap<String,String> getHashMap() {
        return this.mPolicyStringHash;
    }

    public String getXML() {
        return this.mPolicyXML;
    }

    /**
     * Feeds mPolicyXML through a SAX parser with this object as the handler. Setup and parse
     * errors are printed and otherwise ignored. Entries recorded before an error stay in the map,
     * and all other entries keep their earlier values.
     */
    private void parseDocument() {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // Keep the policy XML from pulling in external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch(Exception fe) { /* feature not supported by this parser */ }
        try {
            SAXParser sp = spf.newSAXParser();
            // The string is encoded with the platform default charset before it is parsed.
            InputStream xmlIn = new ByteArrayInputStream( this.mPolicyXML.getBytes() );
            sp.parse(xmlIn, this);
        }
        catch(SAXException se) { se.printStackTrace();        }
        catch(ParserConfigurationException pe) { pe.printStackTrace();}
        catch(IOException ie) { ie.printStackTrace();}
    }

    /**
     * Logs the entry count and then each entry at verbose level, in HashMap iteration order rather
     * than table order.
     */
    public void printPolicies() {
        Log.v(TAG,"Policies found " + this.mPolicyStringHash.size() + ".");

        for (String key : this.mPolicyStringHash.keySet())
        {
            String  value    = this.mPolicyStringHash.get(key);
            Log.v(TAG,key + ", " + value);
        }
    }

    /**
     * The Policies check comes after the name is captured, so the Policies tag itself never
     * becomes tempName; only its children do.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // Clearing here drops any whitespace or text gathered before this tag, so an element's
        // value holds only the text that follows its own start tag.
        this.tempValue  = "";
        if ( this.policiesNodeFound == true)
        {
            this.tempName   = qName;
            this.tempValue  = "";
        }
        // Element names are matched case-insensitively, so <policies> also opens the block.
        if ( qName.equalsIgnoreCase("Policies") == true)
        {
            this.policiesNodeFound = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Text is appended exactly as received, without trimming: <WifiOnly> true </WifiOnly>
        // stores " true ".
        this.tempValue += new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The flag is cleared before the store, which keeps the closing Policies tag from being
        // recorded. For example, <Policies><WifiOnly>true</WifiOnly></Policies> stores
        // WifiOnly=true, while elements outside Policies store nothing.
        if ( qName.equalsIgnoreCase("Policies") == true)
        {
            this.policiesNodeFound = false;
        }

        if ( this.policiesNodeFound == true)
        {
            // Adds or replaces the entry, so an element repeated inside Policies keeps its last
            // value.
            this.mPolicyStringHash.put(this.tempName,this.tempValue);
        }
    }

    /**
     * Returns 0 when the key is missing, when the value is empty, or when the value is not a
     * decimal int. For example, "72" gives 72, while "7.5" or "abc" give 0 and log an error. A
     * value too large for an int also throws NumberFormatException, so it gives 0 as well.
     */
    public int getInt(String key)
    {
        int ival	= 0;

        String value = this.mPolicyStringHash.get(key);
        if ( TextUtils.isEmpty( value ) == false) {
            try {
                ival = Integer.valueOf(value);
            }
            catch (NumberFormatException e) {
                Log.e(TAG,"ERROR : trying to read " + key + " as an integer, value = " + value);
            }
        }

        return ival;
    }

    /**
     * Returns null for a name the map does not hold.
     */
    public String getString(String key)
    {
        return this.mPolicyStringHash.get(key);
    }

    /**
     * Everything except a case-insensitive "false" counts as true. "False" gives false, while
     * "no", "" and a missing key all give true.
     */
    public boolean getBoolean(String key)
    {
        return ! VALUE_FALSE.equalsIgnoreCase(this.mPolicyStringHash.get(key));
    }

    /**
     * Splits the value using delimiters as a regular expression, so "a,b" with "," gives [a, b].
     * It returns null, not an empty array, for a missing or empty value, and the pieces are not
     * trimmed.
     */
    public String[] getList(String key, String delimiters) {
        String value    	= this.mPolicyStringHash.get(key);

        return value == null || value.length()    <= 0 ? null : value.split(delimiters);
    }

    /**
     * Reads StepupAuthAddress, whose table default is the empty string.
     */
    public String getAuthenticationAGFQDN()
    {
        return this.getString(POLICY_AUTH_AGFQDN);
    }
}

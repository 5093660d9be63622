/*
 * Looks up an enrollment server's settings by sending an HTTP GET to a discovery service and
 * parsing its semicolon-separated reply into a ServerInfo. It also keeps discovery flags in one
 * private SharedPreferences file. Both getServerInfo overloads build a query string, by UPN or by
 * host and port, and pass it to internalGetServerInfo. That method rewrites the UPN local part,
 * picks the endpoint from system properties, and reports failures in two kinds:
 * NetworkDiscoveryException while building, sending or reading the request, and a plain
 * DiscoveryException for a bad status or bad content. The preference accessors share the
 * AUTODISCOVERY_PERSIST file, and clearAutoDiscoverySettings empties all of it at once.
 */
package com.tellelin.avenger.autodiscovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.SimpleHttpClientFactory;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class DiscoveryManager
{

    /**
     * Name of the preferences file used by every accessor below; clearAutoDiscoverySettings clears
     * all of it.
     */
    public static final String AUTODISCOVERY_PERSIST = "PREF_AUTOD";
    /**
     * Host of the production endpoint, used when neither test system property is set.
     */
    public final static String DISCOVERY_SERVER_NAME = "discovery.mdm.example";
    private static Logger logger = Logger.getLogger("DiscoveryManager");

    /**
     * Keys inside the AUTODISCOVERY_PERSIST file; the main server-cert flag instead uses the
     * literal "forcecheckserver".
     */
    private static final String DISCOVERY_EXCEPTION_OCCURED_KEY = "discoverExceptionOccured";
    private static final String AUTO_DISCOVERY_NETWORK_EXCEPTION_OCCURRED = "autoDiscoveryNetworkExceptionOccurred";
    private static final String CERTIFICATE_PINNED_KEY = "certificatePinned";
    private static final String SHOW_REENROLL_LINK_KEY = "showReEnrollLink";
    private static final String AG_CHECK_SERVER_CERT_KEY = "agCheckServerCert";

    /**
     * Runs one discovery request for a query that is appended after /discovery/api/ and parses the
     * reply. A non-200 status, a reply with fewer than two fields, or a numeric first field ends
     * in a DiscoveryException with a readable message. Any other parse error, such as a
     * non-numeric port, is wrapped into one as its cause.
     */
    private static ServerInfo internalGetServerInfo(String query, int timeout) throws DiscoveryException
    {
        Util.mustBeBackground();
        ServerInfo serverInfo = new ServerInfo();

        String s;
        int sc;
        String reason;
        String result;

        try {
            // Only a query containing upn= whose local part holds a percent escape is changed
            // here; host and port queries normally pass through as they are.
            s = replaceLocalPartInUPNIfNeeded(query);
            String url;

            boolean isTestMode = false;
            String testServerURL = "";
            // Reads android.os.SystemProperties by reflection. If any step throws, the values set
            // so far stay, and with both defaults the production URL is chosen.
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                isTestMode = ((String) get.invoke(c, "log.dev.Tellelin.AD")).equals("true");
                testServerURL = (String) get.invoke(c, "log.dev.Tellelin.AD.testURL");

            } catch (Exception ignore) {

            }

            HttpClient hc;

            // A non-empty test URL is used exactly as given, with no query appended. Otherwise the
            // dev flag selects the dev host, and failing that the production host is used.
            if (!testServerURL.isEmpty()) {
                url = testServerURL;
            } else if (isTestMode) {
                url = "https://discovery-dev.mdm.example/discovery/api/" + s;

            } else {
                url = "https://" + DISCOVERY_SERVER_NAME + "/discovery/api/" + s;
            }
            // The timeout is passed straight to the client factory, which fixes its unit.
            hc = SimpleHttpClientFactory.get(true, timeout);
            HttpResponse rp = hc.execute(new HttpGet(url));
            sc = rp.getStatusLine().getStatusCode();
            reason = rp.getStatusLine().getReasonPhrase();
            // The body is read before the status is checked, so error replies are consumed as
            // well.
            result = EntityUtils.toString(rp.getEntity());
            rp.getEntity().consumeContent();
        }
        catch (Exception e) {
            // Everything up to here, including the UPN rewrite and client creation, is reported as
            // a network-side failure.
            throw new NetworkDiscoveryException(e);
        }

        try {
            // For an HTTP error, the status line's reason phrase becomes the exception message.
            if (sc != HttpStatus.SC_OK)
                throw new DiscoveryException(reason);

            logger.d("discovery for " + s + " returned " + result);
            // Fields are positional. For example, "host.example;443;tenant;true" gives host
            // host.example, port 443, tenant "tenant" and SSL on. A reply with only two or three
            // fields passes the length check but ends in the generic catch when a missing index is
            // read.
            String[] field = result.split(";");
            if (field.length < 2)
                throw new DiscoveryException("Invalid server answer");

            // A numeric first field marks an error reply. For example, "1;Unknown user" throws
            // "Unknown user for p?upn=...". That exception is not a NumberFormatException, so it
            // leaves through the rethrow below.
            try {
                Integer.parseInt(field[0]);
                throw new DiscoveryException(field[1] + " for " + s);
            }
            catch (NumberFormatException e) {
                // ignore
            }

            serverInfo.setHost(field[0]);
            serverInfo.setPort(Integer.parseInt(field[1]));
            serverInfo.setTenant(field[2]);
            serverInfo.setSSL(Boolean.parseBoolean(field[3]));
            // Trailing fields are optional and read only by index; fields 4 to 10 and 12 are never
            // read. Each index beyond the reply's length gets the default in its else branch.
            if (field.length >= 12) {
                serverInfo.setCheckServerCert(Boolean.parseBoolean(field[11]));
            } else {
                serverInfo.setCheckServerCert(false);
            }
            if (field.length >= 14) {
                String appcUrl = field[13];
                // An empty value and the text null, in any case, both mean no URL.
                if (!TextUtils.isEmpty(appcUrl) && !appcUrl.equalsIgnoreCase("null")) {
                    serverInfo.setAppcOrAGUrl(appcUrl);
                } else {
                    serverInfo.setAppcOrAGUrl(null);
                }
            } else {
                serverInfo.setAppcOrAGUrl(null);
            }
            if (field.length >= 15) {
                String domainType = field[14];
                serverInfo.setDomainType(ServerInfo.DomainType.getType(domainType));
                // Field 15 is read only when field 11 left cert checking off and a URL is present,
                // so in effect it can only turn checking on.
                if (!serverInfo.getCheckServerCert() && serverInfo.getAppcOrAGUrl() != null && field.length >= 16) {
                    serverInfo.setCheckServerCert(Boolean.parseBoolean(field[15]));
                }
            } else {
                // Without field 14, the domain type defaults to UPN and field 15 is never
                // consulted.
                serverInfo.setDomainType(ServerInfo.DomainType.UPN);
            }
            if (field.length >= 17) {
                serverInfo.setCertPinningRequired(Boolean.parseBoolean(field[16]));
            } else {
                serverInfo.setCertPinningRequired(false);
            }
            if (field.length >= 18) {
                serverInfo.setAllowReEnroll(Boolean.parseBoolean(field[17]));
            } else {
                // Re-enrollment defaults to allowed when field 17 is absent.
                serverInfo.setAllowReEnroll(true);
            }

            logger.d("discovered: " + serverInfo);

            return serverInfo;
        }
        catch (DiscoveryException e) {
            // Rethrown as is, so error-reply messages are kept and not wrapped a second time.
            throw e;
        }
        catch (Exception e) {
            throw new DiscoveryException(e);
        }
    }

    public static ServerInfo getServerInfo(String upn, int timeout) throws DiscoveryException
    {
        try {
            return internalGetServerInfo("p?upn=" + URLEncoder.encode(upn, "UTF-8"), timeout);
        }
        catch (UnsupportedEncodingException e) {
            throw new DiscoveryException(e);
        }
    }

    /**
     * The host is inserted without URL encoding, so it must already be valid inside a query
     * string.
     */
    public static ServerInfo getServerInfo(String host, int port, int timeout) throws DiscoveryException
    {
        return internalGetServerInfo("p?host=" + host + "&port=" + port, timeout);
    }

    public static boolean isValidUPN(String s)
    {
        if (s == null || s.length() < 5)
            return false;

        int atmark = s.indexOf('@');
        if (atmark <= 0 || atmark >= s.length() - 1)
            return false;

        String domain = s.substring(atmark + 1);
        if (domain.length() <= 3)
            return false;

        int firstdot = domain.indexOf('.');
        if (firstdot <= 0 || firstdot >= domain.length() - 1)
            return false;

        return true;
    }

    /**
     * Stores the main server's cert-check flag; commit writes synchronously and its result is
     * ignored.
     */
    public static void setCheckServerCert(Context context, boolean val)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("forcecheckserver", val);
        editor.commit();
        return;
    }

    /**
     * Returns true when the key was never written. isCheckServerCertEntryPresent tells that apart
     * from an explicit true.
     */
    public static boolean getCheckServerCert(Context context)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.getBoolean("forcecheckserver", true);
    }

    public static boolean isCheckServerCertEntryPresent(Context context)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.contains("forcecheckserver");
    }

    /**
     * Same pattern as the main cert flag but under its own key, and it also defaults to true.
     */
    public static void setAGCheckServerCert(Context context, boolean val)
    {
        SharedPreferences preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(AG_CHECK_SERVER_CERT_KEY, val);
        editor.commit();
    }

    public static boolean getAGCheckServerCert(Context context)
    {
        SharedPreferences preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.getBoolean(AG_CHECK_SERVER_CERT_KEY, true);
    }

    public static boolean isAGCheckServerCertEntryPresent(Context context)
    {
        SharedPreferences preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.contains(AG_CHECK_SERVER_CERT_KEY);
    }

    /**
     * Reads false until a setter has stored true, including after clearAutoDiscoverySettings.
     */
    public static boolean getDiscoveryExceptionOccured(Context context)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.getBoolean(DISCOVERY_EXCEPTION_OCCURED_KEY, false);
    }

    public static void setDiscoveryExceptionOccured(Context context, boolean val)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(DISCOVERY_EXCEPTION_OCCURED_KEY, val);
        editor.commit();
    }

    /**
     * Separate flag from the general discovery-exception flag; both default to false.
     */
    public static void setAutoDiscoveryNetworkExceptionOccurred(Context context, boolean val)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(AUTO_DISCOVERY_NETWORK_EXCEPTION_OCCURRED, val);
        editor.commit();
    }

    public static boolean getAutoDiscoveryNetworkExceptionOccurred(Context context)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.getBoolean(AUTO_DISCOVERY_NETWORK_EXCEPTION_OCCURRED, false);
    }

    /**
     * Logs the new value before storing it.
     */
    public static void setCertificatePinned(Context context, boolean value)
    {
        logger.d("Certificate pinning is enabled ?  " + value);
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(CERTIFICATE_PINNED_KEY, value);
        editor.commit();
    }

    /**
     * Defaults to false; isCertificatePinnedPresent reports whether the value was ever stored.
     */
    public static boolean getCertificatePinned(Context context)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.getBoolean(CERTIFICATE_PINNED_KEY, false);
    }

    public static boolean isCertificatePinnedPresent(Context context)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.contains(CERTIFICATE_PINNED_KEY);
    }

    /**
     * Stores whether the re-enroll link is shown. When never set it reads as true, matching
     * ServerInfo's default when field 17 is missing.
     */
    public static void setShowReEnroll(Context context, boolean allowReEnroll)
    {

        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(SHOW_REENROLL_LINK_KEY, allowReEnroll);
        editor.commit();
    }

    public static boolean getShowReEnroll(Context context)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.getBoolean(SHOW_REENROLL_LINK_KEY, true);

    }

    /**
     * Reports only whether the key exists, not its stored value.
     */
    public static boolean isShowReEnroll(Context context)
    {
        SharedPreferences preference;
        preference = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        return preference.contains(SHOW_REENROLL_LINK_KEY);
    }

    /**
     * Removes every key in the file. Flags that default to true, such as both cert checks and
     * re-enroll, then read true again.
     */
    public static void clearAutoDiscoverySettings(Context context)
    {
        final SharedPreferences settings = context.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

    }

    /**
     * Replaces the local part of a upn= parameter with the single character 'a' when that part
     * holds any percent escape, and keeps the domain and anything after it. For example,
     * "p?upn=j%2Bdoe%40corp.com" becomes "p?upn=a%40corp.com", while "p?upn=john.doe%40corp.com"
     * is returned unchanged.
     */
    public static String replaceLocalPartInUPNIfNeeded(String query)
    {

        // Builds the escaped form of '@' from its hex code, giving "%40", which matches what
        // URLEncoder produces.
        final String ATMARK_ENCODED = String.format("%%%s", Integer.toHexString("@".charAt(0)));
        final String START_STRING = "upn=";
        int start = query.indexOf(START_STRING);
        if (start >= 0)
        {
            // A raw '@' is looked for first, then the escaped form. If neither is found, end stays
            // -1 and the query is returned as given.
            int end = query.indexOf("@", start + START_STRING.length());
            if (end < 0)
            {
                end = query.indexOf(ATMARK_ENCODED, start + START_STRING.length());
            }

            // A local part containing escaped characters is replaced by a single placeholder character
            if (start >= 0 && end > start + START_STRING.length())
            {
                if (query.substring(start + START_STRING.length(), end).contains("%"))
                {
                    // Keeps everything through "upn=", then "a", then the rest from the '@' or %40
                    // onward, so later parameters survive.
                    String replaced = query.substring(0, start + START_STRING.length()).concat("a");
                    replaced = replaced.concat(query.substring(end));

                    query = replaced;
                }
            }

        }
        return query;
    }
}

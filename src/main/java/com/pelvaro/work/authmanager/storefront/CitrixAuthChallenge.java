/*
 * Parses an HTTP 401 challenge whose WWW-Authenticate value contains the CITRIX_AUTH_TYPE marker
 * and holds its fields: realm, reason, token template, service root hint, a list of locations, and
 * the URI that was requested. The HttpResponse overload checks the status code, and the
 * header-array overload picks the first WWW-Authenticate header. Both end in the string overload,
 * which drops everything up to and including the marker and splits the rest into key/value pairs
 * with PairParser. Each field is then read by its fixed key, and a missing key leaves that field
 * null.
 */
package com.pelvaro.work.authmanager.storefront;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * A CitrixAuth authentication challenge parser and data container.
 */
public class CitrixAuthChallenge {
    /**
     * The marker is matched anywhere in the header value, not only as a prefix.
     */
    public static final String CITRIX_AUTH_TYPE = "CitrixAuth";

    public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";

    /**
     * Keys looked up in the map that PairParser returns.
     */
    private static final String ReasonName = "reason";
    private static final String RequestTokenTemplateName = "reqtokentemplate";
    private static final String ServiceRootHintName = "serviceroot-hint";
    private static final String RealmName = "realm";
    private static final String LocationsName = "locations";

    private String m_reason;
    private String m_reqTokenTemplate;
    private String m_serviceRootHint;
    private String m_realm;
    /**
     * Parse replaces this list wholesale, and it becomes null when the challenge has no locations
     * key.
     */
    private List<String> m_locations = new ArrayList<String>();

    private URI m_requestUri;

    public URI getRequestUri() {
        return m_requestUri;

    }

    /**
     * The controller reads index 0, so it needs the challenge to have at least one location.
     */
    public String getLocation(int index) {
        return m_locations.get(index);
    }

    public String getRealm() {
        return m_realm;
    }

    public String getReason() {
        return m_reason;
    }

    public void setReason(String reason) {
        m_reason = reason;
    }

    public String getServiceRootHint() {
        return m_serviceRootHint;
    }

    public String getTokenTemplate() {
        return m_reqTokenTemplate;
    }

    public CitrixAuthChallenge() {
    }

    /**
     * This is a plain substring test: any value containing the marker at any position passes, and
     * null or empty input returns false.
     */
    public static boolean IsCitrixAuthChallenge(String challenge) {
        boolean bValid = false;

        if (TextUtils.isEmpty(challenge)) {
            Logger.d("IsCitrixAuthChallenge", "Challenge string is null or empty");
            /* Just return false */
        } else {
            bValid = challenge.contains(CITRIX_AUTH_TYPE);
        }

        return bValid;
    }

    /**
     * Only status 401 is accepted; any other code raises StatusErrorUnexpectedChallenge before the
     * headers are read.
     */
    public static CitrixAuthChallenge Parse(HttpResponse response, URI requestUrl) throws DeliveryServicesException {
        String tag = "CitrixAuthChallenge.Parse";
        int status = response.getStatusLine().getStatusCode();
        if (401 != status) {
            Logger.e(tag, "Tried to create CitrixAuthChallenge from response with status code " + status);
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
        }

        return Parse(response.getAllHeaders(), requestUrl);
    }

    public static CitrixAuthChallenge Parse(Header[] headers, URI requestUrl) throws DeliveryServicesException {
        String tag = "CitrixAuthChallenge.Parse";
        // Only the first WWW-Authenticate header is examined, so a marker in a later header of the
        // same name is not seen.
        Header header = HttpUtilities.getFirstHeader(headers, WWW_AUTHENTICATE_HEADER);
        if (header == null) {
            Logger.e(tag, "Didn't receive WWW-Authenticate header in response");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
        }

        String citrixAuth = header.getValue();
        if (!CitrixAuthChallenge.IsCitrixAuthChallenge(citrixAuth)) {
            Logger.e(tag, "Failed to create challenge object from response");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
        }

        CitrixAuthChallenge challenge = CitrixAuthChallenge.Parse(citrixAuth, requestUrl);
        if (challenge == null) {
            Logger.e(tag, "Failed to create challenge object from response");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedChallenge);
        }

        return challenge;
    }

    /**
     * Parses the challenge string
     * @param challenge Raw challenge string from the server
     * @return CitrixAuthChallenge if challenge is valid; otherwise null.
     * @exception IllegalArgumentException if challenge is null or empty.
     */
    public static CitrixAuthChallenge Parse(String challenge, URI requestUrl) {
        if (TextUtils.isEmpty(challenge)) {
            throw new IllegalArgumentException("challenge");
        }

        CitrixAuthChallenge authChallenge = null;

        if (!IsCitrixAuthChallenge(challenge)) {
            return authChallenge;
        }

        String citrixAuthChallenge = GetCitrixAuthChallengeKeyValueString(challenge);

        // Parse the key/value pairs
        Map<String, String> challengePairs = PairParser.ParsePairs(citrixAuthChallenge);
        String realm = CitrixAuthChallenge.GetRealm(challengePairs);
        String reqTokenTemplate = CitrixAuthChallenge.GetRequiredTokenTemplateFromChallenge(challengePairs);
        String reason = CitrixAuthChallenge.GetReasonFromChallenge(challengePairs);
        String serviceRootHint = CitrixAuthChallenge.GetServiceRootHintFromChallenge(challengePairs);
        List<String> locations = CitrixAuthChallenge.GetLocationsFromChallenge(challengePairs);

        authChallenge = new CitrixAuthChallenge();
        // locations can be null here, because GetLocationsFromChallenge returns null rather than
        // an empty list when the key is absent.
        authChallenge.m_locations = locations;
        authChallenge.m_realm = realm;
        // requestUrl is stored as given; the controller later calls toString on it.
        authChallenge.m_requestUri = requestUrl;
        authChallenge.m_reason = reason;
        authChallenge.m_serviceRootHint = serviceRootHint;
        authChallenge.m_reqTokenTemplate = reqTokenTemplate;

        return authChallenge;
    }

    /**
     * Meant for callers that hold only the header string; unlike Parse it does not check for the
     * marker or reject empty input, so it expects a value that IsCitrixAuthChallenge accepts.
     */
    public static String GetRealm(String challenge) {
        String citrixAuthChallenge = GetCitrixAuthChallengeKeyValueString(challenge);
        Map<String, String> challengePairs = PairParser.ParsePairs(citrixAuthChallenge);
        return CitrixAuthChallenge.GetRealm(challengePairs);
    }

    private static String GetCitrixAuthChallengeKeyValueString(String challenge) {
        // Keeps the text after the first occurrence of the marker. Example: for "x CitrixAuth
        // a=1", indexOf gives 2 and the marker is 10 characters long, so the result is " a=1".
        return challenge.substring(challenge.indexOf(CITRIX_AUTH_TYPE) + CITRIX_AUTH_TYPE.length());
    }

    /**
     * Extracts the realm from the provided challenge pairs
     */
    private static String GetRealm(Map<String, String> challengeData) {
        return challengeData.get(RealmName);
    }

    /**
     * Extracts the required token template from the provided challenge pairs
     */
    private static String GetRequiredTokenTemplateFromChallenge(Map<String, String> challengeData) {
        return challengeData.get(RequestTokenTemplateName);
    }

    /**
     * Extracts the server hint field from the provided challenge pairs
     */
    private static String GetServiceRootHintFromChallenge(Map<String, String> challengeData) {
        return challengeData.get(ServiceRootHintName);
    }

    /**
     * Extracts the reason from the provided challenge pairs
     */
    private static String GetReasonFromChallenge(Map<String, String> challengeData) {
        return challengeData.get(ReasonName);
    }

    /***
     * Extracts the array of STS service URIs from the provided challenge pairs
     */
    private static List<String> GetLocationsFromChallenge(Map<String, String> challengeData) {
        // Example: "a|b" gives two entries. String.split drops trailing empty strings, so "a|"
        // gives one entry, while "||a" keeps two empty entries at the front.
        List<String> locationsList = null;
        String packedLocations = challengeData.get(LocationsName);
        if (packedLocations != null) {
            locationsList = new ArrayList<String>();
            String[] locations = packedLocations.split("\\|");
            for (String location : locations) {
                locationsList.add(location);
            }
        }
        return locationsList;
    }

}

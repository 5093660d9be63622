package com.pelvaro.work.authmanager.accessgateway.authentication;

import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.KeyManager;

/**
 * This class is an abstract class that contains user credential in different forms.  
 * It is a base class for specific editions of AGEE authentication data.
 *
 */
public abstract class AgAuthnData {

    /**
     * One buffer per instance. Each build resets it and overwrites the previous result.
     */
    protected StringBuilder m_loginStringBuilder;
    protected static final int InitialStringBuilderCapacity = 256;

    protected AgAuthnData()
    {
        m_loginStringBuilder = new StringBuilder(InitialStringBuilderCapacity);
    }

    /**
     * Returns an SHA-256 that identifies unique host/user set
     * @param baseUrl - AG host url
     * @param userName 
     * @param domainName
     * @return unique hash encoded in URL-safe base-64
     */
    protected String getHash(URL baseUrl, String userName, String domainName) {
        // The current time is mixed in, so repeated calls with the same host, user and domain give
        // different hashes.
        if (TextUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("Invalid user name");
        }
        if (baseUrl == null || TextUtils.isEmpty(baseUrl.getHost())) {
            throw new IllegalArgumentException("Invalid host name");
        }

        // A null domain becomes "". Parts are joined with no separator, so user "ab" with domain
        // "c" hashes the same input as "a" with "bc" at the same instant.
        StringBuilder buf = new StringBuilder().append(baseUrl.getHost())
                .append(userName)
                .append((domainName == null) ? "" : domainName)
                .append(System.currentTimeMillis());

        // getBytes uses the platform default charset. A 32-byte digest becomes 44 URL-safe
        // characters with padding, plus a trailing newline because NO_WRAP is not set.
        byte[] hash = WorxCrypto.performHash(256, buf.toString().getBytes());
        return Base64.encodeToString(hash, Base64.URL_SAFE);
    }

    protected static String urlEncode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /** Return authentication data in HTTP request string format for the given SDK gateway type (AGEE, AGAP01)
     * @param  agType AG Mode (Standard/Enterprise).
     */
    public abstract String getHttpLoginString(int agType);

    /** Return hash to uniquely identify the authenticated user
     */
    public abstract String getHash(URL baseUrl);

    /**
     * @return the cookie used for client certificate authentication or null if client certificate is not used
     */
    public CookieKeyValuePair getNSCCertCookie() {
        // Null by default; subclasses that use client certificates override this and the two
        // methods below.
        return null;
    }

    /**
     * Return key manager to be used for client certificate authentication or null if key manager is not available
     */
    public KeyManager getKeyManager() {
        return null;
    }

    /**
     * @return indicates whether client certificate authentication is used
     */
    public boolean isClientCertUsed() {
        return false;
    }
}

/*
 * Holds a user name, password and domain, and turns them into the form body that each gateway type
 * expects. The shared builder from the base class is reused and reset on every call, so each call
 * returns a fresh string. getHash hands the user and domain to the base hash together with the
 * host.
 */
package com.pelvaro.work.authmanager.accessgateway.authentication;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * user name/password/domain authentication data implementation.
 *
 */
public class AgDomainOnlyAuthnData extends AgAuthnData {

    private String m_userName;
    private char[] m_password;
    private String m_domain;

    public AgDomainOnlyAuthnData( String userName,  char[] password, String domain)
    {
        super();
        m_userName = userName;
        m_password = password;
        m_domain = domain;
    }

    @Override
    public String getHttpLoginString(int agType) {

        // The builder is a field shared across calls; without the reset each login string would be
        // appended to the one before.
        m_loginStringBuilder.setLength(0);	
        String encodedUserNameString;
        String encodedPasswordString;

        switch (agType)
        {
        // Modes 0 and 1 URL-encode user name and password; the domain is appended without URL
        // encoding.
        case AccessGatewaySupport.GATEWAY_TYPE_STANDARD:	 m_loginStringBuilder.append("LoginType=Explicit").append("&username=").append(urlEncode(m_userName)).
            append("&password=").append(urlEncode(new String(m_password))).append("&bgLogin=Log+On");
        break;

        case AccessGatewaySupport.GATEWAY_TYPE_ADVANCED:

            // This string starts with "&" because AgAeLoginStringBuilder appends it directly after
            // its __EVENTVALIDATION field.
            m_loginStringBuilder.append("&ctl07%24PRIMARY_USERNAME=").append(urlEncode(m_userName)).
            append("&ctl07%24PRIMARY_PASSWORD=").append(urlEncode(new String(m_password))).
            append("&ctl07%24PRIMARY_DOMAIN=").append( m_domain);
        break;
        case AccessGatewaySupport.GATEWAY_TYPE_ENTERPRISE:
            try {
                // A null or empty domain sends the user name alone. Otherwise domain and user are
                // joined with a backslash before encoding, so domain "dom" and user "usr" become
                // "dom%5Cusr".
                if (TextUtils.isEmpty(m_domain))
                {
                    encodedUserNameString = URLEncoder.encode(m_userName, "UTF-8");
                }
                else
                {
                    encodedUserNameString = URLEncoder.encode(m_domain + "\\" + m_userName, "UTF-8");
                }

                encodedPasswordString = URLEncoder.encode(new String(m_password), "UTF-8");
            } catch (UnsupportedEncodingException e) {

                // if encoding failed, send the unencoded user name and password
                encodedUserNameString = m_userName;
                encodedPasswordString = new String(m_password);
                e.printStackTrace();
            }
            m_loginStringBuilder.append("login=").append(encodedUserNameString).
            append("&passwd=").append(encodedPasswordString);
        break;
        }

        // Any agType other than 0, 1 or 2 returns an empty string.
        return m_loginStringBuilder.toString();
    }

    @Override
    public String getHash(URL baseUrl) {
        // The base method throws IllegalArgumentException for an empty user name or a URL without
        // a host. It mixes in the current time, so two calls give different hashes.
        return super.getHash(baseUrl, m_userName, m_domain);
    }
}

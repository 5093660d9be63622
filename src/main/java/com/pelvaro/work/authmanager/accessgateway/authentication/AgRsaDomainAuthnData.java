/*
 * Builds a form-encoded login string for a user who has both an RSA passcode and a domain
 * password, choosing the field names by gateway type, and supplies a hash keyed on URL, user name
 * and domain. The constructor sets the fields once and both methods only read them. Each call
 * clears the builder inherited from the superclass and returns its text, so an agType matching
 * none of the three cases returns an empty string.
 */
package com.pelvaro.work.authmanager.accessgateway.authentication;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Login data that combines an RSA passcode with a domain password.
 */
public class AgRsaDomainAuthnData extends AgAuthnData
{
    private String m_userName;
    private char [] m_rsaPasscode;
    private char [] m_password;
    private String m_domain;

    /**
     * The arrays are stored as given, not copied, so a caller who zeroes them before
     * getHttpLoginString changes what is sent. A null array makes new String throw there.
     */
    public AgRsaDomainAuthnData(String userName, char [] rsaPasscode, char [] password, String domain)
    {
        m_domain = domain;
        m_userName = userName;
        m_rsaPasscode = rsaPasscode;
        m_password = password;
    }

    @Override
    public String getHttpLoginString(int agType)
    {
        // Cleared because the builder is shared between calls.
        m_loginStringBuilder.setLength(0);

        switch(agType)
        {
            // The passcode goes in password and the domain password in secondary_password.
            case AccessGatewaySupport.GATEWAY_TYPE_STANDARD:
                m_loginStringBuilder.append("LoginType=Explicit&username=").append(urlEncode(m_userName))
                    .append("&password=").append(urlEncode(new String(m_rsaPasscode)))
                    .append("&secondary_password=").append(urlEncode(new String(m_password)))
                    .append("&bgLogin=Log+On");
                break;

            case AccessGatewaySupport.GATEWAY_TYPE_ADVANCED:
                // The same passcode fills both the RADIUS and SecurID fields, so no field-choice
                // flag is needed here.
                m_loginStringBuilder.append("&ctl07%24PRIMARY_USERNAME=").append(urlEncode(m_userName))
                        .append("&ctl07%24PRIMARY_PASSWORD=").append(urlEncode(new String(m_password)))
                        .append("&ctl07%24PRIMARY_DOMAIN=").append(m_domain)
                        .append("&ctl07%24RADIUS_2=").append(urlEncode(new String(m_rsaPasscode)))
                        .append("&ctl07%24SECURID_PASSCODE=").append(urlEncode(new String(m_rsaPasscode)));
                break;

            // The domain and user name are joined with a backslash: domain "CORP" and user "ann"
            // give "CORP\ann", encoded as "CORP%5Cann". A null or empty domain sends the user name
            // alone.
            case AccessGatewaySupport.GATEWAY_TYPE_ENTERPRISE: 
                    String encodedUserNameString = m_userName;
                    String encodedPasscodeString = new String(m_rsaPasscode);
                    String encodedPasswordString = new String(m_password);
                    
                    // If UTF-8 encoding throws, the unencoded values assigned just above are
                    // appended instead.
                    try
                    {
                        encodedUserNameString = URLEncoder.encode(TextUtils.isEmpty(m_domain)? m_userName
                                : m_domain + "\\" + m_userName, "UTF-8");
                        encodedPasscodeString = URLEncoder.encode(new String(m_rsaPasscode), "UTF-8");
                        encodedPasswordString = URLEncoder.encode(new String(m_password), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    
                    // passwd carries the RSA passcode and passwd1 carries the domain password.
                    m_loginStringBuilder.append("login=").append(encodedUserNameString)
                            .append("&passwd=").append(encodedPasscodeString)
                            .append("&passwd1=").append(encodedPasswordString);
                break;
        }
        
        return m_loginStringBuilder.toString();
    }

    @Override
    public String getHash(URL url)
    {
        // Unlike AgRsaAuthnData, this hash includes the domain.
        return getHash(url, m_userName, m_domain);
    }
}

/*
 * Builds the form-encoded login body an access gateway expects for an RSA user name and passcode,
 * with field names chosen by gateway type, and hashes the credentials by user name alone.
 * getHttpLoginString writes into the m_loginStringBuilder it inherits, so each call resets that
 * builder before appending. For advanced gateways the flag set through setIsUsingSecurIdString
 * picks the SecurID passcode field over the RADIUS field, so it must be set before the body is
 * built.
 */
package com.pelvaro.work.authmanager.accessgateway.authentication;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;
import com.pelvaro.work.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class AgRsaAuthnData extends AgAuthnData
{
    private String m_rsaUserName;
    private char [] m_rsaPasscode;
    private String m_domain;
    /**
     * Defaults to false, so advanced gateways get the RADIUS field unless
     * setIsUsingSecurIdString(true) was called first.
     */
    private boolean m_bUsingSecurIdPasscodeString;

    public AgRsaAuthnData(String rsaUserName, char [] rsaPasscode, String domain)
    {
        m_rsaUserName = rsaUserName;
        m_domain = domain;
        m_rsaPasscode = rsaPasscode;
    }

    @Override
    public String getHttpLoginString(int agType)
    {
        // Clearing first stops a second call from appending to the previous body; the returned
        // String is a separate copy of the builder's contents.
        m_loginStringBuilder.setLength(0);

        switch(agType)
        {
            case AccessGatewaySupport.GATEWAY_TYPE_STANDARD:
                m_loginStringBuilder.append("LoginType=Explicit&username=").append(urlEncode(m_rsaUserName))
                        .append("&password=").append(urlEncode(new String(m_rsaPasscode)))
                        .append("&bgLogin=Log+On");
                break;
                
            case AccessGatewaySupport.GATEWAY_TYPE_ADVANCED:
                    // The field names already contain "%24", the URL-encoded '$', so they are
                    // appended as they are and only the values go through urlEncode.
                    if(m_bUsingSecurIdPasscodeString)
                    {
                        // Secur ID
                        m_loginStringBuilder.append("&ctl07%24PRIMARY_USERNAME=").append(urlEncode(m_rsaUserName))
                                .append("&ctl07%24SECURID_PASSCODE=").append(urlEncode(new String(m_rsaPasscode)));
                    }
                    else
                    {
                        // RADIUS
                        m_loginStringBuilder.append("&ctl07%24PRIMARY_USERNAME=").append(urlEncode(m_rsaUserName))
                                .append("&ctl07%24RADIUS_2=").append(urlEncode(new String(m_rsaPasscode)));
                    }
                break;
                
            case AccessGatewaySupport.GATEWAY_TYPE_ENTERPRISE: 
                    // The raw values are kept as fallbacks, so if UTF-8 encoding throws, the body
                    // carries the unencoded user name and passcode.
                    String encodedUserNameString = m_rsaUserName;
                    String encodedPasscodeString = new String(m_rsaPasscode);
                    try
                    {
                        encodedUserNameString = URLEncoder.encode(TextUtils.isEmpty(m_domain)? m_rsaUserName
                                : m_domain + "\\" + m_rsaUserName, "UTF-8");
                        encodedPasscodeString = URLEncoder.encode(new String(m_rsaPasscode), "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    m_loginStringBuilder.append("login=").append(encodedUserNameString)
                            .append("&passwd=").append(encodedPasscodeString);
                break;
        }
        
        // An agType that matches no case returns an empty string, because the builder was cleared
        // above.
        return m_loginStringBuilder.toString();
    }
    
    /**
     * 
     * @param bUsingString True if using Secur ID passcodestring, False if using passcode
     */
    public void setIsUsingSecurIdString(boolean bUsingString)
    {
        Logger.v("setIsUsingSecurIdString", "busing = " + bUsingString);
        m_bUsingSecurIdPasscodeString = bUsingString;
    }

    @Override
    public String getHash(URL url)
    {
        // Only the user name feeds the hash, with an empty second value, so a new passcode does
        // not change it.
        return getHash(url, m_rsaUserName, "");
    }
}

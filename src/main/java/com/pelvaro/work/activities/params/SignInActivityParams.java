/*
 * Carries the arguments for a sign-in screen as public fields that four constructors fill. Each
 * constructor sets the profile row id, the return-result flag and the sign-in mode, and the longer
 * ones also add a LoginRet, a maximum attempt count and an m_agFQDN value. Fields a constructor
 * does not take stay at Java defaults (null or false), except m_showErrorOnLastAttempt, which
 * starts true.
 */
package com.pelvaro.work.activities.params;

import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.authmanager.storefront.LoginRet;

public class SignInActivityParams
{
    /**
     * The profileRowId to connect to
     */
    public int                m_profileRowId;

    public boolean            m_returnResult;

    public SignInActivity.SignInMode m_signInMode;

    public LoginRet           m_loginRet;

    /**
     * Boxed, so it stays null when either of the first two constructors is used.
     */
    public Integer 			  m_maxNumAttemptsAllowed;
    public String 			  m_agFQDN;
    public String 			  m_appPackage;
    /**
     * The only field with a non-default initial value; no constructor changes it, so callers that
     * want false must set it directly.
     */
    public boolean			  m_showErrorOnLastAttempt = true;
    

    public SignInActivityParams(int profileRowId, boolean returnResult, SignInActivity.SignInMode signInMode)
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
    }

    public SignInActivityParams(int profileRowId, boolean returnResult, SignInActivity.SignInMode signInMode,
            LoginRet loginRet)
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
        m_loginRet = loginRet;
    }
    
    public SignInActivityParams(int profileRowId, boolean returnResult,
    		SignInActivity.SignInMode signInMode, LoginRet loginRet, Integer maxNumAttemptsAllowed, String agFQDN)
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
        m_loginRet = loginRet;
        m_maxNumAttemptsAllowed = maxNumAttemptsAllowed;
        m_agFQDN = agFQDN;
    }
    
    /**
     * Same as the six-argument form but leaves m_loginRet null.
     */
    public SignInActivityParams(int profileRowId, boolean returnResult,
    		SignInActivity.SignInMode signInMode, Integer maxNumAttemptsAllowed, String agFQDN)
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
        m_maxNumAttemptsAllowed = maxNumAttemptsAllowed;
        m_agFQDN = agFQDN;
    }
}

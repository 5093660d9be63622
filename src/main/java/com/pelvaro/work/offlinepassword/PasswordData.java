/*
 * Carries the proposed password and the stored password history into each rule's validate.
 */
package com.pelvaro.work.offlinepassword;

import android.text.TextUtils;

import com.pelvaro.work.database.helpers.AccountHelper;

import java.util.ArrayList;

public class PasswordData
{
    public PasswordData()
    {
    }
    
    /**
     * Unlike setPassword, this constructor stores null arguments as given.
     */
    public PasswordData(String proposedPassword, ArrayList<AccountHelper.OfflinePasswordHistoryDetail> historyList)
    {
        m_password = proposedPassword;
        m_passwordHistory = historyList;
    }

    public void setPassword(String p)
    {
        if (null == p)
        {
            throw new NullPointerException("Password cannot be null");
        }
        this.m_password = p;
    }

    public String getPassword()
    {
        return this.m_password;
    }

    /**
     * Returns the stored list itself, which may be null; HistoryPasswordRule checks for both null
     * and empty.
     */
    public ArrayList<AccountHelper.OfflinePasswordHistoryDetail> getPasswordHistory()
    {
        return m_passwordHistory;
    }

    /**
     * True only for a non-empty string made wholly of ASCII digits: null and empty give false,
     * 0042 gives true and 42a gives false.
     */
    public boolean isPasswordNumeric()
    {
        if (TextUtils.isEmpty(m_password))
        {
            return false;
        }
        else
        {
            return m_password.matches("[0-9]+");
        }
    }

    private String m_password;
    private ArrayList<AccountHelper.OfflinePasswordHistoryDetail> m_passwordHistory;
}

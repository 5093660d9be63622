package com.pelvaro.work.offlinepassword;

import com.pelvaro.work.Result;

/**
 * m_errorString is null until assigned.
 */
public class OfflinePasswordResult extends Result
{
    /*
     * Validation message - in case of invalid input. Or success message in case of
     * success.
     */
    public String m_errorString;
}

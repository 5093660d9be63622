/*
 * A Serializable result that pairs an AsyncTaskStatus with the number of sign-in attempts made,
 * both set by its single constructor.
 */
package com.pelvaro.work.activities.results;

import com.pelvaro.work.enums.AsyncTaskStatus;

import java.io.Serializable;

public class SignInActivityResult implements Serializable
{
    private static final long serialVersionUID = -2144776350439157788L;
    public AsyncTaskStatus    m_authStatus;
    public int 				  m_NumOfAttemptsDone=0;
    
    public SignInActivityResult(AsyncTaskStatus authStatus,int NumOfAttemptsDone)
    {
        m_authStatus = authStatus;
        m_NumOfAttemptsDone = NumOfAttemptsDone;
    }
}

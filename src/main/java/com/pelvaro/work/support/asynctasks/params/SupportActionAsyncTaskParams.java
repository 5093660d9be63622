/*
 * Holds the inputs for one support action; doInBackground reads them and may fill in the chat user
 * email and the mail note as it runs.
 */
package com.pelvaro.work.support.asynctasks.params;

public class SupportActionAsyncTaskParams {
    public String m_packageName;
    public String m_appName;
    public boolean m_isLoggingDisabled;
    public String m_phoneNumber;
    public String m_emailNote;
    public String m_supportEmail;
    public boolean m_preferWorxMail;
    public String m_GTAChatToken;
    public String m_GTAChatTicketingEmail;
    public String m_GTAChatUserEmail;
}

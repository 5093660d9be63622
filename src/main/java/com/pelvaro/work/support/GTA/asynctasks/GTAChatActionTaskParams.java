/*
 * Holds the cookie that one task run passes to the log upload.
 */
package com.pelvaro.work.support.GTA.asynctasks;

public class GTAChatActionTaskParams {
    public String m_cookie;
}

package com.pelvaro.work.activities;

/**
 * Enum representing cg connection state of an app
 */
public enum ConnectionState
{
    /**
     * MAMService.mNotificationState holds one of these, starting as STATE_CONNECTED.
     */
    STATE_DISCONNECTED,
    STATE_CONNECTING,
    STATE_CONNECTED,
    STATE_ANONYMOUS
}

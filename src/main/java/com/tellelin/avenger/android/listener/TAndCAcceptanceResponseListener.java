package com.tellelin.avenger.android.listener;

/**
 * Compliance listener interface for user acceptance.
 */
public interface TAndCAcceptanceResponseListener {
    /**
     * Response is sent along with current compliance status
     * 
     * @param pass
     *            current compliance status
     * @param response
     *            xml
     */
    public void onResponseSent(boolean pass, String response);

    /**
     * Notifies when response fails and attaches current compliance status along
     * with it.
     * 
     * @param pass
     *            current compliance status
     */
    public void onResponseFailed(boolean pass);
}

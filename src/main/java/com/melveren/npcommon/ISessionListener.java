/*
 * Extends packet I/O callbacks with session start and end notifications.
 */
package com.melveren.npcommon;

public interface ISessionListener extends IPacketIOListener
{
    /** Session starts
     */
    public void onSessionStart();
    
    /** Session ends
     */
    public void onSessionEnd();
}

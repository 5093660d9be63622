/*
 * Holds one clipboard entry, either parceled clip data or plain text, together with the timestamp
 * and security group of the write that set it. MAMClipboardHelper uses the timestamp to reject
 * older writes and the group to limit who may read or clear the entry.
 */
package com.pelvaro.work.MAM.clipboard;

import android.os.Parcelable;

public class MAMClipboardData
{
    private static String SECURITY_GROUP_DEFAULT = "";
    private Parcelable mClipdata = null;
    private CharSequence mClipText = null;
    private long mTimestamp = 0;
    /**
     * Starts in the default group; setSecurityGroup maps null to that default, while setMetaData
     * stores its argument unchanged.
     */
    private String mSecurityGroup = SECURITY_GROUP_DEFAULT;
    
    public MAMClipboardData() {
    }
    
    public void setClipdata(Parcelable clipdata) {
        this.mClipdata = clipdata;
    }
    
    public Parcelable getClipdata() {
        return mClipdata;
    }
    
    public void setClipText(CharSequence cliptext) {
        this.mClipText = cliptext;
    }
    
    public CharSequence getClipText() {
        return mClipText;
    }
    
    public void setMetaData(String securitygroup, long timestamp) {
        this.mSecurityGroup = securitygroup;
        this.mTimestamp = timestamp;
    }
    
    public long getTimestamp() {
        return mTimestamp;
    }
    
    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }
    
    /**
     * True only when the given time is strictly newer: with 100 stored, 100 gives false and 101
     * gives true.
     */
    public boolean isOlderThanTimestamp(long timestamp) {
        return timestamp > mTimestamp ? true : false;
    }
    
    public String getSecurityGroup() {
        return mSecurityGroup;
    }
    
    public void setSecurityGroup(String securitygroup) {
        this.mSecurityGroup = (securitygroup == null) ? SECURITY_GROUP_DEFAULT : securitygroup;
    }
    
    /**
     * A null argument gives false, because String.equals never matches null.
     */
    public boolean isSameSecurityGroup(String securitygroup) {
        return mSecurityGroup.equals(securitygroup);
    }
}

// Stand-in for the Samsung Knox SDK (device firmware): EnterpriseVpnStatusCallback.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

public abstract class EnterpriseVpnStatusCallback {
    public abstract void updateStatus(String profileName, int statusCode, String statusString);
}

/*
 * Callback sink for raw op outcomes: most methods take an int result code, the VPN lookups also
 * pass an HTC VpnConfigInfo, and others carry a message or ActiveSync id string.
 */
package com.tellelin.avenger.htcmdm.opresult;

import com.htc.app.admin.VpnConfigInfo;

public interface RealResultSinkForOp
{
    public void result_deleteVpnInfoByConfigId (int result, VpnConfigInfo vpnConfigInfo);
    public void result_easAccountAdd (int result);
    public void result_easAccountDelete (int result);
    public void result_getActiveSyncId (String activeSyncId);
    public void result_getVpnInfoByConfigId (int result, VpnConfigInfo vpnConfigInfo);
    public void result_vpnAddLow (int result);
    public void result_wipeAllSdCards (int result, String message);
}

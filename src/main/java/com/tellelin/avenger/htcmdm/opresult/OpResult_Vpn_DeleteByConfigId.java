package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_Vpn_DeleteByConfigId extends OpResult
{
    /**
     * Whether the VPN info matching the config id was deleted.
     */
    boolean getResult_VpnInfoDeleted ();

    String getResult_ErrorCondition ();
    /**
     * Config id reported back with the delete result.
     */
    String getResult_ConfigIdFeedback ();
}

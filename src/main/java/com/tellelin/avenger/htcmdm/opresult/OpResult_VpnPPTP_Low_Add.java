package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_VpnPPTP_Low_Add extends OpResult
{
    /**
     * Whether the VPN entry was added.
     */
    boolean getResult_VpnAdded ();

    /**
     * Text describing any error condition reported for the add.
     */
    String getResult_ErrorCondition ();
}

package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_VpnPPTP_Add extends OpResult
{
    /**
     * Whether the VPN entry was added.
     */
    boolean getResult_VpnAdded ();
    String getResult_ErrorCondition ();

    /**
     * Result of the nested VpnPPTP_Low_Add sub-op, separate from this op's own outcome.
     */
    OpResult_VpnPPTP_Low_Add getSubResult_VpnPPTP_Low_Add ();
}

/*
 * Outcome of a VPN lookup by config id: a found flag, the entry's fields, error text and config id
 * feedback.
 */
package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_Vpn_GetByConfigId extends OpResult
{
    /**
     * Whether VPN info matching the config id was found.
     */
    boolean getResult_VpnInfoFound ();

    String getResult_Password ();
    String getResult_ServerAddress ();
    boolean getResult_UsePppEncryption ();
    String getResult_UserName ();
    String getResult_ErrorCondition ();
    String getResult_ConfigIdFeedback ();
    String getResult_VpnName ();
    /**
     * VPN type given as an int code.
     */
    int getResult_VpnType ();
}

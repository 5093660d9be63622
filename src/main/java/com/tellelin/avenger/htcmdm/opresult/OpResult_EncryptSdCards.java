/*
 * Outcome of SD card encryption: whether encryption is active, plus error text.
 */
package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_EncryptSdCards extends OpResult
{
    boolean getResult_EncryptionIsActive ();
    String getResult_ErrorCondition ();
}

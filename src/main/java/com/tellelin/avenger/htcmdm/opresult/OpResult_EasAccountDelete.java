/*
 * Outcome of deleting an EAS account: removal flag plus error condition text.
 */
package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_EasAccountDelete extends OpResult
{
    boolean getResult_AccountRemoved ();
    String getResult_ErrorCondition ();
}

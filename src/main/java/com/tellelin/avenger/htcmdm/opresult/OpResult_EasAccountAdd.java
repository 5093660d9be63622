package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_EasAccountAdd extends OpResult
{
    /**
     * Whether the EAS account was added.
     */
    boolean getResult_AccountAdded ();


    /**
     * Text describing any error condition reported for the add.
     */
    String getResult_ErrorCondition ();
}

package com.tellelin.avenger.htcmdm.opresult;

public interface OpResult_WipeAllSdCards extends OpResult
{
    /**
     * Feedback info about the condition of the wiped cards.
     */
    String getResult_CardConditions ();

    String getResult_ErrorCondition ();
    /**
     * Overall wipe outcome; per-card detail is in getResult_CardConditions.
     */
    boolean getResult_WipesWereSuccessful ();
}

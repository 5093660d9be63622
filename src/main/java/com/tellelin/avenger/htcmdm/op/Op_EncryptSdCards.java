/*
 * Requests SD card encryption; perform narrows its result to OpResult_EncryptSdCards.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_EncryptSdCards;

public interface Op_EncryptSdCards extends Op
{
    OpResult_EncryptSdCards perform ();
}

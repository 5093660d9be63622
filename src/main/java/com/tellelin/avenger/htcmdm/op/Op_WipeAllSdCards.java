/*
 * Wipes all SD cards; the result reports card conditions and overall success.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_WipeAllSdCards;

public interface Op_WipeAllSdCards extends Op
{
    OpResult_WipeAllSdCards perform ();
}

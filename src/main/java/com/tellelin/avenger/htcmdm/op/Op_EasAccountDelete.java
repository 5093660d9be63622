/*
 * Deletes the EAS account identified by the email address given to setParm_EmailAddress.
 */
package com.tellelin.avenger.htcmdm.op;

import com.tellelin.avenger.htcmdm.opresult.OpResult_EasAccountDelete;

public interface Op_EasAccountDelete extends Op
{
    OpResult_EasAccountDelete perform ();

    public void setParm_EmailAddress (String emailAddress);
}

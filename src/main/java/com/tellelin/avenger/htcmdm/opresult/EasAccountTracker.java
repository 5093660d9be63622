/*
 * Remembers EAS account addresses, later logging or deleting them all; each call takes a Context.
 */
package com.tellelin.avenger.htcmdm.opresult;

import android.content.Context;

public interface EasAccountTracker
{
    void deleteAllRememberedEasAccounts (Context context);
    void logRememberedEasAccounts (Context context);
    void rememberEasAccount (Context context, String easAddress);
}

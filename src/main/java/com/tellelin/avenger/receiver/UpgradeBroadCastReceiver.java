package com.tellelin.avenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;

/**
 * Broadcast receiver to receive the broadcast that indicates whether or not the app is upgraded.
 */
public class UpgradeBroadCastReceiver extends BroadcastReceiver {

    /**
     * Preferences file name that holds the upgrade status flag written by onReceive.
     */
    public static final String UPGRADE_STATUS_PREFS = "Upgrade_status";
    private static Logger logger = new Logger("UpgradeBroadCastReceiver");

    @Override
    /**
     * Saves the App upgrade status  in the shared preferences.
     */
    public void onReceive(Context context, Intent i) {
        logger.d("Got the broadcast : " + i.getAction());
        logger.d("Got the status  : " + i.getBooleanExtra("com.tellelin.avenger.broadcast.upgarde.status", false));

        // Mode 0 is Context.MODE_PRIVATE. A broadcast without the status extra stores false,
        // replacing any earlier true.
        SharedPreferences prefs = context.getSharedPreferences(UPGRADE_STATUS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("com.tellelin.avenger.broadcast.upgarde.status", i.getBooleanExtra("com.tellelin.avenger.broadcast.upgarde.status", false));
        // commit() writes synchronously, so the flag is on disk before onReceive returns.
        editor.commit();

    }
}

/*
 * Keeps string values, such as XML configuration text, in the private "SharePointPrefs"
 * preferences file. Each static helper reopens that file from the given context, so no state is
 * held between calls. persistinPreference stores one value under a key, printPreference logs every
 * entry, and deletePreference empties the file.
 */
package com.tellelin.avenger.sharepoint;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;

import java.util.Iterator;
import java.util.Map;

public class SharePointStore {

    public static final String PREFERENCE_SP_FILENAME = "SharePointPrefs";

    private static Logger logger = new Logger("SharePointStore");

    static public void persistinPreference(Context ctx, String key, String stringXmlConfig) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFERENCE_SP_FILENAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, stringXmlConfig);
        // commit writes synchronously before returning, so a later read sees the value; its
        // boolean result is ignored here.
        editor.commit();
    }

    static public void printPreference(Context ctx) {
        logger.v("readFromPrefs");
        SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_SP_FILENAME, Context.MODE_PRIVATE);
        if (settings == null) {
            logger.v("SP Shared Prefs SETTING is NULL");
            return;
        }

        // getAll returns every entry in the file, so the loop below logs each key and the text of
        // each non-null value.
        Map<String, ?> prefMap = settings.getAll();
        logger.v("$$$$#### prefMap.size() =" + prefMap.size());

        for (Iterator<String> itKey = prefMap.keySet().iterator(); itKey.hasNext();) {
            String key = itKey.next().toString();

            logger.v("Got the key = " + key);

            if (prefMap.get(key) != null) {
                logger.v("SP element from Prefs" + prefMap.get(key).toString());
            }
        }        
    }

    static public void deletePreference(Context ctx) {
        logger.d("deletePreference");
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFERENCE_SP_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();

    }

}

// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold:
// keeps, per key type, whether that device key was (re)made, in the app's shared preferences.
package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class KeyStatusStore {
    private static KeyStatusStore instance;
    private final SharedPreferences prefs;

    private KeyStatusStore(Context context) {
        prefs = context.getSharedPreferences("keystatus", Context.MODE_PRIVATE);
    }

    public static synchronized KeyStatusStore getInstance(Context context) {
        if (instance == null) {
            instance = new KeyStatusStore(context.getApplicationContext());
        }
        return instance;
    }

    public void setStatus(KeyType type, boolean status) {
        prefs.edit().putBoolean(type.name(), status).apply();
    }
}

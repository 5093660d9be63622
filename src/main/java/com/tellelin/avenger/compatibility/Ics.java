/*
 * Exposes a few API level 14 values: the baseband radio version, a KeyStore for the AndroidCAStore
 * type, and the KeyChain install intent together with its extra key names.
 */
package com.tellelin.avenger.compatibility;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.security.KeyChain;

import java.security.KeyStore;
import java.security.KeyStoreException;

@TargetApi(14)
public class Ics {

    public static String getBasebandVersion() {
        return Build.getRadioVersion();
    }
    
    
    public static KeyStore getKeyStoreGetInstance() throws KeyStoreException {
        // The returned KeyStore must be loaded, for example with load(null), before its entries
        // can be read.
        return KeyStore.getInstance("AndroidCAStore");
    }
    
    public static Intent getKeyChainCreateInstallIntent() {
        return KeyChain.createInstallIntent();
    }
    
    public static String getKeyChainPkcs12() {
        return KeyChain.EXTRA_PKCS12;
    }
    
    public static String getKeyChainCert() {
        return KeyChain.EXTRA_CERTIFICATE;
    }
    
    public static String getKeyChainName() {
        return KeyChain.EXTRA_NAME;
    }
    
}

/*
 * Sends SSLSDK wrapper messages to the Android log under one tag, with a common prefix. The isON
 * flag gates debug output at call sites; logd and logw both log at warning level.
 */
package com.pelvaro.sdk.ssl.androidnative;

import android.util.Log;

public class Debug {
	
    private static final String TAG = "SSLSDKJW";
    static boolean isON = false;
    
    // Version banner of the Java wrapper, logged at SSLSDK initialization
    static final String SSLSDK_BUILD_NUMBER = "\n.\n(C)2015 Citrix SSLSDK Java Wrapper v13.8.6.154605 (should match native module below!)\n.";
    
 
    public static void logd(String s)
    {
        // Does not test isON itself; the factory checks Debug.isON before calling.
        Log.w(TAG, "[===> " + s);
    }

    public static void logw(String s)
    {
        Log.w(TAG, "[===> "+s);
    }

    public static void loge(String s)
    {
        Log.e(TAG, "[===> "+s);
    }

    /**
     * Sets the same flag as CitrixSSLSocketFactory.enableDebug, but leaves the native debug
     * setting unchanged.
     */
    public static void enableExtendedTraces(boolean enable) {
        
        isON = enable;
    }    
    
}

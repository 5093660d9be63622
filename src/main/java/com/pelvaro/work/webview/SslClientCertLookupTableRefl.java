/*
 * Uses reflection to set the static sTable field of android.webkit.SslClientCertLookupTable to
 * null and then call that class's static getInstance method; any exception is printed and
 * swallowed.
 */
package com.pelvaro.work.webview;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection api to clear SslClientCertLookupTable.java class
 * 
 */
public class SslClientCertLookupTableRefl {

    public static void clear() {
        try {
            Class<?> c = Class.forName("android.webkit.SslClientCertLookupTable");
            Field tableField = c.getDeclaredField("sTable");
            tableField.setAccessible(true);
            // The field is static, so the target object passed to set is null.
            tableField.set(null, null);
            tableField.setAccessible(false);

            Method getInstanceMethod = c.getDeclaredMethod("getInstance");
            getInstanceMethod.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

package com.pelvaro.work.webview;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection api to clear SslClientCertLookupTable.java class
 * 
 */
public class SslClientCertLookupTableRefl {

    /**
     * Sets the static sTable field to null, then calls getInstance, in that order. Any reflection
     * failure is only printed, so this never throws.
     */
    public static void clear() {
        try {
            Class<?> c = Class.forName("android.webkit.SslClientCertLookupTable");
            Field fl = c.getDeclaredField("sTable");
            fl.setAccessible(true);
            fl.set(null, null);
            fl.setAccessible(false);

            Method mtd1 = c.getDeclaredMethod("getInstance");
            mtd1.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Reports whether the device lock screen is secured by a PIN, pattern or password, using the
 * keyguard service added in API level 16.
 */
package com.pelvaro.work.util.versionspecific;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JelleyBeanApi {

    public static final boolean isPinOrPasswordEnabled(Context context) {
        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return kgm.isKeyguardSecure();
    }
}

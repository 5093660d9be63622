/*
 * Fills the caller's point with the display's width and height through the API level 13 size call.
 */
package com.pelvaro.work.util.versionspecific;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class HoneycombMR2API {
    public static void getDisplaySize(Display display, Point outSize){
        display.getSize(outSize);    
    }
}

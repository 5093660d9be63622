/*
 * Static wrappers for API level 14 calls covering two-state preferences, mouse button state,
 * low-profile mode, action bar icon and home button, package installation and the page address of
 * an SSL error. Methods forward to one framework call each. The preference setter and getter cast
 * without checking, so callers test isSwitchPreference first.
 */
package com.pelvaro.work.util.versionspecific;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ICSHelper {
	
	public static void setSwitchPreferenceState(Preference p, boolean bChecked){
        // The cast throws ClassCastException for a preference that is not two-state.
        TwoStatePreference switchPref = (TwoStatePreference)p;
        switchPref.setChecked(bChecked);
	}
	
	public static boolean isButtonSecondary(MotionEvent event){
		// Exact comparison: secondary pressed together with any other button returns false.
		return (event.getButtonState()==MotionEvent.BUTTON_SECONDARY);
	}
	
	public static boolean isMouseOriginatedEvent(MotionEvent event){
		int buttonState = event.getButtonState();
	    // Only a lone primary or a lone secondary button counts; a plain touch has button state 0
	    // and returns false.
	    return (buttonState == MotionEvent.BUTTON_PRIMARY|| 
	    		buttonState == MotionEvent.BUTTON_SECONDARY);
	}
	
	public static boolean isSwitchPreference(Preference p){
		return (p instanceof TwoStatePreference);
	}
	
	public static boolean getSwitchPreferenceState(Preference p){
        TwoStatePreference switchPref = (TwoStatePreference)p;
        return switchPref.isChecked();
	}

    public static void enterLightsOutMode(View v) {
        // Unlike the Honeycomb variant, this sets low-profile unconditionally and replaces any
        // other flags already set on the view.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public static void setActionBarIcon(Activity activity, int resourceId){
        ActionBar actionBar = activity.getActionBar();
        actionBar.setIcon(resourceId);
    }
    
    public static void setActionBarHomeButtonEnabled(Activity activity, boolean enabled){
        ActionBar actionBar = activity.getActionBar();
        actionBar.setHomeButtonEnabled(enabled);
    }
    
    public static void launchInstaller(Activity activity, File apkFile, String pkgName, int requestCode){
        // The file URI points the installer at the APK, and the extras ask it to return a result
        // and record this app as the installer.
        Intent installIntent=new Intent("android.intent.action.INSTALL_PACKAGE",Uri.fromFile(apkFile));            
        installIntent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE",true);
        installIntent.putExtra("android.intent.extra.RETURN_RESULT", true);
        installIntent.putExtra("android.intent.extra.INSTALLER_PACKAGE_NAME", activity.getPackageName());  
        // The outcome arrives in the activity's onActivityResult under the given requestCode.
        activity.startActivityForResult(installIntent, requestCode);
    }
    
    public static String getUrlFromError(SslError error){
        return error.getUrl();
    }
}

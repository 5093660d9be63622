/*
 * Static wrappers around framework calls that first appeared in API level 11, grouped so callers
 * can reach them only after their own version check. Each method forwards to one call on the view,
 * activity, action bar, web settings, download request or system service it is given. The action
 * bar helpers read the bar from the activity on every call and hold no state between calls. A few
 * add a guard or a condition, such as a missing bar, existing UI flags or the pause flag.
 */
package com.pelvaro.work.util.versionspecific;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombHelper
{
    public static interface SearchViewQueryTextChangeCallback
    {
        public void onQueryTextChanged(String searchString);
    }

    public static void invalidateOptionsMenu(Activity activity)
    {
        activity.invalidateOptionsMenu();
    }

    public static int getActionBarHeight(Activity activity){
        ActionBar actionBar = activity.getActionBar();
        int height = 0;
        // A hidden bar reports a height of 0 instead of its last laid-out size.
        if(actionBar.isShowing()){
            height = actionBar.getHeight();
        }
        return height;
    }
    
    public static void setDisplayHomeAsUpEnabled(Activity activity, boolean bEnabled){
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(bEnabled);
    }

    public static void disableHardwareAccelerationForView(View view)
    {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return;
    }

    public static void setEnableSmoothTransition(WebSettings settings)
    {
        settings.setEnableSmoothTransition(true);
        return;
    }

    public static void enableHardwareAccelerationForView(View v) {
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    
    public static void setShowAsAction(MenuItem menuItem, int showAsAction){
    	menuItem.setShowAsAction(showAsAction);
    }

    public static boolean isControlKeyPressed(KeyEvent keyEvent) {
        return keyEvent.isCtrlPressed();
    }

    public static void enterLightsOutMode(View v) {
        // Low-profile is applied only when no system UI flags are set; a view already holding any
        // flag, such as fullscreen, is left unchanged rather than having its flags replaced.
        if(v.getSystemUiVisibility() == 0) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
    /**
     * True calls onPause and false calls onResume, so one flag drives both directions.
     */
    public static void pauseWebView(WebView webView, boolean isPause){
    	if (isPause)
    	{
    		webView.onPause();
    	}
    	else
    	{
    		webView.onResume();
    	}

    }
    
    public static void setDisplayZoomControls(WebSettings settings, boolean b){
        settings.setDisplayZoomControls(b);
    }
    
    public static void allowScanningByMediaScanner(DownloadManager.Request request)
    {
        request.allowScanningByMediaScanner();
    }
    
    public static void setNotificationVisibility(DownloadManager.Request request,int visibilityPolicy)
    {
        request.setNotificationVisibility(visibilityPolicy);
    }

    public static void setActionBarTitle(Activity activity, String title)
    {
        ActionBar actionBar = activity.getActionBar();
        // An activity without an action bar is skipped silently rather than failing.
        if (actionBar != null)
            actionBar.setTitle(title);
    }
    
    public static void setDisplayShowTitleEnabled(Activity activity, boolean bShowTitle)
    {
        ActionBar actionBar = activity.getActionBar();
        // Same guard as the title setter: without a bar the call does nothing.
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(bShowTitle);
    }
    
    /**
     * @param view the view whose hardware acceleration state is checked
     */
    public static boolean isViewHardwareAccelerated(View view)
    {
        return view.isHardwareAccelerated();
    }
    
    public static int getLargeMemoryClass(ActivityManager am){
        return am.getLargeMemoryClass();
    }

    public static final boolean isEncryptionEnabled(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only the active status counts; inactive, activating, unsupported or any other status
        // returns false.
        return (DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE == dpm.getStorageEncryptionStatus());
    }
}

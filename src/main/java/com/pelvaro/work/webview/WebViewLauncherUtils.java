/*
 * Opens a URL either in an external browser app reached through a custom VIEW action, or in the
 * in-app WebViewActivity. When no app handles the custom action, it falls back to the in-app
 * activity. Invalid URLs and failed launches show a centred short toast and make the launch method
 * return false.
 */
package com.pelvaro.work.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.tellelin.avenger.R;

import java.util.ArrayList;

public class WebViewLauncherUtils {

    public static final String WorkWebPackageName = "com.pelvaro.browser";
    /**
     * Custom action string; an intent with it resolves only to apps that declare this action.
     */
    private static final String WorkWebViewIntentActionView = WorkWebPackageName + ".intent.action.VIEW";


    public static boolean launchWebViewInWorxWeb(Activity context, int profileRowId, String address) {
        return launchWebView(context, profileRowId, address, null, null, true);
    }

    public static boolean launchWebViewInWorxHome(Activity context, int profileRowId, String address) {
        return launchWebView(context, profileRowId, address, null, null, false);
    }


    // give resultCode as null if you're not waiting for resultCode
    private static boolean launchWebView(Activity context, int profileRowId, String address, ArrayList<String> cookieHeaderArray, Integer resultCode, boolean launchInWorxWeb) {
        boolean success = true;
        // URLUtil.isValidUrl decides first; a rejected address shows the error toast without any
        // launch.
        if (URLUtil.isValidUrl(address)) {
            try {
                if (launchInWorxWeb) {
                    Intent intent = new Intent(WorkWebViewIntentActionView, Uri.parse(address));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The browser application-id extra carries this app's package name with the
                    // intent.
                    intent.putExtra("com.android.browser.application_id", context.getPackageName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startWebViewIntent(context, intent, cookieHeaderArray, resultCode);
                } else {
                    Intent appIntent = new Intent(context, WebViewActivity.class);
                    appIntent.putExtra("profileRowId", profileRowId);
                    appIntent.putExtra("APP_URL", address);
                    startWebViewIntent(context, appIntent, cookieHeaderArray, resultCode);
                }
            }
            catch (android.content.ActivityNotFoundException noActivityFound) {
                // Retries once in WebViewActivity; the retry passes false, so a second failure
                // shows the toast instead of recursing again.
                if (launchInWorxWeb) {
                    success = launchWebView(context, profileRowId, address, cookieHeaderArray, resultCode, false);
                } else {
                    noActivityFound.printStackTrace();
                    success = false;
                    showToastCore(context, context.getResources().getString(R.string.errorStartingUrl));
                }
            } catch (NullPointerException nullPointer) {
                nullPointer.printStackTrace();
                success = false;
                showToastCore(context, context.getResources().getString(R.string.errorStartingUrl));
            }
        }
        else {
            success = false;
            showToastCore(context, context.getResources().getString(R.string.errorStartingUrl));
        }
        return success;
    }

    /**
     * Works with any Context; the short toast is centred on screen.
     */
    public static void showToastCore(final Context c, final String toastString) {
        final Toast t = Toast.makeText(c, toastString, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Starts the web view intent
     *
     * @throws android.content.ActivityNotFoundException
     */
    private static void startWebViewIntent(final Activity activity, Intent intent, ArrayList<String> cookieHeaderArray, Integer resultCode) throws android.content.ActivityNotFoundException {
        // The cookie header list is attached only when it is present and non-empty.
        if (cookieHeaderArray != null && !cookieHeaderArray.isEmpty()) {
            intent.putExtra("COOKIE_HEADER_ARRAY", cookieHeaderArray);
        }

        // A non-null resultCode starts the activity for a result with that request code; null
        // starts it without waiting for one.
        if (resultCode != null)
            activity.startActivityForResult(intent, resultCode);
        else
            activity.startActivity(intent);
    }

}

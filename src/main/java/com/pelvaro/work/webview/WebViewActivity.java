/*
 * Activity that hosts a WebViewBase and shows a URL passed in its launch intent. getLaunchIntent
 * builds that intent from a URL, a profile row id, a hide-action-bar flag and gateway cookies. It
 * also parks the client-certificate KeyManagerData in a static field, and onCreate takes and
 * clears that field. So getLaunchIntent must run before the activity is created. Afterwards,
 * callbacks from the web view and chrome clients drive the progress bar, the back/forward/refresh
 * menu and client-certificate answers. The file chooser starts with request code 99, and its
 * result comes back through onActivityResult to the web view.
 */
package com.pelvaro.work.webview;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.MAM.Android.AuthSSO.proxy.ProxySetup;
import com.pelvaro.work.AuthControlledUICallbackActivity;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerData;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.monitor.Monitor;

import java.util.ArrayList;

/**
 * WebView Activity to launch the application/web link.
 * 
 */
public class WebViewActivity extends AuthControlledUICallbackActivity
                                     implements
                                     WebViewClientBase.IWebViewClientCallbacks, WebChromeClientBase.IWebChromeClientCallbacks {

    private final static Logger m_logger = Logger.getLogger(WebViewActivity.class);

    /**
     * Boolean extra read by hideActionBar; when it is absent it counts as false and the action bar
     * stays visible.
     */
    public static final String PARAM_HIDE_ACTION_BAR = "hideactiobar";
    /**
     * String-list extra of "name=value;" entries built by getLaunchIntent, passed with the URL to
     * m_webView.load; it may be absent.
     */
    public static final String PARAM_COOKIE_HEADER_ARRAY = "COOKIE_HEADER_ARRAY";

    public static final String PARAM_URL = "APP_URL";

    /**
     * Int extra; -1, which is also the default when the extra is absent, means no auth handler is
     * initialized.
     */
    public static final String PARAM_PROFILE_ROW_ID = "profileRowId";

    // Store the WebViewBase to have configuration/custom implementation over
    // WebView implementation.
    private WebViewBase m_webView;

    /**
     * URL being shown; set in onCreate and replaced in onNewIntent.
     */
    private String m_address;

    /**
     * Made visible in onPageStarted, hidden in onPageFinished and advanced in onProgressChanged;
     * while it is visible, the refresh item shows the cancel icon.
     */
    private ProgressBar mProgressHorizontal;

    // Key material used to answer client certificate requests
    private KeyManagerData mKeyManagerData;

    // Static variable to hold `KeyManagerData` during a single WebView launch
    private static KeyManagerData sKeyManagerData;

    /**
     * Temporarily store KeyManagerData that will be used by the next instance of `WebViewActivity` that gets initialized
     * 
     */
    private synchronized static void setKeyManagerData(KeyManagerData keyManagerData) {
        // Last call wins: a value not yet taken by an onCreate is overwritten.
        sKeyManagerData = keyManagerData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Take the pending `KeyManagerData` and clear `sKeyManagerData` under the class lock, so that each
         * instance of `WebViewActivity` only uses the data that was passed for its own launch.
         */
        synchronized (WebViewActivity.class) {
            mKeyManagerData = sKeyManagerData;
            sKeyManagerData = null;

            // Only on API 14 through 18 (ICE_CREAM_SANDWICH to JELLY_BEAN_MR2) is the platform
            // client-certificate lookup table reset, still inside the class lock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                SslClientCertLookupTableRefl.clear();
            }
        }
        
        // Orientation is locked to portrait only when the portrait_only boolean resource is true.
        if (getResources().getBoolean(R.bool.portrait_only)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       	}
        
        Intent intent = getIntent();

        // -1 is both the default and the value meaning no profile, so initializeAuthHandler is
        // skipped.
        int profileRowId = intent.getIntExtra(PARAM_PROFILE_ROW_ID, -1);
        if (profileRowId != -1) {
            initializeAuthHandler(profileRowId);
        }

        m_address = intent.getStringExtra(PARAM_URL);

        hideActionBar(intent);

        setContentView(R.layout.webview);

        // The activity is passed three times; apart from being the Activity, it implements both
        // IWebViewClientCallbacks and IWebChromeClientCallbacks.
        m_webView = new WebViewBase((WebView) findViewById(R.id.tablet_wi_app_store_webview),
                this,
                this,
                this);

        mProgressHorizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
        mProgressHorizontal.setProgressDrawable(getResources().getDrawable(R.drawable.progress_background));

        // Null when getLaunchIntent added no cookies, which happens unless the request is
        // authenticated via the gateway and has a non-empty cookie array.
        ArrayList<String> cookieList = intent.getStringArrayListExtra(PARAM_COOKIE_HEADER_ARRAY);

        m_webView.load(m_address, cookieList);
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
        	String endpointAddressPort = Helper.getId();
        	if(!(TextUtils.isEmpty(endpointAddressPort))){
        		int port = Helper.getPort();
        		if(-1 != port){
        			Monitor monitor = (Monitor) this.getApplicationContext();
        			BroadcastReceiver proxyChangeListener = monitor.getProxyChangeListener();
        			if(null != proxyChangeListener ){
        				if(ProxySetup.setKitKatProxy(proxyChangeListener,getApplicationContext() , "127.0.0.1", port)){
        					// On success the id is appended to the current user agent after a
        					// space, so "UA" with id "x" becomes "UA x".
        					m_webView.setUserAgent(m_webView.getWebView().getSettings().getUserAgentString() + " " + endpointAddressPort);
        				} else {
        					// Logged when setKitKatProxy returns false; a missing listener logs
        					// the same message below.
        					m_logger.e("Proxy setting failed on KITKAT");
        				}
        			} else {
        				m_logger.e("Proxy setting failed on KITKAT");
        			}
        		}
        	}
        }
    }

    @SuppressLint("NewApi")
    private void hideActionBar(Intent intent) {
        boolean hideActiobar = intent.getBooleanExtra(PARAM_HIDE_ACTION_BAR, false);
        if (hideActiobar) {
            // getActionBar exists from HONEYCOMB (API 11); on older versions the flag has no
            // effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar actionbar = getActionBar();
                if (actionbar != null) {
                    actionbar.hide();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The lifecycle call is forwarded to the wrapper after super, and the same order is used
        // in onResume.
        m_webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_webView.onResume();
    }

    @Override
    public void onLowMemory() {
        m_logger.d("Browser is running on Low Memory");
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The web view is torn down before super.onDestroy, the reverse of the pause and resume
        // order.
        m_webView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The wrapper writes its own state into the same bundle after the activity's state.
        m_webView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_webView.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with request code 99 comes from the file chooser started in
        // startFileChooserActivityForResult.
        super.onActivityResult(requestCode, resultCode, data);

        // Notify webview to inform the file chooser results
        m_webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webviewactivitymenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The enabled state and icon follow canGoForward; this runs again each time
        // invalidateOptionsMenu is called from page start, page finish or onNewIntent.
        MenuItem fdMenu = menu.findItem(R.id.menuItemForward);
        if (fdMenu != null) {
            if (!m_webView.getWebView().canGoForward()) {
                fdMenu.setEnabled(false);
                fdMenu.setIcon(R.drawable.forward_disabled);
            } else {
                fdMenu.setEnabled(true);
                fdMenu.setIcon(R.drawable.forward);
            }
        }
        MenuItem bkMenu = menu.findItem(R.id.menuItemBackWard);
        if (bkMenu != null) {
            if (!m_webView.getWebView().canGoBack()) {
                bkMenu.setIcon(R.drawable.back_disabled);
                bkMenu.setEnabled(false);
            } else {
                bkMenu.setIcon(R.drawable.back);
                bkMenu.setEnabled(true);
            }
        }

        // fdMenu is reused here for the refresh item.
        fdMenu = menu.findItem(R.id.menuItemRefresh);
        if (fdMenu != null) {
            WebView webView = m_webView.getWebView();
            // A page counts as loading when progress is strictly between 0 and 100 or the bar is
            // visible. For example, progress 40 gives the cancel icon and STOP. The mode is stored
            // as the web view's view id and read back in onOptionsItemSelected.
            if ((webView.getProgress() > 0 && webView.getProgress() < 100) || (mProgressHorizontal.getVisibility() == View.VISIBLE)) {
                fdMenu.setIcon(R.drawable.cancel);
                webView.setId(STOP);
            } else {
                fdMenu.setIcon(R.drawable.reload);
                webView.setId(REFRESH);
            }
        }

        return true;
    }

    /**
     * Values written into the web view's id to record whether the refresh item currently reloads
     * or stops.
     */
    protected static final int REFRESH = 0;
    protected static final int STOP = 1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the user selection of menu items in the action bar; the item ID is checked explicitly
        // because the menu may also contain other items.
        boolean bResult = true;
        // The view id checked below is the one set by onPrepareOptionsMenu or by the previous
        // press.
        final WebView webView = m_webView.getWebView();

        switch (item.getItemId()) {
        case R.id.menuItemBackWard:
            // Action when navigating Back
            if (webView.canGoBack()) {
                webView.goBack();
            }
            break;

        case R.id.menuItemForward:
            // Action when navigating ahead
            if (webView.canGoForward()) {
                webView.goForward();
            }
            break;

        case R.id.menuItemRefresh:
            // Action when refreshing or stopping the current page
            if ((webView.getUrl() != null) && !TextUtils.isEmpty(webView.getUrl())) {
                // In REFRESH mode the page reloads and the mode switches to STOP; otherwise
                // loading stops with a toast and the mode switches back to REFRESH.
                if (webView.getId() == REFRESH) {
                    webView.reload();
                    item.setIcon(R.drawable.cancel);
                    webView.setId(STOP);
                } else {
                    showToast(this, R.string.stopping);
                    webView.stopLoading();
                    item.setIcon(R.drawable.reload);
                    webView.setId(REFRESH);
                }
            }
            break;

        default:
            // Items not handled here return false.
            bResult = false;
            break;
        }
        return bResult;
    }

    static void showToast(Context c, int id) {
        Toast.makeText(c, c.getString(id), Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("NewApi")
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was created with.
        setIntent(intent);

        // The new URL and cookies load into the same web view; mKeyManagerData stays as taken in
        // onCreate, and sKeyManagerData is not read here.
        m_address = intent.getStringExtra(PARAM_URL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }

        ArrayList<String> cookieList = intent.getStringArrayListExtra(PARAM_COOKIE_HEADER_ARRAY);

        m_webView.load(m_address, cookieList);
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The bar is only touched while the web view is attached to a parent; the same check
        // applies in onPageFinished and onProgressChanged.
        if (view.getParent() != null) {
            mProgressHorizontal.setVisibility(View.VISIBLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageFinished(WebView view, String url) {
        if (view.getParent() != null) {
            mProgressHorizontal.setVisibility(View.GONE);
            if (!view.hasFocus()) {
                // Focus is requested once loading ends if the web view lacks it.
                view.requestFocus(View.FOCUS_UP | View.FOCUS_DOWN);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (view.getParent() != null) {
            // Progress is reported in the 0–100 range used by the loading check in
            // onPrepareOptionsMenu.
            mProgressHorizontal.setProgress(newProgress);
        }

    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port) {
        // The request goes ahead with the stored private key and certificate chain only when a
        // private key exists. Otherwise it is cancelled, so the request is always answered.
        if (mKeyManagerData != null && mKeyManagerData.getPrivateKey() != null) {
            handler.proceed(mKeyManagerData.getPrivateKey(), mKeyManagerData.getCertChain());
        }
        else {
            handler.cancel();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (mKeyManagerData != null && mKeyManagerData.getPrivateKey() != null) {
            request.proceed(mKeyManagerData.getPrivateKey(), mKeyManagerData.getCertChain());
        }
        else {
            request.cancel();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
            long contentLength) {
        // Downloads are not carried out; the user only sees a short toast.
        Toast t = Toast.makeText(this, getString(R.string.downloadNotSupportedToast), Toast.LENGTH_SHORT);
        t.show();
    }

    /**
     * 
     * @param appContext
     * @param profileRowId
     * @param launchUrl
     * @param hideActiobar
     * @param agInfo
     * @param keyChain
     * @return
     */
    public static Intent getLaunchIntent(Context appContext, int profileRowId, String launchUrl, boolean hideActiobar,
            AGAuthenticationInfo agInfo, KeyManagerData keyChain) {
        Intent launchIntent = new Intent(appContext, WebViewActivity.class);

        // Store `KeyManagerData` that will be used by the next `WebViewInstance` that gets initialized
        setKeyManagerData(keyChain);

        // Cookies are added only when the request goes via the access gateway and is
        // authenticated. Each pair becomes "name=value;", so name SID with value abc gives
        // "SID=abc;". A null or empty array adds no extra.
        if (agInfo.isGoingViaAG() && agInfo.isAuthenticated()) {

            CookieKeyValuePair[] cookieHeaders = agInfo.getCookies();
            ArrayList<String> cookies = new ArrayList<String>();

            if (cookieHeaders != null && cookieHeaders.length > 0) {
                for (CookieKeyValuePair c : cookieHeaders) {
                    cookies.add(new String(c.getName() + "=" + c.getValue() + ";"));
                }

                launchIntent.putExtra(PARAM_COOKIE_HEADER_ARRAY, cookies);
            }
        }

        // These three extras are always set, whatever the gateway state.
        launchIntent.putExtra(PARAM_URL, launchUrl);
        launchIntent.putExtra(PARAM_HIDE_ACTION_BAR, hideActiobar);
        launchIntent.putExtra(PARAM_PROFILE_ROW_ID, profileRowId);
        return launchIntent;
    }

    @Override
    public boolean startFileChooserActivityForResult(String acceptType, String capture, int fileChooserResultCode) {
        boolean returnValue = false;
        // Check whether activity is still alive and about to finish (e.g because of orientation change)
        if (!WebViewActivity.this.isFinishing()) {
            Intent finalIntent = WebChromeClientBase.getFileChooserIntent(this, acceptType, capture);
            // Request code 99 is the one WebChromeClientBase.onActivityResult checks when this
            // activity forwards results to the web view.
            startActivityForResult(finalIntent, 99);
            // Returning true makes the chrome client keep the upload callback for the result;
            // false makes it answer the callback with null at once.
            returnValue = true;
        }

        return returnValue;
    }
    

}

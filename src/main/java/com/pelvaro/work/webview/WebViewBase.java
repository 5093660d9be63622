/*
 * Wraps an Android WebView so that an activity can drive it through its lifecycle. The constructor
 * resets the shared cookie store, wires a client, a chrome client and an optional download
 * forwarder, then applies the view settings. The activity is expected to call the pause, resume,
 * destroy and save/restore hooks, which start and stop periodic cookie sync and pause or resume
 * the view. Pages load either with a list of cookie strings, which are stored in the CookieManager
 * and also sent as one Cookie header, or with a caller-supplied header once the address is checked
 * for a host. The static members act on process-wide singletons: the icon database and the cookie
 * store.
 */
package com.pelvaro.work.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.WebAddress;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.WebViewUtil;
import com.tellelin.avenger.R;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebViewBase {
    private static final Logger m_logger = Logger.getLogger(WebViewBase.class);
    // the name of the directory in which the Android webview SDK should create its database files
    private static final String DATABASE_PATH = "database";

    private WebViewClientBase mWebViewClientBase;
    private WebChromeClientBase mWebChromeClientBase;

    private Activity mActivity;
    public WebView m_webView;
    /**
     * Static, so it is shared by every instance; the first constructor sets it true, and until
     * then clearCookies does nothing.
     */
    private static boolean cookieManagerInitialized = false; 
    private CookieManager m_cookieManager;
    private WebViewClientBase.IWebViewClientCallbacks mWebViewClientCallback; 
    private WebChromeClientBase.IWebChromeClientCallbacks mWebChromeClientCallback; 

    public WebViewBase(WebView webview, Activity activity,
            WebViewClientBase.IWebViewClientCallbacks webViewClientCallback,
            WebChromeClientBase.IWebChromeClientCallbacks webChromeClientCallback) {
        m_webView = webview;
        mActivity = activity;
        mWebViewClientCallback = webViewClientCallback; 
        mWebChromeClientCallback = webChromeClientCallback; 
        
        // This must run after mActivity is set, because it creates the sync manager from it; it
        // also wipes every cookie in the process's CookieManager.
        initCookieManager();
        mWebViewClientBase = new WebViewClientBase(new WeakReference<Activity>(mActivity), mWebViewClientCallback);
        mWebChromeClientBase = new WebChromeClientBase(mWebChromeClientCallback);
        
        // With a null client callback no download listener is installed, so the WebView keeps its
        // default behaviour for downloads.
        if(mWebViewClientCallback != null){  
            // Forward file downloads to the client callback.
            (m_webView).setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                mWebViewClientCallback.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
            });
        }
        setupWebView(mWebViewClientBase, mWebChromeClientBase);
    }

    public WebView getWebView(){
        return m_webView;
    }

    public void onPause() {
        // terminate the periodic sync done by the cookie syncman
        CookieSyncManager.getInstance().stopSync();
        pauseWebView();
    }
    
    public void onResume() {
        CookieSyncManager.getInstance().startSync();
        resumeWebView();
    }

    /**
     * Private data is cleared and the callbacks are detached before destroy(), because
     * clearPrivateData still calls methods on the live view.
     */
    public void onDestroy()
    {
        clearPrivateData(m_webView);
        mWebViewClientBase.unRegisterActivity();
        mWebChromeClientBase.unregisterCallback();
        mWebViewClientBase.clean();        
        m_webView.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        m_webView.saveState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        m_webView.restoreState(savedInstanceState);
    }

    public void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // The result goes to the chrome client, which decides which request codes it handles.
        if (mWebChromeClientBase != null) {
            mWebChromeClientBase.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * For example, an address with protocol https, host h, a path and the cookies k=v and s=t
     * stores both cookies against the origin "https" + "://" + "h", dropping port and path, and
     * sends the header value "k=v;s=t;".
     */
    public void load(String address, ArrayList<String> cookieList)
    {
        CookieSyncManager.getInstance().sync();
        
        // When cookieList is null, the Cookie header is still sent, with this empty value.
        String cookie = "";
        if (cookieList != null) {
            try {
                URL addressUrl = new URL(address);
                setCookie(cookieList, addressUrl != null ? addressUrl.getProtocol() + "://" + addressUrl.getHost() : address);
                for (String c : cookieList) {
                    cookie += c + ";";
                }
            } catch (MalformedURLException e) {
                // A malformed address skips both the cookie store and the header, yet the load
                // below still runs with the same string.
                e.printStackTrace();
            }
        }
        Map<String, String> header = new HashMap<String, String>();
        header.put("Cookie", cookie);
        
        // A null or empty address loads nothing, but focus is still requested below.
        if (address != null && !TextUtils.isEmpty(address)) {
            m_webView.loadUrl(address, header);
        }
        
        if (!m_webView.hasFocus()) {
            m_webView.requestFocus(163);
        }        
    }
    
    @SuppressLint("NewApi") 
    private void pauseWebView(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                m_webView.onPause();
            }
            else {
                // Below Honeycomb, onPause is not public, so the helper invokes it by name; any
                // exception is printed and swallowed so the activity can still pause.
                WebViewUtil.callHiddenWebViewMethod(m_webView, "onPause");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // Set browser settings controlling various features and properties of the webview
    //
    private void setupWebView(WebViewClientBase webViewClientBase, WebChromeClientBase webChromeClientBase )
    {
        // This stores the same objects the constructor already assigned; the overload below is
        // called with true, so multiple-window support is turned on.
        mWebViewClientBase = webViewClientBase;
        setupWebView(mWebViewClientBase, true);

        mWebChromeClientBase = webChromeClientBase;
        m_webView.setWebChromeClient(mWebChromeClientBase);
        
        if (!m_webView.hasFocus()) {
            m_webView.requestFocus(163);
        }
        
        // The view takes focus on touch down or up if it lacks it, and returning false leaves the
        // event for the WebView to scroll and click as usual.
        m_webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus(View.FOCUS_DOWN);
                    }
                    break;
                }
                return false;
            }
        });   
         
    }
    
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void setupWebView(WebViewClient webClient, boolean bSupportMultipleWin)
    {
        m_webView.setWebViewClient(webClient);
        WebSettings settings = m_webView.getSettings();

       
       settings.setJavaScriptEnabled(true);
       settings.setLoadWithOverviewMode(true);
       settings.setUseWideViewPort(true);
       settings.setSavePassword(false);
       settings.setSaveFormData(false);
      
       // # Enabling the zoom mechnaism for web payload rendering
       settings.setSupportZoom(true);
       settings.setBuiltInZoomControls(true);
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
           settings.setDisplayZoomControls(false);
       }
       // The flag can only switch multiple-window support on; false leaves the WebView's default
       // unchanged.
       if(bSupportMultipleWin)
           settings.setSupportMultipleWindows(true);
       // Scripts cannot open windows automatically even though multiple windows are supported.
       settings.setJavaScriptCanOpenWindowsAutomatically(false);
       
       settings.setDomStorageEnabled(true);

       settings.setPluginState(WebSettings.PluginState.ON);

       // Databases go into the app-private directory named by DATABASE_PATH, which getDir creates
       // if it is missing.
       settings.setDatabaseEnabled(true);

       // Initialize the directory for database storage
       settings.setDatabasePath(mActivity.getDir(DATABASE_PATH, Context.MODE_PRIVATE).getPath());
       settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    //
    // Use the specified cookies list
    //
    private void setCookie(ArrayList<String> cookies, String address)
    {
        // A null list is a no-op; otherwise every cookie is set against the same address, then one
        // sync flushes them to storage.
        if (cookies != null)
        {
            for (String stringCookie : cookies)
            {
                m_cookieManager.setCookie(address, stringCookie);       
            }
            CookieSyncManager.getInstance().sync();
        }        
    }
    
    @SuppressLint("NewApi")
    private void resumeWebView(){
        // Resume the WebView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // This mirrors pauseWebView but has no try/catch, so an exception from the reflective
            // call reaches onResume's caller.
            m_webView.onResume();
        }
        else {
            WebViewUtil.callHiddenWebViewMethod(m_webView,"onResume");
        }
    }
    
    private void initCookieManager() {
        // createInstance must come before the getInstance calls on the sync manager here and in
        // the lifecycle hooks.
        CookieSyncManager.createInstance(mActivity);
        // Stop the periodic cookie sync until the webview is resumed
        CookieSyncManager.getInstance().stopSync();

        m_cookieManager = CookieManager.getInstance();

        m_cookieManager.setAcceptCookie(true);
        cookieManagerInitialized = true;

        //Reset the Cookie manager and clear all local cookies during start.
        m_cookieManager.removeAllCookie();
    }
    
    /** Returns the CookieManager */
    public CookieManager getCookieManager() {
        return m_cookieManager;
    }

    //
    // Clear history, cache, form data and stored credentials
    //
    private void clearPrivateData(WebView webView)
    {
        // clearCache(true) also deletes the disk cache files, not only the in-memory cache.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearSslPreferences();
        webView.clearCache(true);

        final WebViewDatabase webViewDb = WebViewDatabase.getInstance(mActivity);
        // Each store in the shared WebView database is cleared only when it reports holding data.
        if (webViewDb != null) {
            if (webViewDb.hasHttpAuthUsernamePassword()) {
                webViewDb.clearHttpAuthUsernamePassword();
            }
            if (webViewDb.hasUsernamePassword()) {
                webViewDb.clearUsernamePassword();
            }
            if (webViewDb.hasFormData()) {
                webViewDb.clearFormData();
            }   
        }
    }

    public static void cleanup() {
        // This removes only favicons; cookies, history and the page cache are left alone.
        clearCache();
    }

    private static void clearCache() {
        WebIconDatabase.getInstance().removeAllIcons();
    }

    protected static void clearCookies() {
        // Once any instance has been constructed, this removes every cookie process-wide, and only
        // if some exist.
        if (cookieManagerInitialized) {
            final CookieManager cm = CookieManager.getInstance();
            if (cm.hasCookies()) {
                cm.removeAllCookie();
            }
        }
    }
    
    public boolean loadAddress(String address, Map<String, String> header)
    {
        // The result is true only when the address parses and has a host; an empty address returns
        // false with no toast, while an unparseable or hostless one shows the invalid-URL toast.
        boolean bResult = false;
        if (TextUtils.isEmpty(address)) {
        } else {
            String webStoreAddress = getWebStoreAddress(address);
            if (!m_webView.hasFocus()) {
                m_webView.requestFocus(163);
            }
            if (webStoreAddress != null) {
                // With a null header, the plain loadUrl overload is used rather than one with an
                // empty map.
                if (header != null) {
                    m_webView.loadUrl(webStoreAddress, header);
                } else {
                    m_webView.loadUrl(webStoreAddress);
                }
                bResult = true;
            } else {
                Toast.makeText(
                        mActivity.getApplicationContext(),
                        mActivity.getResources().getString(R.string.invalid_url),
                        Toast.LENGTH_SHORT).show();
                bResult = false;
            }
        }
        return bResult;
    }

    // verify if the provided url address/string is a valid URL
    private String getWebStoreAddress(String str)
    {
        // Surrounding whitespace is trimmed before parsing, and the result is WebAddress's own
        // string form, not the input. It is null if parsing throws or the host is empty, and
        // callers treat null as invalid.
        String returnStr = null;
        WebAddress uri;
        try {
            uri = new WebAddress(str.trim());
        } catch (ParseException e) {
            m_logger.d("Parse exception " + str);
            return returnStr;
        }

        if (uri.getHost().length() == 0) {
            m_logger.d("Host length is zero "+str);
        } else
            returnStr = uri.toString();
        return returnStr;
    }
    
    public void setScrollBarStyle(int style) {
        m_webView.setScrollBarStyle(style);
    }
    public void setUserAgent(final String userAgent)
    {
       // The agent string applies to requests made after this call, not to a page already loaded.
       m_webView.getSettings().setUserAgentString(userAgent);
    }
}

/*
 * Points a WebView's network stack at a proxy host and port, choosing a mechanism by SDK_INT in
 * setupProxy. Above Jelly Bean MR2, it hands a PROXY_CHANGE_ACTION intent directly to a given
 * BroadcastReceiver while the JVM proxy system properties briefly hold the new host and port. From
 * Jelly Bean through Jelly Bean MR2, and on releases 14–15, it follows private WebView fields by
 * reflection down to the WebCore Java bridge and calls its updateProxy method. Each path catches
 * its own exceptions and reports a boolean, which setupProxy discards.
 */
package com.pelvaro.MAM.Android.AuthSSO.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.WebView;

import com.pelvaro.worx.sdk.CtxLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ProxySetup 
{
	public static final String IPV4_LOOPBACK = "127.0.0.1";
	public static final String ProxyChangeListener = "com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver";
	/**
	 * Extras key under which the ProxyProperties parcel travels in the proxy-change intent.
	 */
	private static final String PROXY_KEY ="proxy";
	/**
	 * Framework class absent from the public SDK, so it is reached only through reflection.
	 */
	private static final String PROXY_PROPERTIES = "android.net.ProxyProperties";


	/**
	 * Reads a field value, temporarily making the field accessible.
	 * @param field
	 * @param obj
	 * @return the field value
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	private static Object getFieldValueSafely(Field field, Object obj)
			throws IllegalArgumentException, IllegalAccessException
	{
		// The prior accessibility flag is captured so it can be put back once the value has been
		// read.
		boolean isAccessible = field.isAccessible();
		field.setAccessible(true);

		Object value = field.get(obj);
		field.setAccessible(isAccessible);
		return value;
	}
	
	/**
	 * The intent always names the loopback host with a null exclusion list, whatever host the
	 * caller uses elsewhere. Any reflection failure, such as the class being absent, is printed
	 * and yields null.
	 */
	static Intent getProxyIntent(int portnumber){
		Intent proxiedIntent = null;
		try{
			Object proxyObj = Class.forName(PROXY_PROPERTIES)
			.getDeclaredConstructor(String.class, int.class, String.class)
			.newInstance(new String(IPV4_LOOPBACK),portnumber, (String)null);

			if(proxyObj != null)
			{

				Bundle bdl = new Bundle();
				bdl.putParcelable(PROXY_KEY, (Parcelable) proxyObj);

				proxiedIntent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
				proxiedIntent.putExtras(bdl);


			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return proxiedIntent;
	}

	/**
	 * Returns true only when the receiver is non-null and the intent could be built. The four
	 * proxy properties hold the new values only while onReceive runs synchronously; afterwards
	 * each returns to its earlier value. A property that was absent is set to "" rather than
	 * removed. For example, with port 8080, http.proxyPort reads "8080" during the call.
	 */
	public static boolean setKitKatProxy(BroadcastReceiver obj,Context context, String proxy,int portnumber){
		boolean retVal = false;
		if(obj != null){
			Intent proxyIntent = getProxyIntent(portnumber);
			if(proxyIntent != null){
				Object httpProxyHost = System.getProperties().get("http.proxyHost");
				Object httpProxyPort = System.getProperties().get("http.proxyPort");
				Object httpsProxyHost = System.getProperties().get("https.proxyHost");
				Object httpsProxyPort = System.getProperties().get("https.proxyPort");
				System.getProperties().put("http.proxyHost", proxy);
				System.getProperties().put("http.proxyPort", Integer.toString(portnumber));
				System.getProperties().put("https.proxyHost", proxy);
				System.getProperties().put("https.proxyPort", Integer.toString(portnumber));
				obj.onReceive(context, proxyIntent);
				if(httpProxyHost != null) {
					System.getProperties().put("http.proxyHost", httpProxyHost);
				}
				else {
					System.getProperties().put("http.proxyHost", "");
				}
				if(httpProxyPort != null) {
					System.getProperties().put("http.proxyPort", httpProxyPort);
				}
				else {
					System.getProperties().put("http.proxyPort", "");
				}
				if(httpsProxyHost != null) {
					System.getProperties().put("https.proxyHost", httpsProxyHost);
				}
				else {
					System.getProperties().put("https.proxyHost", "");
				}
				if(httpsProxyPort != null) {
					System.getProperties().put("https.proxyPort", httpsProxyPort);
				}
				else {
					System.getProperties().put("https.proxyPort", "");
				}
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * This will set the proxy for Jelly Bean.
	 */

	private static boolean setProxyICSPlus(WebView webview,String proxy, int portnumber, String exclusionList) 
	{
		// Chain used on releases 16–18: WebViewClassic.fromWebView, then its mWebViewCore, then
		// that core's mBrowserFrame, then the static sJavaBridge, and finally updateProxy with a
		// new ProxyProperties. Any missing class, field or method throws, is logged and yields
		// false.
		CtxLog.Detail("","Setting proxy with >= 4.1 API." + portnumber);
		Object webViewCore = null;
		try
		{
			Field field;
			Constructor<?> proxyProperties;

			/* Get the WebViewClassic */
			Class<?> webViewClass = Class.forName("android.webkit.WebViewClassic");
			Method wvcm = webViewClass.getDeclaredMethod("fromWebView",
					new Class[]{Class.forName("android.webkit.WebView")});
			Object webViewClassic = wvcm.invoke(null, new Object[]{webview});

			/* Get its WebViewCore */
			field = webViewClass.getDeclaredField("mWebViewCore");
			webViewCore = getFieldValueSafely(field, webViewClassic);

			/* Get the BrowserFrame */
			Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			field = webViewCoreClass.getDeclaredField("mBrowserFrame");
			Object browserFrame = getFieldValueSafely(field, webViewCore);

			/* Get JAVA WebCore bridge */
			Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
			field = browserFrameClass.getDeclaredField("sJavaBridge");
			// sJavaBridge is static, so Field.get ignores the browserFrame instance passed to it.
			Object javaBridge = getFieldValueSafely(field, browserFrame);

			/* create a ProxyProperties instance */
			proxyProperties = Class.forName(PROXY_PROPERTIES)
					.getConstructor(String.class, int.class, String.class);

			Class<?> JWebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyInstanceMethod = JWebCoreJavaBridgeClass.
					getDeclaredMethod("updateProxy", Class.forName(PROXY_PROPERTIES));

			// The caller's exclusion list is passed through here, whereas the pre-Jelly Bean path
			// always passes null.
			Object proxyPropertiesInstance = proxyProperties.newInstance(proxy, portnumber, exclusionList);

			updateProxyInstanceMethod.invoke(javaBridge, proxyPropertiesInstance);
		}
		catch (Exception ex)
		{
			CtxLog.Error("","Setting proxy with >= 4.1 API failed with error: " + ex.getMessage());
			return false;
		}

		CtxLog.Detail("","Setting proxy with >= 4.1 API successful!");
		return true;
	}

	/**
	 * Same bridge chain as the Jelly Bean path, except that mWebViewCore is read directly from the
	 * WebView, with no WebViewClassic step. The exclusion list argument is not used.
	 */
	private static boolean setProxytillICS(WebView webview ,String proxy, int portnumber, String exclusionList){
		CtxLog.Detail("", "Setting proxy till ICS" + portnumber);
		
		try {
			Class<?> JWebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
			Method updateProxyInstanceMethod = JWebCoreJavaBridgeClass. // Method to update the proxy.
					getDeclaredMethod("updateProxy", Class.forName(PROXY_PROPERTIES));

			/* Get the WebViewCore */
			Class<?> webViewClass = Class.forName("android.webkit.WebView");
			Field field = webViewClass.getDeclaredField("mWebViewCore");
			Object webViewCore = getFieldValueSafely(field, webview);

			/* Get the BrowserFrame */
			Class<?> browserFrameClass = Class.forName("android.webkit.WebViewCore");
			Field browserFrameField = browserFrameClass.getDeclaredField("mBrowserFrame");
			Object browserFrame = getFieldValueSafely(browserFrameField, webViewCore);

			/* Get JAVA WebCore bridge */
			Class<?> webcoreClass = Class.forName("android.webkit.BrowserFrame");
			Field javaBridgeField = webcoreClass.getDeclaredField("sJavaBridge");
			Object javaBridge = getFieldValueSafely(javaBridgeField, browserFrame);  /* Get our WebCore bridge*/

			/* create a ProxyProperties instance */
			Constructor<?> proxyProperties;
			proxyProperties = Class.forName(PROXY_PROPERTIES)
					.getConstructor(String.class, int.class, String.class);
			Object proxyPropertiesInstance = proxyProperties.newInstance(proxy, portnumber, null);

			updateProxyInstanceMethod.invoke(javaBridge, proxyPropertiesInstance); 
		} catch (Exception e) { 
			e.printStackTrace();
			CtxLog.Error("", "Setting proxy till ICS failed" + portnumber);
			return false;
		}
		CtxLog.Detail("", "Setting proxy till ICS success" + portnumber);

		return true;
	}

	/**
	 * A null array changes nothing. On KitKat and later, data[0] must be a BroadcastReceiver and
	 * data[1] a Context; on releases 14–18, data[0] must be a WebView. At SDK 13 (Honeycomb MR2)
	 * or lower, no branch matches and nothing is done.
	 */
	public static void setupProxy(Object[] data, String proxy, int portnumber, String exclusionList) {
		if(data != null)
		{
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setKitKatProxy((BroadcastReceiver)data[0],(Context)data[1],proxy,portnumber);
			}
			else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
				setProxyICSPlus((WebView)data[0],proxy,portnumber,exclusionList);
			else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
				setProxytillICS((WebView)data[0],proxy,portnumber,exclusionList);
		}
	}

}

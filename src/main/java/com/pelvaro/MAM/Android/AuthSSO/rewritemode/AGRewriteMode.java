/*
 * Fetches the gateway's rewrite-mode text in two HTTP GETs. The first request goes to a one-time
 * URL, either supplied or obtained from MDXProvider, with redirects turned off. A 302 reply stores
 * that client's cookies, host, port, scheme and User-Agent in the ConnectionParameters singleton.
 * getRewriteUrl then builds the service URL from the stored host, and the second GET sends the
 * stored Cookie and User-Agent and returns the body on 200. Each request gets a fresh
 * DefaultHttpClient whose https scheme uses a client-certificate socket factory and is shut down
 * afterwards, so the first request must succeed before the second can be built.
 */
package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.MITM.ClientCertSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.csreq.CSSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.csreq.Utils;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MDXProvider;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class AGRewriteMode {

	private Context mContext;
	private String mTranslatedUrl;
	private String mUseragent;

	private static final String TAG = AGRewriteMode.class.getName();
	private static final String PKOP_CAPABLE = "CitrixPKOp-capable";
	private static final String ME_AT_WORK = "com.pelvaro.work";
	private static final String ME_AT_WORK_VERSION = "8.5.0";
	private static final String REWRITE_SERVICE = "/AGServices/rewriteMode";
	
	public AGRewriteMode(String translatedUrl, String userAgent, Context context) {
		mTranslatedUrl = translatedUrl;
		mContext = context;
		mUseragent = userAgent;
	}
	
	public String getRewriteMode() {
		
		String responseString = null;
		Bundle translatebundle = null;
		if (TextUtils.isEmpty(mTranslatedUrl) || TextUtils.isEmpty(mUseragent)) {
		    // If either value is empty, both are replaced from the bundle, so a non-empty value
		    // passed to the constructor is overwritten too.
		    translatebundle =  MDXProvider.getTranslatedUrl(mContext, REWRITE_SERVICE, false, true);
		    mTranslatedUrl  = translatebundle.getString("translatedurl");
		    mUseragent      = translatebundle.getString("USERAGENT");
		}
		if(!TextUtils.isEmpty(mTranslatedUrl)){

			HttpGet httpGet = new HttpGet(mTranslatedUrl);
			if(!TextUtils.isEmpty(mUseragent)) {
				// The capability token is appended to the caller's User-Agent; without one,
				// getUserAgent builds a full string that already ends with the token.
				httpGet.addHeader("User-Agent", mUseragent  + " " + PKOP_CAPABLE);
			} else {
				httpGet.addHeader("User-Agent", getUserAgent());
			}
			try {
				
				/* Redirects from the one time url are not followed; the 302 is handled in getResponse. */
				httpGet.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);   	
			   	// With checkStatuscode true, anything but a 302 throws IOException, which skips
			   	// the second request and leaves the result null.
			   	getResponse(httpGet, true);
			   	
			   	HttpGet httpGetRewriteMode = new HttpGet(getRewriteUrl());
				addHeader(httpGetRewriteMode);
	            responseString = getResponse(httpGetRewriteMode, false);

			} catch (Exception e) {			
				// Network errors and a non-302 first reply both end here, so the method returns
				// null.
				e.printStackTrace();
			}
		}  
		return responseString;
	}
	
	private void addHeader(final HttpGet httpGet) {
		Map<String, String> headerMap = getHeaders();
		for (Map.Entry<String, String> entry : headerMap.entrySet()) {
			httpGet.addHeader(entry.getKey(), entry.getValue());
		}		
	}

	/**
	 * Joins every stored cookie as name=value followed by ';'. For example, cookies a=1 and b=2
	 * give "a=1;b=2;", and an empty store gives "".
	 */
	private String getCookie(DefaultHttpClient httpClient) {		  
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		ListIterator<Cookie> cookieIter = cookies.listIterator();
		StringBuilder newBuffer = new StringBuilder();
		String seperator = "=";
		String semiColon = ";";
		while(cookieIter.hasNext()) {
			Cookie cookie = cookieIter.next();
			newBuffer.append(cookie.getName());
			newBuffer.append(seperator);
			newBuffer.append(cookie.getValue());
			newBuffer.append(semiColon);
		}
		return newBuffer.toString();
	}

	/**
	 * Reads ConnectionParameters, so this only has values after a first request has received a 302
	 * and called updateConnectionParams.
	 */
	private Map<String, String> getHeaders() {
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("Cookie", ConnectionParameters.getInstance().getCookie());
		httpHeaders.put("User-Agent", ConnectionParameters.getInstance().getUserAgent());
		return httpHeaders;
	}

	/**
	 * Returns the body only on 200; every other status returns null after logging. When
	 * checkStatuscode is true, any status except 302 throws IOException after the switch, so the
	 * one-time request never yields a body.
	 */
	private String getResponse(final HttpGet httpget, boolean checkStatuscode) throws ClientProtocolException, IOException {
		InputStream is = null;	
		String response = null;
		DefaultHttpClient httpclient = new DefaultHttpClient();	
		// The scheme is registered on the request's own port, defaulting to 443, so an https URL
		// with an explicit port still uses the client-certificate factory.
		Scheme cssScheme = new Scheme("https", new CSSSLSocketFactory(ClientCertSSLSocketFactory.getKeyManager(), ClientCertSSLSocketFactory.getTrustManager()), Utils.getPortFromURI(443, httpget.getURI()));
		httpclient.getConnectionManager().getSchemeRegistry().register(cssScheme);
		
		try {
			HttpResponse httpResponse = httpclient.execute(httpget);
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			switch (statusCode) {
	
			case HttpURLConnection.HTTP_OK:
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					is = entity.getContent();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					int nRead;
					byte[] data = new byte[512];
					while ((nRead = is.read(data)) != -1) {
						buffer.write(data, 0, nRead);
					}
					entity.consumeContent();
					// Bytes are decoded with the platform default charset.
					response = new String(buffer.toByteArray());
				}
	
				break;
	
			case HttpURLConnection.HTTP_FORBIDDEN:
				if(checkStatuscode){
					CtxLog.Detail(TAG, "One time url timeout try again - May be network delay");
				}
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				CtxLog.Info(TAG, "Session timeout on server");
				break;
			case HttpURLConnection.HTTP_MOVED_TEMP:
				if(checkStatuscode){
					// This must happen here, before the finally block shuts the client down,
					// because the cookies are read from this client's store.
					updateConnectionParams(httpclient, httpget);
				}
				break;
			case 480:
				CtxLog.Info(TAG,
						"This logon exceeds the maximum number of allowed users.");
				break;
			default:
				// Unexpected web server response.
				CtxLog.Info(TAG, "Server returned " + statusCode);
				break;
			}

			if (checkStatuscode
					&& (statusCode != HttpURLConnection.HTTP_MOVED_TEMP)) {
				throw new IOException(
						TAG
								+ "Translated Url didn't redirect with 302,it returned "
								+ Integer.toString(statusCode));
			}
		} finally {
			if (is != null) {
				is.close();
			}
			// Each call creates its own client, so cookies are carried to the second request only
			// through ConnectionParameters.
			httpclient.getConnectionManager().shutdown();
		}
		return response;
	}
	
	private void updateConnectionParams(DefaultHttpClient httpClient, final HttpGet ntget) {
		final URI uri = ntget.getURI();
		final int port = Utils.getPortFromURI(443, uri);
		final String server = Utils.getServer(uri);
		final String cookie = getCookie(httpClient);
		final String host = uri.getHost();
		final String scheme = uri.getScheme();
		// getRewriteMode always sets a User-Agent header on the first request, so the stored value
		// is the one sent with it.
		final String userAgent = ntget.getFirstHeader("User-Agent").getValue();

		ConnectionParameters.initialize(server, host, port, scheme, cookie, userAgent);
	}
	private String getRewriteUrl()
    {
        String rewriteUrl = "";
        HttpHost host = ConnectionParameters.getInstance().getHost();
        int port = (host.getPort() != -1) ? host.getPort() : 443;
        rewriteUrl = host.getSchemeName() + "://" + host.getHostName() +":"+ Integer.toString(port) + REWRITE_SERVICE;
        return rewriteUrl;
    }

	private String getVersionString() {
		// The constant is kept as the version when the package is not installed.
		String versionString = ME_AT_WORK_VERSION;
		PackageManager packageManager = mContext.getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo(ME_AT_WORK, 0);
			versionString = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionString;
	}
	private String getUserAgent() {	
		String systemVersion = Build.VERSION.RELEASE;
		String buildInfo     = Build.DISPLAY;
		String versionString = getVersionString();

		// Produces "<prefix>/<version> Android/<release> <display build> <capability token>", with
		// the parts separated by spaces as appended.
		StringBuilder mMiddlewareHeader = new StringBuilder();
		mMiddlewareHeader.append("CitrixReceiver/");
		mMiddlewareHeader.append(versionString);
		mMiddlewareHeader.append(" Android/");
		mMiddlewareHeader.append(systemVersion);
		mMiddlewareHeader.append(" ");
		mMiddlewareHeader.append(buildInfo);
		mMiddlewareHeader.append(" ");
		mMiddlewareHeader.append(PKOP_CAPABLE);
		return mMiddlewareHeader.toString();
	}
}

/*
 * Static helpers for the SSO request code. Proxy ports and a proxy ID live in one shared
 * preferences file opened in multi-process mode, so what one process stores is readable from the
 * app's other processes. A service intent reports an expired cookie. SSL failures that look like
 * client-certificate rejections start a background revoke-and-refetch through ClientCert. URI
 * helpers resolve the port and the numeric server address.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvaro.MAM.Android.AuthSSO.MITM.Connection;
import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

public class Utils {
	
	private static final String CTX_APP_MANAGER = "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager";
	private static final String ACTION_COOKIE_EXPIRES = "AGCookieExpired";
	
	private static String PREFERENCES_FILENAME = "ctxmdx_preferences";
	private static final String PROXY_PORT = "proxyPort";
	private static final String PROXY_ID = "proxyId";
	
	private static final String PROXY_LOOPBACKPORT = "proxyLoopbackPort";
	
	/**
	 * Returns -1 when the context is null or no loopback port has been stored yet.
	 */
	public static int getLoopbackProxyPort(Context context) {
		int iProxyPort = -1;
		if (context != null)
			iProxyPort = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_MULTI_PROCESS).getInt(PROXY_LOOPBACKPORT, -1);
		return iProxyPort;	
	}
	
	public static void setProxyLoopbackPort(Context context, int iProxyPort) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_MULTI_PROCESS).edit();
		editor.putInt(PROXY_LOOPBACKPORT, iProxyPort);
		// commit() writes synchronously, so a read right after this method returns sees the new
		// port.
		editor.commit();
	}
	
	/*
	  Stores the ID and Port of the MITM proxy
	 */
	public static void setProxyIdAndPort(Context context, int iProxyPort, String sProxyId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_MULTI_PROCESS).edit();
		editor.putInt(PROXY_PORT, iProxyPort);
		editor.putString(PROXY_ID, sProxyId);
		editor.commit();
	}
	
	public static int getProxyPort(Context context) {
		int iProxyPort=-1;
		if (context != null)
			iProxyPort = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_MULTI_PROCESS).getInt(PROXY_PORT, -1);
		return iProxyPort;
	}
	
	/**
	 * Returns an empty string when the context is null or no ID has been stored.
	 */
	public static String getProxyId(Context context) {
		String sProxyId ="";
		if (context == null)
			return sProxyId;
		
		sProxyId = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_MULTI_PROCESS).getString(PROXY_ID, "");
		return sProxyId;
	}
	
	// Notifies the app manager service that the AG cookie has expired
	public static void sendCookieExpiredMessage(Context mContext) {

		Intent intent = new Intent();
		// Explicit intent: the service class is looked up inside the calling app's own package.
		intent.setClassName(mContext.getPackageName(), CTX_APP_MANAGER);
		intent.setAction(ACTION_COOKIE_EXPIRES);
		mContext.startService(intent);
	}
	
	public static void handleClientCertException(Context context, Connection connection, SSLException e) {
		// Only certificate-like failures clear the cert. The connection's mode picks the AG or the
		// app certificate, and true asks for the cached cert to be revoked before the refetch.
		if (isClientCertException(e)) {
			// revoke and refetch the client certificate
			ClientCert.getInstance(context).clearCert(context, connection.isMode("AG"), true);
		}
	}

	/**
	 * Any SSLProtocolException counts, as does any other SSLException with no cause; an SSL
	 * exception wrapping an IOException, for example, returns false.
	 */
	private static boolean isClientCertException(SSLException e) {
		if (e instanceof SSLProtocolException
				|| (e instanceof SSLException && e.getCause() == null))
			return true;
		else
			return false;
	}
	
	/**
	 * URI.getPort() gives -1 when no port is written, so a URI without a port and defaultPort 443
	 * yields 443, while one with :8443 yields 8443.
	 */
	public static int getPortFromURI(int defaultPort, URI uri) {
		return uri.getPort() != -1 ? uri.getPort() : defaultPort;
	}
	
	/**
	 * Resolves the host to a numeric address string and may block on a DNS lookup; returns null
	 * after printing the stack trace if resolution fails.
	 */
	public static String getServer(URI uri) {
		String server = null;
		
		try {
			server = InetAddress.getByName(uri.getHost()).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return server;
	}
}

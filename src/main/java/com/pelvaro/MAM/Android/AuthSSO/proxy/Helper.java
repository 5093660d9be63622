/*
 * Sets up a local HTTP proxy and points WebViews at it. Each initialize variant may first install
 * trust and key managers into ClientCertSSLSocketFactory, then checks SecureBrowse with the server
 * or records ConnectionParameters from a URI. If startNow is set, it launches an HttpProxy on its
 * own thread. The static port and id fields are assigned only in startProxy, so getPort returns -1
 * and getId returns null until a proxy has been started. Calling testMode skips the server-side
 * steps for the rest of the process.
 */
package com.pelvaro.MAM.Android.AuthSSO.proxy;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.pelvaro.MAM.Android.AuthSSO.MITM.ClientCertSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.MITM.HttpProxy;
import com.pelvaro.MAM.Android.AuthSSO.MITM.SplitTunnelRules;
import com.pelvaro.MAM.Android.AuthSSO.csreq.ClientCertKeyManager;
import com.pelvaro.MAM.Android.AuthSSO.csreq.CtxX509TrustManager;
import com.pelvaro.MAM.Android.AuthSSO.csreq.Utils;
import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.SecureBrowse;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class Helper
{
	
	
	/**
	 * Proxy id recorded when the proxy starts; isValidRequest requires the User-Agent to contain
	 * it.
	 */
	private static String id;
	/**
	 * Host handed to ProxySetup by setupProxy; it is not reassigned here, so it stays the loopback
	 * address.
	 */
	private static String proxy = ProxySetup.IPV4_LOOPBACK;
	/**
	 * Holds -1 until startProxy reads the listening port from the HttpProxy.
	 */
	private static int port = -1;
	/**
	 * Once set, it cannot be cleared here.
	 */
	private static boolean testMode = false;
	private static String TAG = "Helper";

	
	public static String getId() {
		return id;
	}

	public static int getPort(){
		return port;
	}
	/**
	 * The SecureBrowse check runs on a one-thread executor while the calling thread fetches the
	 * app certificate if none is cached; then it blocks on the future. Any exception from get,
	 * whether thrown by the task or by interruption, is printed and yields false. shutdownNow in
	 * finally releases the worker on every path.
	 */
	private static boolean init(String serverUrl, String clientId, Context context){
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Future<Boolean> future = executor.submit(new SecureBrowse(serverUrl, clientId,context));
		if(ClientCert.getInstance(context).getAppCertificate() == null)
			ClientCert.getInstance(context).fetchAppCert(false);
		try {
			return future.get();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			executor.shutdownNow();
		}
		return false;
	}
	/**
	 * Returns false if the trust store is supplied (both bytes and password non-null) and fails to
	 * load, or if, outside test mode, the SecureBrowse check fails; otherwise true. The proxy is
	 * started only when startNow is set.
	 */
	public static boolean initialize(boolean direct,boolean modeSwitching,String serverUrl, String clientId, Context context,String proxyId,boolean startNow,boolean httpProxyMode,SplitTunnelRules rules,byte[] bytes, char[] password , boolean useFipsMode){
		if(bytes != null && password != null && !setTrustManager(bytes,password))
			return false;
		ClientCertSSLSocketFactory.setKeyManager(ClientCertKeyManager.getKeyManager(context, null));
		if(!testMode)
			if(!init(serverUrl,clientId,context))
				{
					CtxLog.Detail(TAG, "SecureBrowse not enabled on server");
					return false;
				}
		if(startNow)
			startProxy(direct,modeSwitching,context,proxyId,httpProxyMode,rules,useFipsMode);
		return true;
	}
	
	/**
	 * Unlike the server-checking variant, this one's only failure path is the trust store load; it
	 * records connection details from the URI instead of asking the server.
	 */
	public static boolean initialize(boolean direct,boolean modeSwitching,URI uri,String userAgent, Context context,String proxyId,String cookie,boolean startNow,boolean httpProxyMode,SplitTunnelRules rules,byte[] bytes, char[] password , boolean useFipsMode){
		if(bytes != null && password != null && !setTrustManager(bytes,password))
			return false;
		ClientCertSSLSocketFactory.setKeyManager(ClientCertKeyManager.getKeyManager(context, null));
		// Connection parameters are set only when direct is false and test mode is off. The port
		// falls back to 443 when the URI does not give one.
		if(!direct && !testMode) {
			int port = Utils.getPortFromURI(443, uri);
			ConnectionParameters.initialize(Utils.getServer(uri), uri.getHost(), port, uri.getScheme(),cookie,userAgent);
		}
		if(startNow)
			startProxy(direct,modeSwitching,context,proxyId,httpProxyMode,rules,useFipsMode);
		return true;
	}
	
	
	/**
	 * Installs neither trust nor key managers and always returns true; otherwise it matches the
	 * URI-based initialize.
	 */
	public static boolean initializeForWH(boolean direct,boolean modeSwitching,URI uri,String userAgent, Context context,String proxyId,String cookie,boolean startNow,boolean httpProxyMode,SplitTunnelRules rules , boolean useFipsMode){
		if(!direct && !testMode) {
			int port = Utils.getPortFromURI(443, uri);
			ConnectionParameters.initialize(Utils.getServer(uri), uri.getHost(), port, uri.getScheme(),cookie,userAgent);
		}
		if(startNow)
			startProxy(direct,modeSwitching,context,proxyId,httpProxyMode,rules,useFipsMode);
		return true; 
	}
	
	/**
	 * The User-Agent check applies only below KitKat; on KitKat and later every request passes.
	 * For example, with id "p1", a User-Agent "Mozilla/5.0 p1" passes, and a request without a
	 * User-Agent header is rejected.
	 */
	public static boolean isValidRequest(HttpRequest request){
		boolean cond = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Header userAgent = request.getFirstHeader("User-Agent");
			cond = (userAgent != null && userAgent.getValue().contains(id));
			if(!cond)
				CtxLog.Detail(TAG, "not a valid request " + request.getRequestLine());
		}
		return cond;
	}
	
	/**
	 * The bytes are parsed as a PKCS12 store, and every certificate in it becomes a trust anchor
	 * for a default-algorithm TrustManagerFactory. The result is wrapped in CtxX509TrustManager
	 * and installed for the proxy's SSL sockets. Any exception is logged and returns false.
	 */
	private static boolean setTrustManager(byte[] bytes, char[] password){
		try{
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS12", null, new KeyStore.PasswordProtection(password));
			KeyStore keyStore = builder.getKeyStore();
			keyStore.load(is, password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore); 
			ClientCertSSLSocketFactory.setTrustManager(new X509TrustManager[]{new CtxX509TrustManager(tmf.getTrustManagers(), null)} );
			return true;
		}catch(Exception e){
			CtxLog.Detail(TAG, "Unable to set trust manager " + e);
			return false;
		}
	}
	
	/**
	 * The WebView is passed as the array's only element, with an empty exclusion list; a null
	 * WebView is only logged.
	 */
	public static void setupProxy(final WebView wv,int  portnum) {
		if(wv != null) {
			ProxySetup.setupProxy(new Object[]{wv}, proxy, portnum, "");
		}
		else {
			CtxLog.Detail(TAG, "Proxy not set webview null " + portnum);
		}
	}

	/**
	 * If ConnectionParameters has been initialized, its server FQDN becomes the single NTLM
	 * authentication target; otherwise the list is empty. rules is dereferenced here, so it must
	 * be non-null.
	 */
	private static void startProxy(boolean direct,boolean modeSwitching,Context context,String proxyId,boolean httpProxyMode,SplitTunnelRules rules,boolean useFipsMode){
		ArrayList<String> ntlmAuthTarget = new ArrayList<String>();
		if(ConnectionParameters.getInstance()!=null)
			ntlmAuthTarget.add(ConnectionParameters.getInstance().getServerFQDN());
		rules.print();
		HttpProxy proxy = new HttpProxy(direct,modeSwitching,context, proxyId, ntlmAuthTarget, httpProxyMode, rules,useFipsMode);
		new Thread(proxy).start();
		// The port and id are stored only after the proxy thread is started.
		port = proxy.getPort();
		id = proxyId;
		CtxLog.Detail(TAG,"Port in helper: " + port);
	}
	
	public static void testMode(){
		testMode = true;
	}
}

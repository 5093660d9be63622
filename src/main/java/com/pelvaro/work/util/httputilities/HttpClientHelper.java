package com.pelvaro.work.util.httputilities;

import com.pelvaro.work.certificatehandling.AcceptAllTrustManager;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.work.certificatehandling.X509CtxStrictHostNameVerifier;
import com.pelvaro.work.deliveryservices.utilities.RequestCtxAddCookies;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Class which contains helper methods related to httpclient
 * 
 */
public class HttpClientHelper {

	private static final String AcceptEncodingHeader = "Accept-Encoding";
	private static final String GzipEncoding = "gzip";
	
	private static final String Http = "http";  
    private static final String Https = "https";
    	
    
	//Prevent constructing objects.This class contains only static methods to help in http client creation
    private HttpClientHelper()
    {
    }
    
    public enum HttpClientType
    {
    	HttpClientIgnoreCertErrors,
    	HttpClientRespectCertErrors
    }
    
    /**
     * Creates an httpclient that relies on the platform certificate checks with strict host name verification
     * 
     * @param connectTimeout timeout to establish connection
     * @param socketReadTimeout  timeout for read
     * @param userAgentStr value for the user-agent header
     * @return The created HttpClient instance
     */
	public static HttpClient createHttpClientWithPlatformCertChecksOnly(int connectTimeout, int socketReadTimeout,
			String userAgentStr) {
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketReadTimeout);
		if (userAgentStr != null){
			HttpProtocolParams.setUserAgent(httpParams, userAgentStr);
		}else{
			HttpProtocolParams.setUserAgent(httpParams, UserAgentHelper.getUserAgentString());
		}

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(Http, PlainSocketFactory.getSocketFactory(), HttpConstants.HTTP_PORT));
		SSLSocketFactory sslsf = SSLSocketFactory.getSocketFactory();
		sslsf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme(Https, sslsf, HttpConstants.HTTPS_PORT));

		ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		DefaultHttpClient hc = new DefaultHttpClient(manager, httpParams);
		addGzipInterceptor(hc);
		addCtxCookieInterceptor(hc);
		return hc;
	}
    
    /**
     * Creates an httpclient that would accept all certs.
     * There is no validation of SSL certs done in this client. Means certs with expired validity or unrecognized authority
     * would still be considered fine to connect.
     * 
     * @param keyManager X509CertificateKeyManager
     * @param connectTimeout timeout to establish connection
     * @param socketReadTimeout  timeout for read
     * @param userAgentStr value for the user-agent header
     * @return The created HttpClient instance
     */
    
	@SuppressWarnings("deprecation")
	public static HttpClient createHttpClientWhichAcceptsAllCerts(X509KeyManager keyManager, int connectTimeout, int socketReadTimeout,
			String userAgentStr) {
		HttpClientSocketFactory sslsf = new HttpClientSocketFactory(keyManager, AcceptAllTrustManager.getInstance());

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(Http, PlainSocketFactory.getSocketFactory(), HttpConstants.HTTP_PORT));
		schemeRegistry.register(new Scheme(Https, sslsf, HttpConstants.HTTPS_PORT));

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketReadTimeout);
		if (userAgentStr != null){
			HttpProtocolParams.setUserAgent(httpParams, userAgentStr);
		}else{
			HttpProtocolParams.setUserAgent(httpParams, UserAgentHelper.getUserAgentString());
		}

		ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		DefaultHttpClient hc = new DefaultHttpClient(manager, httpParams);
		addGzipInterceptor(hc);
		addCtxCookieInterceptor(hc);
		return hc;
	}
	
	/**
     * Creates an httpclient that would accept all certs.
     * There is no validation of SSL certs done in this client. This client would accept all SSL certs 
     * @return HttpClient instance
     */
	
    public static HttpClient createHttpClientWhichAcceptsAllCerts(int connectTimeout, int socketReadTimeout, String userAgentStr) {
		// No client key manager is used here
    	return createHttpClientWhichAcceptsAllCerts(null, connectTimeout, socketReadTimeout, userAgentStr);
    }
	
	
	 /**
     * Creates an httpclient that would accept user selected certs
     * 
     * @param keyManager X509CertificateKeyManager
     * @param connectTimeout timeout to establish connection
     * @param socketReadTimeout  timeout for read
     * @param userAgentStr value for the user-agent header
     * @return HttpClient instance
     */
	public static HttpClient createHttpClientWhichAcceptsUserSelectedCerts(X509KeyManager keyManager, int connectTimeout, int socketReadTimeout,
			String userAgentStr)
			throws NoSuchAlgorithmException, KeyStoreException {
		return createHttpClientWhichAcceptsUserSelectedCerts(keyManager, AcceptUserSelectedCertsTrustManager.getInstance(),
				connectTimeout, socketReadTimeout, userAgentStr);
	}
    
	public static HttpClient createHttpClientWhichAcceptsUserSelectedCerts(X509KeyManager keyManager, X509TrustManager trustManager, int connectTimeout, 
			int socketReadTimeout, String userAgentStr)
			throws NoSuchAlgorithmException, KeyStoreException {
		HttpClientSocketFactory sslsf = new HttpClientSocketFactory(keyManager, trustManager);
		sslsf.setHostNameVerifier(new X509CtxStrictHostNameVerifier());
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(Http, PlainSocketFactory.getSocketFactory(), HttpConstants.HTTP_PORT));
		schemeRegistry.register(new Scheme(Https, sslsf, HttpConstants.HTTPS_PORT));
		

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketReadTimeout);
		if (userAgentStr != null){
			HttpProtocolParams.setUserAgent(httpParams, userAgentStr);
		}else{
			HttpProtocolParams.setUserAgent(httpParams, UserAgentHelper.getUserAgentString());
		}
		ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		DefaultHttpClient hc = new DefaultHttpClient(manager, httpParams);
		addGzipInterceptor(hc);
		addCtxCookieInterceptor(hc);
		return hc;
	}
	
	public static HttpClient createHttpClientWhichAcceptsUserSelectedCerts(int connectTimeout, 
			int socketReadTimeout, String userAgentStr)
			throws NoSuchAlgorithmException, KeyStoreException {
		return createHttpClientWhichAcceptsUserSelectedCerts(null, connectTimeout, socketReadTimeout, userAgentStr);
	}
    /**
     * Creates an httpclient that pass custom client auth 
     * @param keyManagers KeyManager[]
     * @param trustManagers X509TrustManager
     * @param connectTimeout connectTimeout
     * @param socketReadTimeout socketTimeout
     * @return HttpClient instance
     */
	
	@SuppressWarnings("deprecation")
	public static HttpClient createHttpClientWithCustomClientAuth(KeyManager[] keyManagers, 
			X509TrustManager[] trustManagers, int connectTimeout, int socketReadTimeout) {
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketReadTimeout);
		HttpProtocolParams.setUserAgent(httpParams, UserAgentHelper.getUserAgentString());
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme(Http, PlainSocketFactory.getSocketFactory(), HttpConstants.HTTP_PORT));
		HttpClientSocketFactory sslsf = new HttpClientSocketFactory(keyManagers, trustManagers);
		sslsf.setHostNameVerifier(new X509CtxStrictHostNameVerifier());
		schemeRegistry.register(new Scheme(Https, sslsf, HttpConstants.HTTPS_PORT));
		ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		DefaultHttpClient hc = new DefaultHttpClient(manager, httpParams);
		addCtxCookieInterceptor(hc);
		return hc;
	}
	
	private static void addCtxCookieInterceptor(DefaultHttpClient httpClient) {
		// Take out the default RequestAddCookies interceptor
		httpClient.removeRequestInterceptorByClass(RequestAddCookies.class);
		
		//We will create our own add cookies interceptor to ensure that we dont send out duplicate cookies
		httpClient.addRequestInterceptor(new RequestCtxAddCookies());
	}
	
    private static void addGzipInterceptor(DefaultHttpClient httpClient)
    {
    	httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
    		@Override
    		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    			if (!request.containsHeader(AcceptEncodingHeader)) {
    				request.addHeader(AcceptEncodingHeader, GzipEncoding);
    			}
		}
    	});
    	
    	 
    	
    	httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			final HttpEntity entity = response.getEntity();
			if (entity == null) {
		    	return;
			}
		
			final Header ceheader = entity.getContentEncoding();
			if (ceheader == null) 
				return;
		    HeaderElement[] codecs = ceheader.getElements();
		    for (HeaderElement codec : codecs) {
		    	if (GzipEncoding.equalsIgnoreCase(codec.getName())) {
		    		response.setEntity(new GzipDecompressingEntity(response.getEntity()));
		    	    return;
		    	}
		    }
		}
    	});
    }
    
    public static void clearCookieStore(HttpClient httpClient) {
		if (httpClient instanceof DefaultHttpClient) {
			((DefaultHttpClient) httpClient).getCookieStore().clear();
	    }
    }
	
	
	public static boolean supportsConnectionReuseStrategy(HttpClient httpClient)
	{
		return (httpClient instanceof DefaultHttpClient);
    }
	
    public static void setConnectionReuseStrategy(HttpClient httpClient, ConnectionReuseStrategy connReuseStrategy) {
		if ((httpClient instanceof DefaultHttpClient) && connReuseStrategy != null) {
			((DefaultHttpClient) httpClient).setReuseStrategy(connReuseStrategy);
	    }
    }
	
    public static ConnectionReuseStrategy getConnectionReuseStrategy(HttpClient httpClient) {
		ConnectionReuseStrategy connReuseStrategy = null;
		if (httpClient instanceof DefaultHttpClient) {
			connReuseStrategy = ((DefaultHttpClient) httpClient).getConnectionReuseStrategy();
		}
		return connReuseStrategy;
    }

	
	
}

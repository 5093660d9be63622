package com.pelvaro.work.deliveryservices.utilities;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.accessgateway.AGEnterpriseEdition;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.httputilities.HttpClientSocketFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Every request gets gateway and device-ID headers, gateway URL translation and status-code
 * mapping. Transport failures are never thrown; they are recorded in the returned DSHttpResponse.
 */
public class DSHttpClient
{
	private static final Logger m_logger = Logger.getLogger(DSHttpClient.class);
	private static final String TRUE_STRING = "true";
	private static final String AG_SESSION_EXPIRED_HEADER = "X-Citrix-Session-Expired";

	private String m_deviceId;
	private AGAuthenticationInfo m_agAuthInfo;
	private HttpClient m_httpClient;

	/**
	 * Ctor requiring at least something...unspecified nulls are acceptable
	 * If AgAuthInfo is null, its assumed we are not using AG.
	 *
	 * @param agAuthentInfo
	 * @param httpclient
	 * @param deviceId
	 */
	public DSHttpClient(AGAuthenticationInfo agAuthentInfo, HttpClient httpclient, String deviceId) {
		m_agAuthInfo = agAuthentInfo;
		m_httpClient = httpclient;
		m_deviceId = deviceId;
	}

	/**
	 * Synchronize as it correlates with the HttpClient object,
	 * which also is synchronized.
	 */
	private synchronized AGAuthenticationInfo getAgAuthInfo() {
		return m_agAuthInfo;
	}

	/**
	 * Headers are added only when options is non-null. Calls with null options send neither
	 * gateway cookies nor the device ID.
	 */
	private void addAGAndDeviceIDHeaders(AGAuthenticationInfo agAuthInfo, HttpRequestParameters options)
	{
		if ((options != null) && (agAuthInfo != null)) {
			options.addHeaders(agAuthInfo.getHeaders(m_deviceId));
		}
	}

	/**
	 * Simple GET with no options
	 *
	 * @param uri
	 * @return DSHttpResponse
	 */
	public DSHttpResponse get(URL uri) {
		return get_internal(uri, null, null);
	}

	/**
	 * GET variant with options
	 *
	 * @param uri
	 * @param options
	 * @return DSHttpResponse
	 */
	public DSHttpResponse get(URL uri, HttpRequestParameters options) {
		return get_internal(uri, null, options);
	}

	/**
	 * GET variant with options and context
	 *
	 * @param httpContext
	 * @param uri
	 * @param options
	 * @return DSHttpResponse
	 */
	public DSHttpResponse get(HttpContext httpContext, URL uri, HttpRequestParameters options) {
		return get_internal(uri, httpContext, options);
	}

	/**
	 * Makes GET request, prepends headers
	 * @param uri
	 * @param httpContext
	 * @param options
	 * @return DSHttpResponse result
	 */
	private DSHttpResponse get_internal(URL uri, HttpContext httpContext, HttpRequestParameters options) {
		// Adds headers into the caller's options object, so the same options carry them
		// afterwards.
		AGAuthenticationInfo agAuthInfo = getAgAuthInfo();
		addAGAndDeviceIDHeaders(agAuthInfo, options);

		DSHttpResponse result = new DSHttpResponse();
		try {
			URL translatedUrl = getTranslatedUrl(agAuthInfo, uri);
			m_logger.d("GET request for translatedUrl :" + translatedUrl);

			HttpResponse response = HttpHelpers.get(getClient(), httpContext, translatedUrl, options);
			result.setHttpResponse(response);
		} catch (MalformedURLException e) {
			result.processException(e);
			// Log HTTP Error - should we?
		} catch (ClientProtocolException e) {
			result.processException(e);
		} catch (URISyntaxException e) {
			result.processException(e);
		} catch (SSLException e) {
			result.processException(e);
			// TODO: Decide if this still required
		} catch (IOException e) {
			result.processException(e);
		} catch (IllegalStateException e) {
			result.processException(e);
		}
		// Mapping uses the URL the caller passed, not the translated one, so a 401 challenge is
		// parsed against the requested address.
		processHttpResult(uri, result);
		return result;
	}

	/**
	 * Posts data to URL. Prepends appropriate headers
	 * @param serviceUrl
	 * @param options a valid HTTPRequestParameters object
	 * @param data To get from Value(Map<String, String>)
	 * @return DSHttpResponse
	 */
	public DSHttpResponse post(URL serviceUrl, HttpRequestParameters options, Map<String, String> data)  {
		AGAuthenticationInfo agAuthInfo = getAgAuthInfo();
		addAGAndDeviceIDHeaders(agAuthInfo, options);

		DSHttpResponse result = new DSHttpResponse();
		try {
			URL translatedUrl = getTranslatedUrl(agAuthInfo, serviceUrl);
			m_logger.d("POST request for translatedUrl :" + translatedUrl);

			HttpResponse response = HttpHelpers.post(getClient(), translatedUrl, options, data);
			result.setHttpResponse(response);
		} catch (MalformedURLException e) {
			result.processException(e);
			// Log HTTP Error - should we?
		} catch (ClientProtocolException e) {
			result.processException(e);
		} catch (URISyntaxException e) {
			result.processException(e);
		} catch (SSLException e) {
			result.processException(e);
			// TODO: Decide if this still required
		} catch (IOException e) {
			result.processException(e);
		} catch (IllegalStateException e) {
			// IllegalStateException raised while sending also becomes a failed result instead of
			// propagating.
			result.processException(e);
		}
		processHttpResult(serviceUrl, result);
		return result;
	}

	/**
	 * Posts data to URL. Prepends appropriate headers
	 * @param serviceUrl
	 * @param options a valid HTTPRequestParameters object
	 * @return DSHttpResponse
	 *
	 * NOTE: this differs from the more specific post methods by:
	 *  \-> 1) 2-parameter signature - no IXmlDocumentProducer, String, or Map<String, String>
	 *  \-> 2) Calls HttpHelpers.post with a null String.
	 */
	public DSHttpResponse post(URL serviceUrl, HttpRequestParameters options)  {
	AGAuthenticationInfo agAuthInfo = getAgAuthInfo();
	addAGAndDeviceIDHeaders(agAuthInfo, options);

	DSHttpResponse result = new DSHttpResponse();
	try {
		URL translatedUrl = getTranslatedUrl(agAuthInfo, serviceUrl);
		m_logger.d("POST request for translatedUrl :" + translatedUrl);

		// The cast selects the String overload of HttpHelpers.post. A bare null would be ambiguous
		// among the post overloads.
		HttpResponse response = HttpHelpers.post(getClient(), translatedUrl, options, (String)null);
		result.setHttpResponse(response);
	} catch (MalformedURLException e) {
		result.processException(e);
		// Log HTTP Error - should we?
	} catch (ClientProtocolException e) {
		result.processException(e);
	} catch (URISyntaxException e) {
		result.processException(e);
	} catch (SSLException e) {
		result.processException(e);
		// TODO: Decide if this still required
	} catch (IOException e) {
		result.processException(e);
	} catch (IllegalStateException e) {
		result.processException(e);
	}
	processHttpResult(serviceUrl, result);
	return result;
	}


	/**
	 * Posts data to URL. Prepends appropriate headers
	 * @param serviceUrl
	 * @param options a valid HTTPRequestParameters object
	 * @param data To get from Value(String)
	 * @return DSHttpResponse
	 */
	public DSHttpResponse post(URL serviceUrl, HttpRequestParameters options, String data)  {
		AGAuthenticationInfo agAuthInfo = getAgAuthInfo();
		addAGAndDeviceIDHeaders(agAuthInfo, options);

		DSHttpResponse result = new DSHttpResponse();
		try {
			URL translatedUrl = getTranslatedUrl(agAuthInfo, serviceUrl);
			m_logger.d("POST request for translatedUrl :" + translatedUrl);

			HttpResponse response = HttpHelpers.post(getClient(), translatedUrl, options, data);
			result.setHttpResponse(response);
		} catch (MalformedURLException e) {
			result.processException(e);
			// Log HTTP Error - should we?
		} catch (ClientProtocolException e) {
			result.processException(e);
		} catch (URISyntaxException e) {
			result.processException(e);
		} catch (SSLException e) {
			result.processException(e);
			// TODO: Decide if this still required
		} catch (IOException e) {
			result.processException(e);
		} catch (IllegalStateException e) {
			result.processException(e);
		}
		processHttpResult(serviceUrl, result);
		return result;
	}

	/**
	 * Posts data to url
	 * @param serviceUrl URL that we are taking TO
	 * @param options
	 * @param data
	 * @return DSHttpResponse
	 */
	public DSHttpResponse post(URL serviceUrl, HttpRequestParameters options, IXmlDocumentProducer data) {
		AGAuthenticationInfo agAuthInfo = getAgAuthInfo();
		addAGAndDeviceIDHeaders(agAuthInfo, options);

		DSHttpResponse result = new DSHttpResponse();
		try {
			URL translatedUrl = getTranslatedUrl(agAuthInfo, serviceUrl);
			m_logger.d("POST request for translatedUrl :" + translatedUrl);

			HttpResponse response = HttpHelpers.post(getClient(), translatedUrl, options, data);
			result.setHttpResponse(response);
		} catch (MalformedURLException e) {
			result.processException(e);
			// Log HTTP Error - should we?
		} catch (ClientProtocolException e) {
			result.processException(e);
		} catch (URISyntaxException e) {
			result.processException(e);
		} catch (SSLProtocolException e) {
			result.processException(e);
			// TODO: Decide if this still required
		} catch (SSLException e) {
			result.processException(e);
			// TODO: Decide if this still required
		} catch (IOException e) {
			result.processException(e);
		} catch (IllegalStateException e) {
			result.processException(e);
		} catch (ParserConfigurationException e) {
			result.processException(e);
		} catch (TransformerException e) {
			result.processException(e);
		}

		processHttpResult(serviceUrl, result);
		return result;
	}

	/**
	 * Only requests whose transport succeeded are mapped by status code; codes other than 302, 401
	 * and 403 pass through untouched. Failed requests go to exception mapping only when an
	 * exception was recorded.
	 */
	private void processHttpResult(URL serviceUrl, DSHttpResponse result) {
		AsyncTaskStatus status = result.getStatus();

		if (AsyncTaskStatus.StatusSuccess == status) {
			try
			{
				int statusCode = result.getStatusCode();
				m_logger.d("processHttpResult : statusCode = " + statusCode + " for url " + serviceUrl);

				switch (statusCode) {
				case HttpStatus.SC_MOVED_TEMPORARILY:
					// The 302 response is not consumed, so its body stays readable by the caller.
					AGEnterpriseEdition.checkAndMarkCookieExpiry(result);
					break;

				case HttpStatus.SC_UNAUTHORIZED:
					m_logger.d("Received HTTP 401 challenge response for request to " + serviceUrl);
					Header[] wwwHeaders = result.getAllHeaders();
					// Headers must be read before consume(). After consume, getAllHeaders would
					// throw NullPointerException.
					result.setAuthChallenge(CitrixAuthChallenge.Parse(wwwHeaders, serviceUrl.toURI()));
					result.setStatus(AsyncTaskStatus.StatusDeliveryServicesChallengeReceived);
					result.consume();		//also clears the response so result.hasResponse() later returns false

					break;

				case HttpStatus.SC_FORBIDDEN:
					m_logger.e("Received 403 response");
					// If it's an actual AG Session Expired message, then
					// take specific action. Otherwise report the device state
					// carried in the headers
					Header deviceExpired = result.getFirstHeader(AG_SESSION_EXPIRED_HEADER);
					// The header name matches case-insensitively, and the value must equal "true"
					// ignoring case. Anything else falls through to device-state mapping, which
					// defaults to StatusDeliveryServicesUnexpectedResponse.
					if ((deviceExpired != null) && TRUE_STRING.equalsIgnoreCase(deviceExpired.getValue())) {
						m_logger.e("AG cookie has expired");
						result.setStatus(AsyncTaskStatus.StatusErrorInvalidAGCookie);
					}
					else {
						Header[] httpheaders = result.getAllHeaders();
						status = StoreFrontUtilities.getDeviceStateAsyncTaskStatus(httpheaders, AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
						result.setStatus(status);
					}
					// Both 403 branches discard the body, so hasResponse() returns false
					// afterwards.
					result.consume();
					break;

				}
			}
			catch (DeliveryServicesException e) {
				// A challenge that fails to parse, or a URL that fails URI conversion, turns the
				// result into an error.
				result.processException(e);
			} catch (URISyntaxException e) {
				result.processException(e);
			}
		}
		else {
			Throwable exception = result.getException();
			if (exception != null) {
				m_logger.d("processHttpResult : failure for url " + serviceUrl);
				processHttpResultException(result);
			}
		}
	}

	/**
	 * Maps a failed request's exception to a more specific status where possible.
	 *
	 * @param result
	 */
	private void processHttpResultException(DSHttpResponse result)
	{
		AsyncTaskStatus status = result.getStatus();
		switch (status) {
			// sometimes this Exception wraps a real issues, so unwrap it one level to examine.
			case StatusIOException:
				Throwable exceptionCause = result.getException().getCause();
				// Without a gateway, a redirect loop keeps the StatusIOException status.
				if (exceptionCause instanceof CircularRedirectException) {
					m_logger.v("CircularRedirectException  with message " + exceptionCause.getLocalizedMessage());
					if ((m_agAuthInfo != null) && m_agAuthInfo.isGoingViaAG()) {
						/** If we are going through AG don't bother try it without it,
						 * so mimic AG Cookie expiry.
						 */
						result.setStatus(AsyncTaskStatus.StatusErrorInvalidAGCookie);
					}
				}
				break;
		}
	}

	public synchronized void clearCookieStore()
	{
		// Only a DefaultHttpClient exposes its cookie store here. Any other client is left
		// untouched.
		if (m_httpClient instanceof DefaultHttpClient)
			((DefaultHttpClient) m_httpClient).getCookieStore().clear();
	}

	/**
	 * A null agAuthInfo means no gateway, so url is returned as is. url must be non-null because
	 * it is logged.
	 */
	private static URL getTranslatedUrl(AGAuthenticationInfo agAuthInfo, URL url) throws MalformedURLException {
		URL translatedURL = url;

		if (agAuthInfo != null) {
			translatedURL = agAuthInfo.getTranslatedUrl(url);
		}
		m_logger.d("Translated URL: " + translatedURL.toExternalForm());
		return translatedURL;
	}

	/**
	 * Returns whether device ID is filled or not.
	 *
	 * @return true If device ID is not filled.
	 */
	public boolean isDeviceIdEmpty() {
		return TextUtils.isEmpty(m_deviceId);
	}

	public void setDeviceId(String deviceId) {
		this.m_deviceId = deviceId;
	}

	public boolean isGoingViaAG() {
		boolean bGoingViaAG = false;
		if (m_agAuthInfo != null) {
			bGoingViaAG = m_agAuthInfo.isGoingViaAG();
		}
		return bGoingViaAG;
	}

	/**
	 * @deprecated
	 * Use only as last ditch effort
	 * @return the active HttpClient
	 */
	@Deprecated
	public synchronized HttpClient getHttpClient() {
		return m_httpClient;
	}

	/**
	 * @return the active HttpClient
	 */
	private synchronized HttpClient getClient() {
		return m_httpClient;
	}

	/**
	 * @param httpclient the HttpClient to set
	 */
	public synchronized void setHttpClient(HttpClient httpclient) {
		m_httpClient = httpclient;
	}

	/**
	 * Gets the key manager of the Socket Factory
	 * @return KeyManager[] - The Key Manager for std. way to handle certificates
	 */
	public synchronized KeyManager[] getKeyManager() {
		KeyManager[] manager = null;
		// Requires an https scheme to be registered; SchemeRegistry.getScheme throws
		// IllegalStateException otherwise. Returns null when the factory is not an
		// HttpClientSocketFactory.
		SchemeRegistry schemeRegistry = m_httpClient.getConnectionManager().getSchemeRegistry();
		Scheme scheme = schemeRegistry.getScheme("https");
		SocketFactory socketFactory = scheme.getSocketFactory();
		if(socketFactory instanceof HttpClientSocketFactory) {
			manager = ((HttpClientSocketFactory) socketFactory).getKeyManager();
		}
		return manager;
	}

	/**
	 * Gets the trust manager of the Socket factory
	 * @return TrustManager[] - The Trust Manager
	 */
	public synchronized TrustManager[] getTrustManager() {
		TrustManager[] manager = null;
		// Same https-scheme requirement and null result as getKeyManager.
		SchemeRegistry schemeRegistry = m_httpClient.getConnectionManager().getSchemeRegistry();
		Scheme scheme = schemeRegistry.getScheme("https");
		SocketFactory socketFactory = scheme.getSocketFactory();
		if(socketFactory instanceof HttpClientSocketFactory) {
			manager = ((HttpClientSocketFactory) socketFactory).getTrustManager();
		}
		return manager;
	}
}

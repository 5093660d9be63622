/*
 * Works out which kind of account service answers at an address and where its account service URL
 * is. A bare domain is first turned into a URL through a DNS SRV lookup. getServerType then probes
 * that URL, trying the gateway discovery path before the StoreFront accounts path. For a gateway,
 * it fetches the VPN index page without following redirects and reads the authentication type from
 * a cookie or a 302 reply. The detection result collects the server type, the account service URL,
 * any gateway auth result and the key manager. getAGAccountServiceUrl separately asks an
 * authenticated gateway which account service URL it advertises.
 */
package com.pelvaro.work.deliveryservices.accountservice;

import android.text.TextUtils;

import com.pelvaro.work.Constants;
import com.pelvaro.work.authmanager.accessgateway.AGEnterpriseEdition;
import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUserCertOnlyAuthnData;
import com.pelvaro.work.authmanager.accessgateway.networking.CookieKeyValuePair;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerFactory;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.results.AGAccountServiceUrlResult;
import com.pelvaro.work.deliveryservices.accountservice.results.DSAccountServiceDetectionResult;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DNSUtils;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpHelpers;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.HttpUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.pelvaro.work.util.httputilities.HttpConstants;
import com.pelvaro.work.util.httputilities.UserAgentHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.xbill.DNS.TextParseException;

public class AccountServicesHelper {

	/**
	 * These are pwcount cookie values read by GetAGServiceAuthType: "0" maps to the domain type
	 * and "2" to the domain-and-security-token type. Any other value is rejected.
	 */
	private final static String DomainOnlyOrSecurityTokenOnlyAuthentication = "0";
	private final static String DomainAndSecurityTokenAuthentication = "2";
	/**
	 * On a 403 response, this header with the value "true" marks a gateway discovery endpoint in
	 * isAGAccountService.
	 */
	private final static String X_Citrix_Session_Expired_HEADER = "X-Citrix-Session-Expired";
	private final static String PWCOUNT_COOKIE = "pwcount";

	/**
	 * Prefixed to the domain to form the SRV query name, so a domain D gives
	 * "_citrixreceiver._tcp.D".
	 */
	private static final String DNS_LOOKUP_PREFIX = "_citrixreceiver._tcp.";	
	private static final Logger m_logger = Logger.getLogger(AccountServicesHelper.class);	

	/**
	 * Resolves the account service URL for a bare domain through SRV records, then runs the same
	 * detection as the URL overload. Every exception, including the one for a domain that does not
	 * resolve, leaves this method as a DeliveryServicesException.
	 */
	public static DSAccountServiceDetectionResult getAccountServiceDetails(
			DSClientExecutionContext context,
			String domainAddress) throws DeliveryServicesException {

		DSAccountServiceDetectionResult result = new DSAccountServiceDetectionResult();

		try {
			URL accountServiceAddress = DNSUtils.GetAddressUsingSRVRecords(DNS_LOOKUP_PREFIX + domainAddress);
			
			// if we can't locate an address then throw
			if (accountServiceAddress == null) {

				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorAccountServiceNotDetected);
			}
							
			result.accountServiceAddress = accountServiceAddress;

			// The cancellation check sits between the DNS lookup and the HTTP probes.
			context.throwIfCancelled();

			return getAccountServiceDetails(context,
					accountServiceAddress);
		}
		catch (MalformedURLException e) {
			throw new DeliveryServicesException(e);
		} catch (TextParseException e) {
			throw new DeliveryServicesException(e);
		} catch (Exception e) {
			throw new DeliveryServicesException(e);
		}
	}

	/**
	 * Builds a client that presents the context's client-certificate key manager and accepts
	 * user-selected server certificates, then classifies the address with getServerType. It fails
	 * with StatusErrorAccountServiceNotDetected when no client is built or the type stays UNKNOWN.
	 * On success, the same key manager is stored in the returned result.
	 */
	public static DSAccountServiceDetectionResult getAccountServiceDetails(
			DSClientExecutionContext context,
			URL serverAddress) 
					throws DeliveryServicesException {

		DSAccountServiceDetectionResult details = null;
		HttpClient client = null;
		X509CtxKeyManager keyManager = null;

		try {
			keyManager = KeyManagerFactory.getKeyManager(context);
			
			client = HttpClientHelper.createHttpClientWhichAcceptsUserSelectedCerts(
					keyManager, 
					new AcceptUserSelectedCertsFtuTrustManager(), HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT,
					HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT, 
					UserAgentHelper.getUserAgentString());			
		} catch (NoSuchAlgorithmException e) {
			throw new DeliveryServicesException(e);
		} catch (KeyStoreException e) {
			throw new DeliveryServicesException(e);
		}

		// A null client is reported as an undetected service rather than as a setup error.
		if (client == null) {
			details = new DSAccountServiceDetectionResult();
			m_logger.e("Failed to detect account service Type");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorAccountServiceNotDetected);
		}

		// determine the initial server type
		details = getServerType(context,client,serverAddress,keyManager);

		// fail if neither an SF nor an AG account service was detected
		if (details.serverType == Constants.ServerType.UNKNOWN) {            
			m_logger.e("Failed to detect account service Type");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorAccountServiceNotDetected);
		}

		details.keyManager = keyManager;
		return details;
	}

	/**
	 * Probes the address as a gateway first and as StoreFront second, so an address that answers
	 * both is classified as a gateway. A gateway whose auth probe yields none of the four handled
	 * types keeps serverType UNKNOWN, as does an address that neither probe accepts. The caller
	 * turns UNKNOWN into an error. Checked exceptions from the probes, and
	 * IllegalArgumentException, are wrapped in DeliveryServicesException.
	 */
	public static DSAccountServiceDetectionResult getServerType(DSClientExecutionContext context,
			HttpClient client,
			URL address, KeyManager keyManager) throws DeliveryServicesException
			{
		DSAccountServiceDetectionResult details = new DSAccountServiceDetectionResult();

		try {
			// check if this is a valid AccessGateway Account service address
			details.serverType = Constants.ServerType.UNKNOWN;
			if (isAGAccountService(client,address)) {
				context.throwIfCancelled();


				// A 302 reply during this probe also stores a gateway auth result in details.
				int authType = GetAGServiceAuthType(context,client, address, keyManager,details);

				if (authType == AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN) {
					details.serverType = Constants.ServerType.ACCESS_GATEWAY_EE_PASSWORD_ONLY_WITH_ACCOUNT_SERVICE;
				} else if (authType == AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID) {
					details.serverType = Constants.ServerType.ACCESS_GATEWAY_EE_PASSWORD_SECURITYTOKEN_WITH_ACCOUNT_SERVICE;
				} else if (authType == AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_ONLY) {
					details.serverType = Constants.ServerType.ACCESS_GATEWAY_EE_CERT_ONLY_WITH_ACCOUNT_SERVICE;
				} else if (authType == AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_DOMAIN) {
					details.serverType = Constants.ServerType.ACCESS_GATEWAY_EE_CERT_DOMAIN_WITH_ACCOUNT_SERVICE;
				}
				// For a gateway, the probed address itself, path included, is kept as the account
				// service address.
				details.accountServiceAddress = address;

			} else if (isSFAccountService(client,address)) {

				context.throwIfCancelled();
				details.serverType = Constants.ServerType.DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE;

				// An empty or "/" path gets the default StoreFront suffix, as in the probe above. Any
				// other path is used as given.
				if (TextUtils.isEmpty(address.getPath()) || address.getPath().equals("/")) {
					details.accountServiceAddress = new URL(address.getProtocol(), address.getHost(),
							address.getPort(),
							AccountServicesClient.SF_ACCOUNT_SERVICE_SUFFIX);	                
				}
				else {
					details.accountServiceAddress = address;
				}
			}

			return details;
		} catch (ClientProtocolException e) {
			throw new DeliveryServicesException(e);
		} catch (MalformedURLException e) {
			throw new DeliveryServicesException(e);
		} catch (UnknownServiceException e) {
			throw new DeliveryServicesException(e);
		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		} catch (URISyntaxException e) {
			throw new DeliveryServicesException(e);
		} catch (IllegalArgumentException e) {
			throw new DeliveryServicesException(e);
		}
			}

	/**
	 * Sends a GET to the discovery path on the same protocol, host and port, dropping the input's
	 * path and query. It returns true only for a 403 whose X-Citrix-Session-Expired header equals
	 * "true", ignoring case. A 403 without that header, or a 200, returns false.
	 */
	private static boolean isAGAccountService(HttpClient client, URL hostAddress) 
			throws ClientProtocolException, IOException, URISyntaxException {
		boolean isAGAccountService = false;
		// A port of -1, meaning the input names none, stays -1, so the URL uses the protocol's
		// default port.
		URL accountServiceURL = new URL(hostAddress.getProtocol(), hostAddress.getHost(), hostAddress.getPort(),
				AccountServicePaths.AG_ACCOUNT_SERVICE_SUFFIX);	

		HttpResponse response = HttpHelpers.get(client, accountServiceURL);
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		switch(statusCode)
		{

		case HttpStatus.SC_FORBIDDEN:
			Logger.d("isAGAccountService", "Received HTTP 403 response. This might be an AG Account Service address");
			Header expiredHeader = response.getFirstHeader(X_Citrix_Session_Expired_HEADER);
			if (expiredHeader != null) {
				String value = expiredHeader.getValue();

				if ("true".equalsIgnoreCase(value)) {
					Logger.d("isAGAccountService", "This is an AG Account Service address");
					isAGAccountService = true;
				}
			}
			break;

		default:
			Logger.e("isAGAccountService", "Received unexpected HTTP " + statusCode + " response");
			break;
		}


		// Consumed on both outcomes so the client's connection is released before the next probe.
		if (entity != null) {
			entity.consumeContent();
		}

		return isAGAccountService;
	}

	/**
	 * Returns the input unchanged unless its path is empty or "/", in which case the StoreFront
	 * accounts path replaces it. For example, "/Citrix/Store" is kept while "/" becomes
	 * "/Citrix/Roaming/accounts". If building the new URL fails, the input is returned as it is.
	 */
	private static URL getAccountServiceAddress(URL serverAddressUrl)
	{
		URL accountServiceURL = serverAddressUrl;

		try {
			String path = serverAddressUrl.getPath();
			if ((TextUtils.isEmpty(path) || path.equals("/"))) {					
				accountServiceURL = new URL(serverAddressUrl.getProtocol(), serverAddressUrl.getHost(),
						serverAddressUrl.getPort(),
						AccountServicesClient.SF_ACCOUNT_SERVICE_SUFFIX);
			}
		} catch (MalformedURLException e) {
			// we parsed this without errors earlier so this should never happen
			e.printStackTrace();
		}

		return accountServiceURL;
	}

	/**
	 * Check whether the address is a StoreFront account service address
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws DeliveryServicesException
	 * @throws URISyntaxException 
	 */
	public static boolean isSFAccountService(HttpClient client, URL hostAddress) 
			throws ClientProtocolException, IOException, DeliveryServicesException, URISyntaxException {
		// Any 401 counts as StoreFront once CitrixAuthChallenge.Parse has run on it, and the
		// parsed challenge is not kept. Every other status returns false.
		boolean isSFAccountService = false;
		URL accountServiceAddress = getAccountServiceAddress(hostAddress);

		HttpResponse response = HttpHelpers.get(client, accountServiceAddress);
		int statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();

		switch(statusCode)
		{
		case HttpStatus.SC_UNAUTHORIZED:
			Logger.d("isSFAccountService", "Received HTTP 401 response. This might be an StoreFront Account Service address");

			// The URI names the same accounts URL that was requested.
			CitrixAuthChallenge.Parse(response, new URI(accountServiceAddress.toExternalForm()));
			isSFAccountService = true;
			break;
		default:
			Logger.e("isSFAccountService", "Received unexpected HTTP " + statusCode + " response");
			break;
		}


		if (entity != null) {
			entity.consumeContent();
		}

		return isSFAccountService;
	}

	/**
	 * Determines whether an AG address is configured with domain only, dual,
	 * client certificate only or client certificate and domain authentication.
	 * This is necessary to know the challenges required in order to authenticate against
	 * the AG Server
	 * @throws DeliveryServicesException
	 */
	public static int GetAGServiceAuthType(DSClientExecutionContext context,
			HttpClient client,
			URL address,
			KeyManager keyManager, 
			DSAccountServiceDetectionResult details) throws DeliveryServicesException
			{
		try{
			// Stays UNKNOWN when the index page answers with any status other than 200 or 302.
			int authType = AccessGatewaySupport.GATEWAY_AUTH_TYPE_UNKNOWN;
			HttpRequestParameters params;

			// The index page path replaces whatever path the address had.
			URL requestUrl = new URL(address.getProtocol(), address.getHost(), address.getPort(), AccountServicePaths.AGEE_INDEX_PAGE_SUFFIX);

			params = new HttpRequestParameters();	

			// Redirects are turned off so that a 302 reaches the switch below instead of being
			// followed.
			params.setRedirection(false); // we don't want to be redirected

			params.addHeaders(AccessGatewaySupport.getBasicHeaders(address));

			HttpResponse response = HttpHelpers.get(client, requestUrl, params);
			context.throwIfCancelled();

			HttpEntity entity = response.getEntity();
			int statusCode = response.getStatusLine().getStatusCode();

			switch(statusCode)
			{
			case HttpStatus.SC_OK:

				// Only the pwcount value among the Set-Cookie headers matters. For example, "2"
				// gives dual auth, no cookie at all gives domain only, and "1" throws.
				CookieKeyValuePair pwcountCookie = new CookieKeyValuePair(PWCOUNT_COOKIE);
				HttpUtilities.getNamedCookies(response.getHeaders("Set-Cookie"), pwcountCookie);
				String pwcountCookieValue = pwcountCookie.getValue();
				if (pwcountCookieValue != null) {
					pwcountCookieValue = pwcountCookieValue.trim();
					if (DomainOnlyOrSecurityTokenOnlyAuthentication.equals(pwcountCookieValue)) {
						Logger.d("getAGServiceAuthType", "Domain only authentication is in use on this gateway");
						authType = AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN;
					}
					else if (DomainAndSecurityTokenAuthentication.equals(pwcountCookieValue)){
						Logger.d("getAGServiceAuthType", "Dual authentication is in use on this gateway");
						authType = AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
					}
					else {
						// The entity is consumed here because the throw skips the consume after
						// the switch. UnknownServiceException is an IOException, so the
						// IOException catch at the end wraps it.
						entity.consumeContent();
						throw new UnknownServiceException("Invalid auth type found");
					}
				}
				else {
					Logger.d("getAGServiceAuthType", "Domain only authentication is in use on this gateway");
					authType = AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN;
				}

				break;

			// A 302 is handled as a client-certificate login: handleAGEE302Response is driven with
			// cert-only authentication data built from the key manager.
			case HttpStatus.SC_MOVED_TEMPORARILY:
				AgAuthResultEntEdition authResult = new AgAuthResultEntEdition();

				try
				{
					AgUserCertOnlyAuthnData certOnlyAuthentication = new AgUserCertOnlyAuthnData(keyManager);

					authResult = AGEnterpriseEdition.handleAGEE302Response(context, client, address, certOnlyAuthentication, 
							authResult, 
							response);

					// An empty path leaves just protocol, host and port as the gateway address. A
					// result from the gateway that the login was redirected to keeps that gateway's.
					if (authResult.getUrlRewriter().getGatewayAddress() == null)
						authResult.getUrlRewriter().setGatewayAddress(new URL(address.getProtocol(), address.getHost(), address.getPort(), ""));


					details.agAuthResult = authResult;
					authType = AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_ONLY;
				}
				catch (MalformedURLException e)
				{
					throw new DeliveryServicesException(e);
				}
				catch (DeliveryServicesException e)
				{
					// A failure carrying StatusAGClientCertAndDomainAuthConfigured is read as
					// certificate plus domain auth. In that case the auth result object created
					// above is still stored and the type becomes CERT_DOMAIN. Any other error
					// propagates.
					if (e.getErrorCode() != AsyncTaskStatus.StatusAGClientCertAndDomainAuthConfigured)
						throw e;

					details.agAuthResult = authResult;
					authType = AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_DOMAIN;
				}

				break;

			default:
				context.throwIfCancelled();
				// The body is read only to be logged.
				String authContent = CtxIoUtils.toString(entity.getContent());

				Logger.e("getAGServiceAuthType", "Request to " +  requestUrl.toExternalForm() + " returned status code " + statusCode + " defaulting to single auth"
						+ "Content: " + authContent);
				break;
			}
			// Reached for 200, 302 and all other statuses alike, so the entity is released before
			// returning.
			if (entity != null) {
				entity.consumeContent();
			}

			return authType;
		} catch (SSLProtocolException e) {
			throw new DeliveryServicesException(e);
		} catch (MalformedURLException e) {
			throw new DeliveryServicesException(e);
		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		} catch (URISyntaxException e) {
			throw new DeliveryServicesException(e);
		}
			}
	/**
	 * get the AG account service URL
	 * @throws DeliveryServicesException
	 */
	public static AGAccountServiceUrlResult getAGAccountServiceUrl(
			HttpClient client, 
			String addressString,
			AGAuthenticationInfo authentication) throws DeliveryServicesException
			{
		// Parses the string and delegates, and a malformed string becomes a
		// DeliveryServicesException.
		try {
			return getAGAccountServiceUrl(client, new URL(addressString), authentication);

		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new DeliveryServicesException(e);
		}
			}

	/**
	 * Asks the gateway's discovery path, sending the authentication's headers, for the account
	 * service URL, which a 200 reply returns as plain body text. Any other status, or a body that
	 * does not parse as a URL, fails with StatusErrorAGAccountDiscoveryNotConfigured.
	 */
	public static AGAccountServiceUrlResult getAGAccountServiceUrl(
			HttpClient client, 
			URL address,
			AGAuthenticationInfo authentication) throws DeliveryServicesException
			{

		AGAccountServiceUrlResult result = new AGAccountServiceUrlResult();
		HttpEntity entity = null;

		try
		{


			// Protocol, host and port come from the address, and its path is replaced by the
			// discovery path.
			URL hostAddress = new URL(address.getProtocol(), address.getHost(), address.getPort(), AccountServicePaths.AG_ACCOUNT_SERVICE_SUFFIX);

			Map<String, String> headers = authentication.getHeaders(null);
			HttpRequestParameters params = new HttpRequestParameters(headers);	

			HttpResponse response = HttpHelpers.get(client, hostAddress, params);
			entity = response.getEntity();
			int statusCode = response.getStatusLine().getStatusCode();


			switch(statusCode)
			{
			case HttpStatus.SC_OK:

				String addressString = CtxIoUtils.toString(entity.getContent());
				m_logger.i("AG account service discovery address: " + addressString);

				URL sfAccountServiceAddress;
				try
				{
					sfAccountServiceAddress = new URL(addressString);
				}
				catch (MalformedURLException e)
				{
					m_logger.e("AG account address discovery failed. Ask your administrator to check the Account Service address configuration on the AG server.");
					e.printStackTrace();
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAGAccountDiscoveryNotConfigured);
				}

				// Only an empty path gets the accounts suffix here. A body naming just a scheme,
				// host and port gains "/Citrix/Roaming/accounts", while a body ending in "/" keeps
				// that path.
				if (TextUtils.isEmpty(sfAccountServiceAddress.getPath())) {
					sfAccountServiceAddress = new URL(sfAccountServiceAddress.getProtocol(), sfAccountServiceAddress.getHost(),
							sfAccountServiceAddress.getPort(), 
							AccountServicePaths.SF_ACCOUNT_SERVICE_SUFFIX);
				}

				result.m_AccountServiceAddress = sfAccountServiceAddress;

				break;
			default:

				m_logger.e("Account service address discovery failed on AG with status code: " + statusCode);
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAGAccountDiscoveryNotConfigured);
			}
		} catch (MalformedURLException e) {
			throw new DeliveryServicesException(e);
		} catch (ClientProtocolException e) {
			throw new DeliveryServicesException(e);
		} catch (IllegalStateException e) {
			throw new DeliveryServicesException(e);
		} catch (URISyntaxException e) {
			throw new DeliveryServicesException(e);
		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		} finally
		{
			// Releases the entity on success and on every failure that occurs after the response
			// arrived. An IOException from consuming becomes a DeliveryServicesException.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					throw new DeliveryServicesException(e);
				}
			}

		}
		return result;
			}

}

/*
 * Holds one access gateway's address, edition and authentication mode copied from a stored Gateway
 * row, plus an AGAuthenticationInfo that tracks whether the gateway is authenticated and whether
 * traffic goes through it. The protected authenticate entry points pick credential data by mode,
 * call AGEnterpriseEdition.authenticate through the private overload, and store the returned
 * result in that shared info object. Failed logins are retried recursively: once with a refetched
 * client certificate, or with cleared credentials so password-based modes report that credentials
 * are required. Network location changes flip the using-gateway flag, and a static helper clears a
 * gateway session.
 */
package com.pelvaro.work.profile;

import android.text.TextUtils;

import com.pelvaro.work.Result;
import com.pelvaro.work.authmanager.accessgateway.AGEnterpriseEdition;
import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUserCertAndDomainAuthnData;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgUserCertOnlyAuthnData;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public class AccessGatewayInformation {


	private static final Logger m_logger = Logger
			.getLogger(ProfileData.class);
	private int m_agType = -1;
	private String m_ServerAddress;
	private int m_agAuthMode;
	private AGAuthenticationInfo m_AGAuthInfo;
	private boolean m_isDefault;

	/**
	 * Starts with an empty AGAuthenticationInfo, so isAuthenticated reflects no result until
	 * authenticate stores one.
	 */
	public AccessGatewayInformation(Gateway gateway, int profileRowId, boolean isDefault) {
		m_ServerAddress = gateway.m_gatewayAddress;
		m_agType =  gateway.m_gatewayEdition;
		m_agAuthMode = gateway.m_gatewayAuth;
		m_AGAuthInfo = getAGAuthInfoFromResult(null);
		m_isDefault = isDefault;
	}

	public boolean isDefaultGateway()
	{
		return m_isDefault;
	}

	public boolean isAuthenticated()
	{
		return m_AGAuthInfo.isAuthenticated();
	}

	public String getAccessGatewayAddress()
	{
		return m_ServerAddress;
	}

	public AGAuthenticationInfo getAGAuthInfo()
	{
		return m_AGAuthInfo;
	}

	/**
	 * A null result yields a default-constructed info object; otherwise the info wraps the given
	 * result.
	 */
	public static AGAuthenticationInfo getAGAuthInfoFromResult(AgAuthResult agAuthResult)
	{
		return (agAuthResult == null)? new AGAuthenticationInfo(): new AGAuthenticationInfo(agAuthResult);
	}

	public int getAgAuthMode() {
		return m_agAuthMode;
	}

	/**
	 * Acts only when the location actually changes; Outside and Unknown both set usingAG true, and
	 * only Inside sets it false.
	 */
	protected void onNetworkLocationUpdated(NetworkLocation oldLocation, NetworkLocation newLocation)
	{
		if(oldLocation != newLocation)
		{
			m_AGAuthInfo.setUsingAG(newLocation != NetworkLocation.Inside);
		}
	}

	public void setUsingAG(boolean usingAg)
	{
		m_AGAuthInfo.setUsingAG(usingAg);
	}
	protected void setAgAuthResult(AgAuthResult agauthresult)
	{
		m_AGAuthInfo.setAuthResult(agauthresult);
	}

	@Override
	public String toString()
	{
		StringBuilder sb =  new StringBuilder();
		// Prints only edition and auth mode, leaving the server address out.
		sb.append(" agType =").append(m_agType).append(", agAuthMode =").append(m_agAuthMode).append(";");
		return sb.toString();
	}

	public int getAgType() {
		return m_agType;
	}

	public boolean isVPNCapable()
	{
		return m_AGAuthInfo.isVPNCapable();
	}

	/**
	 * Checks for cancellation before any network call and turns an unparsable server address into
	 * a DeliveryServicesException carrying the mapped error code; the result is stored only when
	 * authentication returns normally.
	 */
	private void authenticate (DSClientExecutionContext context,
			HttpClient httpclient, AgAuthnData authData) throws DeliveryServicesException {
		context.throwIfCancelled();

		try {
			AgAuthResult authResult = AGEnterpriseEdition.authenticate(
					context, httpclient, new URL(m_ServerAddress), authData);
			setAgAuthResult(authResult);
		} catch (MalformedURLException mue) {
			throw new DeliveryServicesException(Result.getErrorCode(mue));
		}
	}

	/**
	 * Same as the full overload with bRetryAllowed true, allowing one certificate refetch.
	 */
	protected void authenticate (DSClientExecutionContext context, HttpClient httpclient,
			String userName, String domain, char[] password, char[] token,
			X509CtxKeyManager keyManager, AuthCustomArgs customAuthArgs) throws DeliveryServicesException {

		authenticate(context, httpclient, userName, domain, password, token, keyManager, customAuthArgs, true);
	}

	/**
	 * Does nothing when already authenticated. bRetryAllowed limits client-certificate failures to
	 * a single refetch-and-retry, because that retry passes false.
	 */
	protected void authenticate (DSClientExecutionContext context, HttpClient httpclient,
			String userName, String domain, char[] password, char[] token,
			X509CtxKeyManager keyManager, AuthCustomArgs customAuthArgs, boolean bRetryAllowed) throws DeliveryServicesException{

		// now authenticate
		if (!isAuthenticated())
		{
			AgAuthnData authData = null;
			int agAuthMode = getAgAuthMode();

			switch (agAuthMode) {
			// Missing credentials throw StatusAGAuthenticationCredentialsRequired rather than
			// attempting a login, which is also how a retry with cleared credentials surfaces back
			// to the caller.
			case AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN: // Authentication using password and domain.
				if (password == null) {
					// No password has been set, try again
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired);
				}
				authData = new AgDomainOnlyAuthnData(userName, password, domain);
				break;

			case AccessGatewaySupport.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY: // Authentication using RSA token and domain.
				if (token == null) {
					// No token has been set, try again
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired);
				}
				authData = new AgRsaAuthnData(userName, token, domain);
				break;

			case AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID: // Authentication using RSA token, password and domain.
				if (password == null || token == null) {
					// No token and/or password has been set, try again
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired);
				}
				authData = new AgRsaDomainAuthnData(userName, token, password, domain);
				break;

			// Certificate-only mode needs neither password nor token, so it never throws for
			// missing credentials here.
			case AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_ONLY:// Auth mode ClientCertOnly
				authData = new AgUserCertOnlyAuthnData(keyManager);
				break;

			case AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_DOMAIN: // Auth mode ClientCertAndDomain
				if (password == null) {
					// No password has been set, try again
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired);
				}
				authData = new AgUserCertAndDomainAuthnData(userName, password,
							domain, null, keyManager);
				break;

			// An unrecognised mode is reported as a failed authentication without contacting the
			// gateway.
			default:
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusAGAuthenticationFailed);
			}

			try
			{
				context.throwIfCancelled();

				authenticate(context, httpclient, authData);

			} catch (DeliveryServicesException e) {
				// The selected alias is cleared on every DeliveryServicesException, before
				// deciding whether to retry or rethrow.
				if (keyManager != null)
					keyManager.setSelectedAlias(null);

				// Only StatusAGAuthenticationFailed leads to a retry; any other error code is
				// rethrown unchanged.
				if (e.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationFailed)
				{
					context.throwIfCancelled(); // Don't attempt to refetch or
												// retry on cancellation.
					if (authData.isClientCertUsed()) {
						m_logger.i("Client Cert case, AG authentication failed. Refetch certificate and retry.");
						// Retry flow with refetched certificate.
						if (!bRetryAllowed)
						{
							m_logger.e("After re-fetching client cert also, authentication failed. Giving up!!");
							throw e;
						}
						// Refetch, then retry once with the token cleared and retries disabled, so
						// a second certificate failure reaches the !bRetryAllowed branch and is
						// rethrown.
						keyManager.refetchCertificate();
						m_logger.i("Refetching client cert done.");
						authenticate(context, httpclient, userName, domain, password,
								null, keyManager, customAuthArgs,false);
					} else if (customAuthArgs != null) {
						// attempts counts failures across recursive calls; with attemptsAllowed 3
						// the failures raise it to 1, 2, then 3, and at 3 the check 4 > 3
						// rethrows, so three failures end the loop.
						customAuthArgs.attempts++;
						if (customAuthArgs.attempts + 1
								> customAuthArgs.attemptsAllowed) {
							m_logger.e("Number of attempts have been exhausted");
							throw e;
						}
						// When m_handleAuthFaliure is set, the failure is rethrown to the caller
						// instead of retried.
						if (customAuthArgs.m_handleAuthFaliure) {
							m_logger.w("m_handleAuthFaliure is true");
							throw e;
						}
						// Retry flow with new password (if any).
						authenticate(context, httpclient, userName, domain, null, null,
								keyManager, customAuthArgs, bRetryAllowed);
					} else {
						// Retry flow with new password (if any).
						authenticate(context, httpclient, userName, domain, null, null,
								keyManager, customAuthArgs, bRetryAllowed);
					}
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Asks the gateway to drop the session for the given result; does nothing when the address is
	 * empty or the result is null, and prints and swallows any URL, protocol or I/O error so
	 * callers never see an exception.
	 */
	public static void clearAGSessionState(HttpClient httpClient, String agServerAddress, AgAuthResult agAuthResult){

		try {
			if (!TextUtils.isEmpty(agServerAddress) && agAuthResult != null) {

				AGEnterpriseEdition.clearSessionState(
						httpClient,
						new URL(agServerAddress),
						agAuthResult);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only for auth mode 4; every other value, including unknown ones, counts as
	 * needing user input.
	 */
	public boolean authRequiresUserInput()
	{
		return (4 != getAgAuthMode());
	}

	public void setDefault(boolean isdefault)
	{
		m_isDefault = isdefault;
	}
	/**
	 * Modes 4, 5 and 6 count as client-certificate modes; any other value returns false.
	 */
	public boolean isClientCertEnabled(){
		return (4 == getAgAuthMode() || 5 == getAgAuthMode() || 6 == getAgAuthMode());
	}
}

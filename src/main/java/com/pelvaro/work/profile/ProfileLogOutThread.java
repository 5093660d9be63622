/*
 * Tears down a signed-in session on a background thread. It clears the storefront token when one
 * is present, clears the AG session and deletes the VPN configuration file when an AG result and
 * address are given, resets the key manager's selected alias, and finally shuts down its HTTP
 * client. The client is built in the constructor, on the caller's thread, and both the storefront
 * and gateway calls use it. Exceptions are printed rather than thrown, so none leaves run().
 */
package com.pelvaro.work.profile;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.storefront.StorefrontAuthenticator;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.FileUtils;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.pelvaro.work.util.httputilities.HttpConstants;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class ProfileLogOutThread extends Thread
{
	private final static Logger			m_logger	= Logger.getLogger(ProfileLogOutThread.class);

	RequestTokenResponse	m_sfPrimaryToken;

	String					m_agServerAddress;

	String					m_storeAddress;

	AgAuthResult			m_agAuthResult;

	// key manager for SSL authentication
	X509CtxKeyManager		m_keyManager;

	HttpClient				mHttpClient;

	/**
	 * run checks the token, auth result, address and key manager for null before using each.
	 */
	public ProfileLogOutThread(String storeAddress, RequestTokenResponse sfPrimaryToken, String agServerAddress,
			AgAuthResult agAuthResult,
		X509CtxKeyManager keyManager)
	{
		m_sfPrimaryToken = sfPrimaryToken;
		m_agServerAddress = agServerAddress;
		m_storeAddress = storeAddress;
		m_agAuthResult = agAuthResult;
		m_keyManager = keyManager;
		mHttpClient = getHttpClient(m_keyManager);
	}

	@Override
	public void run()
	{
		m_logger.d("run called");
		try
		{
			if (null != m_sfPrimaryToken && !TextUtils.isEmpty(m_sfPrimaryToken.getToken()))
			{
				// Wraps the thread's own client, so its connections are closed by the shutdown at
				// the end of run.
				DSHttpClient httpClient = new DSHttpClient(AccessGatewayInformation.getAGAuthInfoFromResult(m_agAuthResult), this.mHttpClient, null);
				try
				{
					m_logger.d("calling StorefrontAuthenticator.clearToken");
					StorefrontAuthenticator.clearToken(httpClient, m_storeAddress, m_sfPrimaryToken);
					m_logger.d("calling StorefrontAuthenticator.clearToken done");
				}
				catch (DeliveryServicesException dse)
				{
					// A failed token clear is only printed, so the AG session is still cleared.
					dse.printStackTrace();
				}
			}
			else
				m_logger.d("token is empty");

			// clear AG session
			if (null != m_agAuthResult && !TextUtils.isEmpty(m_agServerAddress))
			{
				m_logger.d("calling AccessGatewayInformation.clearAGSessionState");
				AccessGatewayInformation.clearAGSessionState(mHttpClient, m_agServerAddress, m_agAuthResult);
				m_logger.d("calling AccessGatewayInformation.clearAGSessionState done");
				// delete the vpn file
				String vpnProfileFilePath = m_agAuthResult.getVPNConfigFileLocation();
				if (!TextUtils.isEmpty(vpnProfileFilePath))
				{
					FileUtils.delete(vpnProfileFilePath);
				}
			}

			// Skipped if an earlier step threw past its own handling, since the outer catch jumps
			// over it.
			if (null != m_keyManager)
				m_keyManager.setSelectedAlias(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Outside the try, so the connection manager is shut down even after a failure.
		if (null != mHttpClient)
			mHttpClient.getConnectionManager().shutdown();
		m_logger.d("run completed");
	}

	/**
	 * First tries a client that uses the key manager and the trust manager returned by
	 * cloneTrustManager. Only NoSuchAlgorithmException and KeyStoreException fall back to the
	 * default client; any other exception reaches the constructor.
	 */
	private static HttpClient getHttpClient(X509CtxKeyManager keyManager)
	{
		HttpClient result = null;
		try
		{
			result = HttpClientHelper.createHttpClientWhichAcceptsUserSelectedCerts(
				keyManager,
				AcceptUserSelectedCertsTrustManager.getInstance().cloneTrustManager(),
				HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT, HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT, null);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			result = createDefaultHttpClient(HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT, HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
			result = createDefaultHttpClient(HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT, HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT);
		}
		return result;
	}

	// fallback client that validates server certificates with the system trust store
	private static HttpClient createDefaultHttpClient(int connectionTimeout, int dataTimeout)
	{
		// The connect limit and the socket read limit are set separately, both in milliseconds.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, dataTimeout);
		return new DefaultHttpClient(params);
	}

}

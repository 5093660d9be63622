/*
 * Exchanges a primary token for a secondary one. It rejects null arguments, initialises the token
 * manager with the challenge's first location, then requests a token for the challenge's realm and
 * request URI.
 */
package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestToken;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.log.Logger;

public class AuthFromPrimaryToken {

	private final static Logger m_logger = Logger.getLogger(AuthFromPrimaryToken.class);

	static public TokenRequestResult getSecondaryToken(CitrixAuthChallenge authChallenge, RequestTokenResponse primaryToken, TokenManager tokenManager, DSHttpClient dsHttpClient) {

		TokenRequestResult result = null;

		m_logger.d("getSecondaryToken entry");
		// Each check throws before the token manager is touched, so it is initialised only when
		// all four inputs are present.
		if (authChallenge == null) {
			throw new IllegalArgumentException("authChallenge");
		}
		if (primaryToken == null) {
			throw new IllegalArgumentException("primarytoken");
		}
		if (dsHttpClient == null) {
			throw new IllegalArgumentException("dsHttpClient");
		}
		if (tokenManager == null) {
			throw new IllegalArgumentException("tokenManager");
		}

		// Get the url for local token service
		String urlToken = authChallenge.getLocation(0);
		// Initialize the token manager
		tokenManager.Initialise(dsHttpClient, urlToken);
		// Fixed lifetime sent with every secondary token request; callers cannot choose it.
		String lifetime = "0.08:00:00";
		String tokenForServiceID = authChallenge.getRealm();
		String tokenForServiceIDUrl = authChallenge.getRequestUri().toString();
		// Create the token request object
		RequestToken tokenreq = new RequestToken(lifetime, "", tokenForServiceID, tokenForServiceIDUrl);
		// Request for a secondary token given the primary token
		result = tokenManager.RequestToken(tokenreq, primaryToken.getToken());
		// Returns TokenManager.RequestToken's result unchanged, without checking it.
		return result;
	}
}

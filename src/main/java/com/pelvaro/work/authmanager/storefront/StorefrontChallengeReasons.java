package com.pelvaro.work.authmanager.storefront;

/**
 * This is a list of results that occur when the server refuses to exchange a primary token
 * for a secondary token.
 */
public class StorefrontChallengeReasons
{
	// ***************************************************************************************
    // Constants.
    // ***************************************************************************************

	public static final String TokenNoToken = "notoken";
	/**
	 * Each value is the literal reason text. Keep the mixed case of invalidAudience and
	 * passwordClaimNotFound, and the plural spelling of gatewayclaimsinconsistent.
	 */
	public static final String TokenBadPassword = "badpassword";
	public static final String TokenBadAccount = "badaccount";
	public static final String TokenNotTrusted = "nottrusted";
	public static final String TokenInvalidToken = "invalidtoken";
	public static final String TokenDecryptFailed = "decryptfailed";
	public static final String TokenExpired = "expired";
	public static final String TokenGatewayClaimInconsistent = "gatewayclaimsinconsistent";
	public static final String TokenInvalidAudience = "invalidAudience";
	public static final String TokenPasswordClaimNotFound = "passwordClaimNotFound";
}

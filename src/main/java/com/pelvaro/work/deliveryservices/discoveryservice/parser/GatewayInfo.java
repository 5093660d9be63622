/*
 * Builds one gateway entry from discovery strings, turning the edition, auth and rewrite-mode text
 * into constants and the location into a URL. Equality and hashing use name, location, edition,
 * auth and rewrite mode but not bDefault, so entries that differ only in the default flag compare
 * equal.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.parser;

import com.pelvaro.work.authmanager.accessgateway.AccessGatewaySupport;
import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class GatewayInfo implements Serializable{
	private static final long serialVersionUID = 1L;

	public String name;		// e.g. "VPNDefaultService"
	public boolean bDefault;	// e.g. true
	public URL location;	// e.g. https://gateway.example:443
	public int edition;	// e.g. Enterprise == 2, 1 = Advanced, 0 = Standard
	// e.g. Domain == 1, RSA == 2, DomainAndRSA == 3, Cert == 4, CertAndDomain == 5, CertAndRSA == 6.
	// default to two factor if not totally certain
	public int auth;
	public UrlRewriter.UrlRewriteMode rewriteMode; 
		
	// Constructor takes raw strings and converts
	// them into values to be stored
	public GatewayInfo(String gatewayName, boolean bDefault, 
			String gatewayEdition, String gatewayAuth, String gatewayRewriteMode, String gatewayLocation) throws MalformedURLException {
		// Defaults are set before parsing so that unrecognised text keeps them. For example,
		// edition "Platinum" stays enterprise and auth "OTP" stays domain-and-RSA.
		this.auth = AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID; // assume two factor authentication if auth value isn't known
		this.edition = AccessGatewaySupport.GATEWAY_TYPE_ENTERPRISE; // assume enterprise if edition isn't known
		this.name = gatewayName;
		this.bDefault = bDefault;
		
		// A malformed location throws MalformedURLException before any matching. The edition, auth
		// and mode strings must be non-null, since equals is called on them. Matching is
		// case-sensitive, so "enterprise" keeps the default.
		this.location = new URL(gatewayLocation);
		if (gatewayEdition.equals("Enterprise")) {
			this.edition = AccessGatewaySupport.GATEWAY_TYPE_ENTERPRISE;
		} else if (gatewayEdition.equals("Advanced")) {
			this.edition = AccessGatewaySupport.GATEWAY_TYPE_ADVANCED;
		} else if (gatewayEdition.equals("Standard")) {
			this.edition = AccessGatewaySupport.GATEWAY_TYPE_STANDARD;
		}

		if (gatewayAuth.equals("Domain")) {
			this.auth = AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN;
		} else if (gatewayAuth.equals("RSA")) {
			this.auth = AccessGatewaySupport.GATEWAY_AUTH_TYPE_RSA_SECURID_ONLY;
		} else if (gatewayAuth.equals("DomainAndRSA")) {
			this.auth = AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN_AND_RSA_SECURID;
		} else if (gatewayAuth.equals("SMS")) {
			// "SMS" is treated the same as "Domain".
			this.auth = AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN;
		} else if (gatewayAuth.equals("Cert")) {
			this.auth = AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_ONLY;
		} else if (gatewayAuth.equals("CertAndDomain")) {
			this.auth = AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_DOMAIN;
		} else if (gatewayAuth.equals("CertAndRSA")) {
			this.auth = AccessGatewaySupport.GATEWAY_AUTH_TYPE_CERT_RSA;
		} 
		
		// Unlike edition and auth, rewriteMode has no default; unrecognised text leaves it null,
		// which equals and hashCode both tolerate.
		if (gatewayRewriteMode.equals("ENTCVPN_RW")) {
			this.rewriteMode = UrlRewriter.UrlRewriteMode.EntCvpn;
		} else if (gatewayRewriteMode.equals("SG_RW")) {
			this.rewriteMode = UrlRewriter.UrlRewriteMode.SG;
		} else if (gatewayRewriteMode.equals("NONE")) {
			this.rewriteMode = UrlRewriter.UrlRewriteMode.NoRewrite;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		boolean retVal = false;

		// name and location must be non-null on this object. rewriteMode is compared by reference,
		// which is exact for enum constants. URL.equals and URL.hashCode may resolve host names,
		// so both methods can block on a network lookup.
		if ((o instanceof GatewayInfo) &&
				name.equals(((GatewayInfo)o).name) &&
				this.location.equals(((GatewayInfo)o).location) &&
				(this.edition == ((GatewayInfo)o).edition) &&
				(this.auth == ((GatewayInfo)o).auth) &&
				(this.rewriteMode == ((GatewayInfo)o).rewriteMode)) {
			retVal = true;
		} 
		return retVal;
	}
	
	@Override
	public int hashCode() {
		// Combines the same fields as equals with the usual 17 and 31 scheme, so equal gateways
		// get equal hashes; a null rewriteMode adds 0.
		int retVal = 17;
		retVal = 31 * retVal + name.hashCode();
		retVal = 31 * retVal + this.location.hashCode();
		retVal = 31 * retVal + this.edition;
		retVal = 31 * retVal + this.auth;
		retVal = 31 * retVal + (this.rewriteMode == null ? 0 : this.rewriteMode.hashCode());
		return retVal;
	}
}

/*
 * Each call hands back a new NTLMScheme backed by a fresh NTLMAuthEngine, so the HTTP client
 * builds its NTLM messages through jcifs.
 */
package com.tellelin.avenger.android.saml.providers;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {

	public AuthScheme newInstance(final HttpParams params) {
		return new NTLMScheme(new NTLMAuthEngine());
	}

}

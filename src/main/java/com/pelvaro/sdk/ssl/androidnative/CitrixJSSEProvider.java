package com.pelvaro.sdk.ssl.androidnative;

import java.security.Provider;

public final class CitrixJSSEProvider extends Provider {

	/**
	 * Constructs a provider instance. The provider registers SSLContext
	 * implementations, for example:
	 * 
	 * SSLContext.TLS requesting a TLS provider (w/ protocol TLSv1)
	 */
	public CitrixJSSEProvider() {
		super("CitrixJSSE", 1.0, "Citrix JSSE Provider over native SSLSDK for Android");
		put("SSLContext.SSL", CitrixSSLContext.ProtoSSL3.class.getName());
		put("SSLContext.SSLv3", CitrixSSLContext.ProtoSSL3.class.getName());
		put("SSLContext.ForceSSLv3", CitrixSSLContext.ProtoForceSSL3.class.getName());
		put("SSLContext.TLS", CitrixSSLContext.ProtoTLS10.class.getName());
		put("SSLContext.TLSv1", CitrixSSLContext.ProtoTLS10.class.getName());
		put("SSLContext.TLSv1.1", CitrixSSLContext.ProtoTLS11.class.getName());
		put("SSLContext.TLSv1.2", CitrixSSLContext.ProtoTLS12.class.getName());
		put("SSLContext.Default", CitrixSSLContext.ProtoDefault.class.getName());
	}
}

/*
 * SSLContextSpi behind the CitrixJSSE provider. Each protocol subclass passes a mask to the
 * constructor, which sets up the native SSLSDK if needed and builds one CitrixSSLSocketFactory
 * carrying that mask. engineInit then hands the key and trust managers to that same factory, and
 * engineGetSocketFactory always returns it. Only client sockets are supported: engines, server
 * factories, session contexts and parameters all throw UnsupportedOperationException.
 */
package com.pelvaro.sdk.ssl.androidnative;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CitrixSSLContext extends SSLContextSpi {

	private CitrixSSLSocketFactory sfinstance;

	/**
	 * setupSSLSDK(0) runs only when the SDK is not ready yet, so creating many contexts sets it up
	 * once; failures here surface through the declared SSLException.
	 */
	protected CitrixSSLContext(int protosMask) throws SSLException {
		if (!CitrixSSLSocketFactory.isTheSSLSDKready()) {
			CitrixSSLSocketFactory.setupSSLSDK(0);
		}
		sfinstance = new CitrixSSLSocketFactory();
		sfinstance.setProtocolVersion(protosMask);
	}

	@Override
	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		throw new UnsupportedOperationException("server role not supported!");
	}

	@Override
	protected SSLEngine engineCreateSSLEngine() {
		throw new UnsupportedOperationException("server role not supported!");
	}

	@Override
	protected SSLSessionContext engineGetClientSessionContext() {
		throw new UnsupportedOperationException("**is this used?**");
	}

	@Override
	protected SSLParameters engineGetDefaultSSLParameters() {
		throw new UnsupportedOperationException("**is this used?**");
	}

	@Override
	protected SSLSessionContext engineGetServerSessionContext() {
		throw new UnsupportedOperationException("server role not supported!");
	}

	@Override
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		throw new UnsupportedOperationException("server role not supported!");
	}

	@Override
	synchronized protected SSLSocketFactory engineGetSocketFactory() {
		return sfinstance;
	}

	@Override
	protected SSLParameters engineGetSupportedSSLParameters() {
		throw new UnsupportedOperationException("**is this used?**");
	}

	@Override
	public void engineInit(KeyManager[] kms, TrustManager[] tms, SecureRandom sr) throws KeyManagementException {

		// Unlike the constructor, init never sets the SDK up itself; it refuses with
		// KeyManagementException while the SDK is not ready.
		if (!CitrixSSLSocketFactory.isTheSSLSDKready()) {
			throw new KeyManagementException("SSLSDK not initialized!");
		}

		// store the providers in the created SSL object
		if (kms != null) {
			if (Debug.isON)
				Debug.logd("SSLContext: received " + kms.length + " key managers");
			// A null array adds nothing, and null entries inside either array are skipped.
			for (KeyManager km : kms) {
				if (km != null) {
					sfinstance.addKeyManager(km);
				}
			}
		}
		if (tms != null) {
			if (Debug.isON)
				Debug.logd("SSLContext: received " + tms.length + " trust managers");
			for (TrustManager tm : tms) {
				if (tm != null) {
					// Each non-null trust manager must be an X509TrustManager, or this cast throws
					// ClassCastException.
					sfinstance.addTrustManager((X509TrustManager) tm);
				}
			}
		}
	}

	//
	// Contexts for the different protocols. Each one passes its protocol
	// mask on to the native implementation.
	//

	public static class ProtoSSL3 extends CitrixSSLContext {
		public ProtoSSL3() throws SSLException {
			super(1);
		}
	}

	public static class ProtoForceSSL3 extends CitrixSSLContext {
		public ProtoForceSSL3() throws SSLException {
			// 129 has the same low bit as ProtoSSL3's mask 1, plus the bit with value 128.
			super(129);
		}
	}
	
	public static class ProtoTLS10 extends CitrixSSLContext {
		public ProtoTLS10() throws SSLException {
			super(2);
		}
	}

	public static class ProtoTLS11 extends CitrixSSLContext {
		public ProtoTLS11() throws SSLException {
			super(4);
		}
	}

	public static class ProtoTLS12 extends CitrixSSLContext {
		public ProtoTLS12() throws SSLException {
			super(8);
		}
	}

	public static class ProtoDefault extends CitrixSSLContext {
		public ProtoDefault() throws SSLException {
			// The default context uses mask 2, the same value as ProtoTLS10.
			super(2);
		}
	}

}

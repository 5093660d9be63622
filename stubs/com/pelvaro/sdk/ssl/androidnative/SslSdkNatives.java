/*
 * Stand-in for the native SSL SDK library "fullsslsdk" (absent here), Java half: stubs/native/fullsslsdk.c
 * forwards each native method of CitrixSSLSocketFactory, CitrixSSLSession, CitrixSSLSocket, the
 * SSL streams and CertificateHandler to the method of the same name here. The TLS work is handed
 * on to the JVM's own TLS (an SSLEngine of the first provider that isn't CitrixJSSE): the identities
 * added by the factory are the client certificates, chosen through the connection's certificate
 * selector; a server chain is taken with trust-all, else goes to the factory's trust managers, and
 * when it has none, to the platform's trusted CAs plus the connection's extra CAs. A finished
 * handshake stays finished: startHandshake again on the same socket starts no new one. The
 * protocol mask and FIPS mode are kept but not applied: the JVM's enabled protocols are used.
 */
package com.pelvaro.sdk.ssl.androidnative;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

class SslSdkNatives {

	private static final int SUCCESS = 0, FAILED = -1, CLOSE_NOTIFY = 43, UNABLE_TO_GET_ISSUER_CERT = 62;

	private static int fipsMode = CitrixSSLSocketFactory.FIPS_MODE_OFF;
	private static String keystoreRoot;
	/** Client identities by nickname: certificate and private key. */
	private static final Map<String, Object[]> identities = new LinkedHashMap<String, Object[]>();
	private static final Map<Integer, Conn> contexts = new HashMap<Integer, Conn>();
	private static int lastContext = 0;

	/** One TLS connection (a native context). */
	private static class Conn {
		CitrixSSLSession session;
		CitrixSSLSocket socket;
		CitrixSSLSocketFactory factory;
		boolean trustAll;
		SSLEngine engine;
		ByteBuffer netIn, netOut, appIn;
		boolean rejectedByApp;
	}

	// --- CitrixSSLSocketFactory ---

	static int initNative(int pkcs11FunctionTable) {
		return SUCCESS;
	}

	static int terminate() {
		return SUCCESS;
	}

	static boolean nativeSetFIPSMode(int mode) {
		fipsMode = mode;
		return true;
	}

	static int nativeGetFIPSMode() {
		return fipsMode;
	}

	static void nativeEnableDebug(boolean debugOn) {
	}

	static synchronized void nativeClearIdentities() {
		identities.clear();
	}

	static synchronized boolean nativeAddIdentity(String nickname, byte[] certificate, byte[] key) {
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate));
			PrivateKey pk = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(key));
			identities.put(nickname, new Object[] {cert, pk});
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean nativeKeystoreSetRoot(String root) {
		keystoreRoot = root;
		return true;
	}

	// --- CertificateHandler ---

	static synchronized byte[] getBinaryCertificateImage(String handle) {
		Object[] identity = identities.get(handle);
		try {
			return (identity == null) ? null : ((X509Certificate) identity[0]).getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	// --- CitrixSSLSession ---

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void setContext(CitrixSSLSession session, int context) throws Exception {
		Field f = CitrixSSLSession.class.getDeclaredField("context");
		f.setAccessible(true);
		f.setInt(session, context);
	}

	static int contextInitialise(CitrixSSLSession session) throws Exception {
		Conn c = new Conn();
		c.session = session;
		int context;
		synchronized (contexts) {
			context = ++lastContext;
			contexts.put(context, c);
		}
		setContext(session, context);
		return SUCCESS;
	}

	static int contextDestroy(CitrixSSLSession session) throws Exception {
		int context = (Integer) field(session, "context");
		Conn c;
		synchronized (contexts) {
			c = contexts.remove(context);
		}
		if (c != null && c.engine != null)
			c.engine.closeOutbound();
		setContext(session, 0);
		return SUCCESS;
	}

	private static Conn conn(int context) throws SSLException {
		synchronized (contexts) {
			Conn c = contexts.get(context);
			if (c == null)
				throw new SSLException("invalid context " + context);
			return c;
		}
	}

	// --- CitrixSSLSocket ---

	static int contextSetParams(CitrixSSLSocket socket, int context, boolean trustAllServers, CitrixSSLSocketFactory factory) throws Exception {
		Conn c = conn(context);
		c.socket = socket;
		c.trustAll = trustAllServers;
		c.factory = factory;
		return SUCCESS;
	}

	private static SSLContext platformContext(final Conn c, final ConnectionModel model) throws Exception {
		for (Provider p : Security.getProviders("SSLContext.TLS")) {
			if (p.getName().equals("CitrixJSSE"))
				continue;
			SSLContext ctx = SSLContext.getInstance("TLS", p);
			ctx.init(new X509ExtendedKeyManager[] {new Identities(c, model)}, new TrustManager[] {new Trust(c, model)}, null);
			return ctx;
		}
		throw new SSLException("no platform TLS");
	}

	static int handshake(CitrixSSLSocket socket, int context, int isRenegotiation) throws Exception {
		Conn c = conn(context);
		ConnectionModel model = (ConnectionModel) field(socket, "model");
		if (c.engine == null && isRenegotiation == 0 && takeOverFinished(c, socket))
			return SUCCESS;
		if (c.engine == null) {
			c.engine = platformContext(c, model).createSSLEngine(model.getPeerCommonName(), socket.getPort());
			c.engine.setUseClientMode(true);
			int packet = c.engine.getSession().getPacketBufferSize(), app = c.engine.getSession().getApplicationBufferSize();
			c.netIn = ByteBuffer.allocate(packet);
			c.netOut = ByteBuffer.allocate(packet);
			c.appIn = ByteBuffer.allocate(app);
		}
		c.engine.beginHandshake();
		try {
			runHandshake(c);
		} catch (SSLException e) {
			// a chain the SDK itself can't verify; one the app's trust managers rejected is
			// reported by the socket from thrownInHandshake
			if (!c.rejectedByApp && socket.thrownInHandshake == null && e.getCause() instanceof CertificateException)
				return UNABLE_TO_GET_ISSUER_CERT;
			if (socket.thrownInHandshake != null)
				return FAILED;
			throw e;
		}
		return SUCCESS;
	}

	/**
	 * A socket whose handshake has finished (startHandshake called again, as the socket factories do
	 * after connect) keeps that TLS connection: the new context takes it over, with no new handshake.
	 */
	private static boolean takeOverFinished(Conn c, CitrixSSLSocket socket) {
		synchronized (contexts) {
			for (Conn done : contexts.values()) {
				if (done != c && done.socket == socket && done.engine != null
						&& done.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
					c.engine = done.engine;
					c.netIn = done.netIn;
					c.netOut = done.netOut;
					c.appIn = done.appIn;
					c.trustAll = done.trustAll;
					done.engine = null;
					return true;
				}
			}
		}
		return false;
	}

	private static InputStream lowerIn(Conn c) throws Exception {
		return (InputStream) field(c.socket, "lowerIn");
	}

	private static OutputStream lowerOut(Conn c) throws Exception {
		return (OutputStream) field(c.socket, "lowerOut");
	}

	private static void flush(Conn c) throws Exception {
		c.netOut.flip();
		lowerOut(c).write(c.netOut.array(), c.netOut.arrayOffset() + c.netOut.position(), c.netOut.remaining());
		lowerOut(c).flush();
		c.netOut.clear();
	}

	/** Reads more records from the network; false at its end. */
	private static boolean fill(Conn c) throws Exception {
		if (!c.netIn.hasRemaining()) {
			ByteBuffer bigger = ByteBuffer.allocate(c.netIn.capacity() * 2);
			c.netIn.flip();
			bigger.put(c.netIn);
			c.netIn = bigger;
		}
		int n = lowerIn(c).read(c.netIn.array(), c.netIn.arrayOffset() + c.netIn.position(), c.netIn.remaining());
		if (n < 0)
			return false;
		c.netIn.position(c.netIn.position() + n);
		return true;
	}

	private static SSLEngineResult unwrap(Conn c) throws Exception {
		c.netIn.flip();
		try {
			SSLEngineResult r = c.engine.unwrap(c.netIn, c.appIn);
			if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
				ByteBuffer bigger = ByteBuffer.allocate(c.appIn.capacity() * 2);
				c.appIn.flip();
				bigger.put(c.appIn);
				c.appIn = bigger;
			}
			return r;
		} finally {
			c.netIn.compact();
		}
	}

	private static void runTasks(Conn c) {
		Runnable task;
		while ((task = c.engine.getDelegatedTask()) != null)
			task.run();
	}

	private static void runHandshake(Conn c) throws Exception {
		SSLEngineResult.HandshakeStatus hs = c.engine.getHandshakeStatus();
		while (hs != SSLEngineResult.HandshakeStatus.FINISHED && hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
			switch (hs) {
			case NEED_WRAP:
				hs = c.engine.wrap(ByteBuffer.allocate(0), c.netOut).getHandshakeStatus();
				flush(c);
				break;
			case NEED_TASK:
				runTasks(c);
				hs = c.engine.getHandshakeStatus();
				break;
			default: // NEED_UNWRAP
				SSLEngineResult r = unwrap(c);
				// the engine may have finished with nothing more to read (its status, not the result's)
				if (c.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
					return;
				if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && !fill(c))
					throw new SSLException("connection closed during handshake");
				if (r.getStatus() == SSLEngineResult.Status.CLOSED)
					throw new SSLException("connection closed during handshake");
				hs = r.getHandshakeStatus();
				break;
			}
		}
	}

	// --- the SSL streams ---

	static int decrypt(CitrixSSLInputStream stream, int context) throws Exception {
		Conn c = conn(context);
		OutputStream decrypted = (OutputStream) field(stream, "decrypted");
		while (c.appIn.position() == 0) {
			SSLEngineResult r = unwrap(c);
			if (r.getStatus() == SSLEngineResult.Status.CLOSED)
				return CLOSE_NOTIFY;
			if (r.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
					&& r.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED)
				runHandshake(c);
			else if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && !fill(c))
				return CLOSE_NOTIFY;
		}
		c.appIn.flip();
		decrypted.write(c.appIn.array(), c.appIn.arrayOffset(), c.appIn.remaining());
		c.appIn.clear();
		return SUCCESS;
	}

	static int encrypt(CitrixSSLOutputStream stream, int context, byte[] b, int off, int len) throws Exception {
		Conn c = conn(context);
		ByteBuffer data = ByteBuffer.wrap(b, off, len);
		do {
			SSLEngineResult r = c.engine.wrap(data, c.netOut);
			if (r.getStatus() == SSLEngineResult.Status.CLOSED)
				return CLOSE_NOTIFY;
			flush(c);
		} while (data.hasRemaining());
		return SUCCESS;
	}

	/** The client certificates: the factory's identities, one chosen by the connection's selector. */
	private static class Identities extends X509ExtendedKeyManager {
		private final Conn c;
		private final ConnectionModel model;

		Identities(Conn c, ConnectionModel model) {
			this.c = c;
			this.model = model;
		}

		private String choose() {
			String[] handles;
			synchronized (SslSdkNatives.class) {
				handles = identities.keySet().toArray(new String[0]);
			}
			if (handles.length == 0 || model.selector == null)
				return null;
			int i = model.selector.selectCertificateByHandle(handles, c.socket);
			model.clientCertificateHandle = (i >= 0 && i < handles.length) ? handles[i] : null;
			return model.clientCertificateHandle;
		}

		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return choose(); }
		public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) { return choose(); }
		public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
		public String[] getServerAliases(String keyType, Principal[] issuers) { return null; }
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return null; }

		public X509Certificate[] getCertificateChain(String alias) {
			synchronized (SslSdkNatives.class) {
				Object[] identity = identities.get(alias);
				return (identity == null) ? null : new X509Certificate[] {(X509Certificate) identity[0]};
			}
		}

		public PrivateKey getPrivateKey(String alias) {
			synchronized (SslSdkNatives.class) {
				Object[] identity = identities.get(alias);
				return (identity == null) ? null : (PrivateKey) identity[1];
			}
		}
	}

	/** The server chain check: the factory's trust managers first, then the SDK's own. */
	private static class Trust extends X509ExtendedTrustManager {
		private final Conn c;
		private final ConnectionModel model;

		Trust(Conn c, ConnectionModel model) {
			this.c = c;
			this.model = model;
		}

		private static X509TrustManager platform(KeyStore ks) throws Exception {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			return (X509TrustManager) tmf.getTrustManagers()[0];
		}

		private void check(X509Certificate[] chain, String authType) throws CertificateException {
			// the connection's own choice not to check the certificate comes first
			if (c.trustAll)
				return;
			int verdict = -1;
			if (c.factory != null) {
				try {
					Object[] der = new Object[chain.length];
					for (int i = 0; i < chain.length; i++)
						der[i] = chain[i].getEncoded();
					Method m = CitrixSSLSocketFactory.class.getDeclaredMethod("checkChainAgainstTrustManagers", Object[].class, Object.class);
					m.setAccessible(true);
					verdict = (Integer) m.invoke(c.factory, der, c.socket);
				} catch (Exception e) {
					verdict = 0;
				}
			}
			if (verdict == 1)
				return;
			if (verdict == 0) {
				c.rejectedByApp = true;
				throw new CertificateException("server chain rejected by the app's trust managers");
			}
			try {
				platform(null).checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				if (model.additionalCAs.isEmpty())
					throw e;
				try {
					KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
					ks.load(null, null);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					int i = 0;
					for (byte[] ca : model.additionalCAs)
						ks.setCertificateEntry("ca" + (i++), cf.generateCertificate(new ByteArrayInputStream(ca)));
					platform(ks).checkServerTrusted(chain, authType);
				} catch (CertificateException e2) {
					throw e2;
				} catch (Exception e2) {
					throw new CertificateException(e2);
				}
			} catch (Exception e) {
				throw new CertificateException(e);
			}
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException { check(chain, authType); }
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException { check(chain, authType); }
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException { check(chain, authType); }
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("client role only"); }
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) throws CertificateException { throw new CertificateException("client role only"); }
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException { throw new CertificateException("client role only"); }
		public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
	}
}

package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

public class CitrixSSLSession implements SSLSession {
	public final int SSL_PACKET_BUFFER_SIZE = 18 * 1024; // size given by the
	// caller

	// variables set by the Java layer
	private byte[] id;
	private long creationTime;
	private long accessTime;
	private boolean connected;
	private HashMap<String, Object> values;

	// variables used by the native layer but set by Java layer
	private int context;
	private ConnectionModel model;
	private CitrixSSLSocket oursocket;

	// set while a handshake is in progress
	private boolean iamShaking = false;

	// set while a read is in progress
	private boolean iamReading = false;

	// set while a write is in progress
	private boolean iamWriting = false;

	// flag to remember to finish the invalidation (when the pending
	// handshake or I/O completes)
	private boolean doitLater = false;

	CitrixSSLSession(ConnectionModel cmodel, CitrixSSLSocket s) throws CitrixSSLException {
		// Initialize context for native layer
		CitrixSSLException.checkStatus(contextInitialise());
		this.creationTime = (new java.util.Date()).getTime();
		this.accessTime = this.creationTime;
		this.connected = false; // till future event telling me it goes ok
		this.id = new byte[16];
		// fill with random bytes
		new Random().nextBytes(id);
		this.values = new HashMap<String, Object>();
		this.model = cmodel;
		this.oursocket = s;
	}

	synchronized int getContext() throws CitrixSSLException {
		return context;
	};
	
	void setConnected(boolean condition) {
		// session is valid only when we are connected
		connected = condition;
		// when the session is connected, we got constructed, saved the
		// creation time, but not yet the access time
		accessTime = (new java.util.Date()).getTime();
		return;
	}

	@Override
	public int getApplicationBufferSize() {
		return this.getPacketBufferSize();
	}

	@Override
	public String getCipherSuite() {
		return "ALL";
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
	}

	@Override
	public byte[] getId() {
		// returning a ref, not a copy
		return this.id;
	}

	@Override
	public long getLastAccessedTime() {
		return this.accessTime;
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return new Certificate[] {};
	}

	@Override
	public Principal getLocalPrincipal() {
		String handle = model.getClientCertificateHandle();
		return new CitrixPrincipal(handle, handle);
	}

	@Override
	public int getPacketBufferSize() {
		// size given by the caller
		return SSL_PACKET_BUFFER_SIZE;
	}

	@Override
	public X509Certificate[] getPeerCertificateChain() {
		return new X509Certificate[] {};
	}

	@Override
	public Certificate[] getPeerCertificates() {
		return oursocket.peerCertificates != null ? oursocket.peerCertificates : new Certificate[] {};
	}

	@Override
	public String getPeerHost() {
		return model.getPeerCommonName();
	}

	@Override
	public int getPeerPort() {
		return this.oursocket.getPort();
	}

	@Override
	public Principal getPeerPrincipal() {
		String cn = model.getPeerCommonName();
		return new CitrixPrincipal(cn, cn);
	}

	@Override
	public String getProtocol() {
		return "ALL";
	}

	@Override
	public SSLSessionContext getSessionContext() {
		return null;
	}

	@Override
	public Object getValue(String name) {
		return values.get(name);
	}

	@Override
	public String[] getValueNames() {
		return values.keySet().toArray(new String[0]);
	}

	synchronized void setIamShaking(boolean condition) {
		this.iamShaking = condition;
	}

	synchronized void setIamReading(boolean condition) {
		this.iamReading = condition;
	}

	synchronized void setIamWriting(boolean condition) {
		this.iamWriting = condition;
	}

	synchronized void checkPostponed() {
		if (this.doitLater)
			this.invalidate();
	}

	@Override
	public synchronized void invalidate() {
		connected = false;
		if (this.context != 0) {
			if (!this.iamShaking && !this.iamReading && !this.iamWriting) {
				if (Debug.isON)
					Debug.logd("session.invalidate: destroying context...");
				contextDestroy();
			} else {
				if (Debug.isON)
					Debug.logd("session.invalidate: postponing destruction of context");
				this.doitLater = true;
			}
		} else {
			if (Debug.isON)
				Debug.logd("session.invalidate: context is already destroyed. Do nothing");
		}
	}

	@Override
	public boolean isValid() {
		synchronized (this) {
			return (context != 0) && (connected);
		}
	}

	@Override
	public void putValue(String name, Object value) {
		values.put(name, value);
	}

	@Override
	public void removeValue(String name) {
		values.remove(name);
	}

	private native int contextInitialise();

	private native int contextDestroy();

}

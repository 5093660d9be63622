package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.cert.CertificateException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Wraps a plain socket and runs TLS through a native context held by the session. Socket options
 * and state queries go straight to the wrapped socket, and SSLSocket settings this class does not
 * support throw UnsupportedOperationException.
 */
public class CitrixSSLSocket extends SSLSocket {

	private boolean trustAllServers = false;
	private CitrixSSLSocketFactory saveFactory = null;
	CertificateException thrownInHandshake = null;
	/** The peer's chain, as the trust managers were given it in the handshake. */
	java.security.cert.Certificate[] peerCertificates = null;

	private Socket lowerSocket;
	private InputStream lowerIn;
	private OutputStream lowerOut;
	private CitrixSSLInputStream upperIn;
	private CitrixSSLOutputStream upperOut;
	private ConnectionModel model;
	private CitrixSSLSession session;

	/**
	 * Streams are taken here only if the wrapped socket is already connected; otherwise
	 * postConnect fetches them after connect.
	 */
	CitrixSSLSocket(Socket lowerRawSocket, ConnectionModel model) throws IOException {
		super();
		this.lowerSocket = lowerRawSocket;
		if (lowerRawSocket.isConnected()) {
			this.lowerIn = lowerRawSocket.getInputStream();
			this.lowerOut = lowerRawSocket.getOutputStream();
		}
		
		this.upperIn = null;
		this.upperOut = null;
		
		this.model = model;
		this.session = null;	
	}
	
	public void bind(SocketAddress localAddr) throws IOException {
		lowerSocket.bind(localAddr);
	}

	/**
	 * Order matters: streams and the common name must be set before the handshake uses them.
	 */
	private void postConnect(InetSocketAddress remoteAddr) throws IOException {
		lowerIn = lowerSocket.getInputStream();
		lowerOut = lowerSocket.getOutputStream();
		this.model.setCommonName(remoteAddr.getHostName());
		
		// Do the handshake
		startHandshake();
		
		if(Debug.isON)
			Debug.logd("after CitrixSSLSocket.postConnect (lower is " + (lowerSocket.isConnected() ? "Connected" : "NOT connected)"));
		
	}

	public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
		if(Debug.isON)
			Debug.logd("CitrixSSLSocket.connect 1 (lower " + (lowerSocket.isConnected() ? "already" : "NOT") + " connected)"); 
	
			
		lowerSocket.connect(remoteAddr, timeout);
		
		// A SocketAddress that is not an InetSocketAddress fails this cast after the wrapped
		// socket has already connected.
		postConnect((InetSocketAddress) remoteAddr);
	}

	public void connect(SocketAddress remoteAddr) throws IOException {
		if(Debug.isON)
			Debug.logd("CitrixSSLSocket.connect 2 (lower " + (lowerSocket.isConnected() ? "already" : "NOT") + " connected)"); 
	
			
		lowerSocket.connect(remoteAddr);
		
		
		postConnect((InetSocketAddress) remoteAddr);
	}
	
	public boolean isBound() {
		return lowerSocket.isBound();
	}

	/**
	 * True once the TCP connection exists, even if the handshake later failed.
	 */
	public boolean isConnected() {
		return lowerSocket.isConnected();
	}

	public boolean isClosed() {
		return lowerSocket.isClosed();
	}

	/**
	 * Close the SSL socket
	 */
	public void close() throws IOException {
		// Free the CitrixSSL context and Session ID cache, if not already freed
		if(Debug.isON)
			Debug.logd("CitrixSSLSocket: closing socket and invalidating session");

			
		// Only a valid session is invalidated, so closing twice does not invalidate again. The
		// wrapped socket is closed either way.
		if(session != null && session.isValid()) {		
			session.invalidate();			
		}
		
		// Close the wrapped socket
		lowerSocket.close();
	}

	public void addHandshakeCompletedListener(HandshakeCompletedListener listner) {
		throw new UnsupportedOperationException();
	}

	public String[] getEnabledCipherSuites() {
		throw new UnsupportedOperationException();
	}

	public String[] getEnabledProtocols() {
		throw new UnsupportedOperationException();
	}

	public boolean getEnableSessionCreation() {
		throw new UnsupportedOperationException();
	}

	public boolean getNeedClientAuth() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Null until the first handshake has started.
	 */
	public SSLSession getSession() {
		return session;
	}

	public String[] getSupportedCipherSuites() {
		throw new UnsupportedOperationException();
	}

	public String[] getSupportedProtocols() {
		throw new UnsupportedOperationException();
	}

	public boolean getUseClientMode() {
		// Only client mode exists, so this always returns true.
		return true; // must always be true!!
	}

	public boolean getWantClientAuth() {
		throw new UnsupportedOperationException();
	}

	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
		throw new UnsupportedOperationException();
	}

	public void setEnabledCipherSuites(String[] suites) {
		throw new UnsupportedOperationException();
	}

	public void setEnabledProtocols(String[] protocols) {
		throw new UnsupportedOperationException();
	}

	public void setEnableSessionCreation(boolean flag) {
		throw new UnsupportedOperationException();
	}

	public void setNeedClientAuth(boolean need) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The argument is ignored because the socket stays in client mode.
	 */
	public void setUseClientMode(boolean mode) {
		// must always be true!!
	}

	public void setWantClientAuth(boolean want) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only read by startHandshake, so this must be called before connecting to take effect.
	 * Renegotiation does not pass them again.
	 */
	public void setParams(boolean trustAllServers, CitrixSSLSocketFactory saveFactory) {
		// stored here, passed to the native context at handshake time
		this.trustAllServers = trustAllServers;
		this.saveFactory = saveFactory;
	}
	

	/**
	 * Native context handles are ints, and zero marks an invalid context.
	 */
	private native int contextSetParams(int context, boolean trustAllServers, CitrixSSLSocketFactory factory);

	private native int handshake(int context, int isRenegotiation) throws IOException;


	/**
	 * Zero means success. Any other status invalidates the session first, then 61 and 62 become
	 * SSLPeerUnverifiedException and all other statuses become CitrixSSLException carrying the
	 * status code.
	 */
	private void checkResult(int status) throws IOException {
		if (status != 0) {

			// Handshake failed, invalidate session etc.
			session.invalidate();

			switch(status) {
			case 61: // fall thru to next case
			case 62:
				throw new SSLPeerUnverifiedException("No additional info");

			default:
				throw new CitrixSSLException("Status check failed (status " + status + ")", null, status);
			}

		}
	}
	
	/**
	 * Reuses the current session and its context with isRenegotiation set to 1. No new session or
	 * streams are created. A zero context is treated as a closed socket.
	 */
	void doRenegotiation() throws IOException {
		int status;

		session.setIamShaking(true);
		
		// Do some checks
		int context = session.getContext();
		if(context == 0) {
			session.setIamShaking(false);
			Debug.loge("citrixsslsocket: attempt to renegotiate on closed socket!");
			throw new SocketException("attempt to renegotiate on closed socket");
		}
		
		try {
			// Cleared before each handshake so an exception left over from an earlier handshake is
			// not rethrown.
			thrownInHandshake = null;
			status = handshake(context, 1);
			
			// If CitrixSSL callback is used and throws an exception handshake() will still be successful, so re-throw the exception now.
			if(thrownInHandshake != null)
				throw thrownInHandshake;
					
		} catch(Exception e) {
			// Clean up and pass any runtime exceptions for now
			session.invalidate();
		
			Debug.loge("Exception thrown during renego. Rethrowing inside IOException (if necessary): " + e);
			
			// Non-IO exceptions, including a CertificateException from the handshake, are wrapped
			// so callers only see IOException.
			if(e instanceof IOException)
				throw (IOException) e;
			else
				throw new IOException(e);
			
		} finally {
			// Runs on every path after the handshake starts, so the shaking flag is cleared before
			// checkPostponed. The early throws above the try clear it themselves.
			session.setIamShaking(false);
			session.checkPostponed();
		}
		
		// If no exception thrown from callback then check status code
		checkResult(status);
	}

	
	public void startHandshake() throws IOException {
		int status;

		// Each call builds a fresh session from the model, so the common name must already be on
		// the model; postConnect sets it before calling here.
		CitrixSSLSession previous = session;
		session = new CitrixSSLSession(model, this);
		session.setIamShaking(true);

		// Do some checks
		int context = session.getContext();
		if(context == 0) {
			session.setIamShaking(false);
			Debug.loge("citrixsslsocket: attempt to handshake on invalid context!");
			throw new SSLHandshakeException("attempt to handshake on invalid context");
		}

		// The policy and trust parameters go onto the native context before the handshake reads
		// them.
		model.setPolicyForContext(context);
		
		// Pass the trust setting and factory to the native context
		contextSetParams(context, trustAllServers, saveFactory);
		
		// Do the handshake;
		try {
			thrownInHandshake = null;
			status = handshake(context, 0);
			
			// If CitrixSSL callback is used and throws an exception handshake() will still be successful, so re-throw the exception now.
			if(thrownInHandshake != null)
				throw thrownInHandshake;
					
		} catch(Exception e) {
			// Clean up and pass any runtime exceptions for now
			session.invalidate();
		
			Debug.loge("Exception thrown during handshake. Rethrowing inside IOException (if necessary): " + e);
			
			if(e instanceof IOException)
				throw (IOException) e;
			else
				throw new IOException(e);
		
		} finally {
			session.setIamShaking(false);
			session.checkPostponed();
		}
		// If no exception thrown from callback then check status code
		checkResult(status);
		if(previous != null && previous.isValid()) {
			previous.invalidate();
		}
		
		// Marked connected and given upper streams only after the status check passes. Until then
		// getInputStream and getOutputStream throw.
		session.setConnected(true);
		
		// Handshake finished successfully - create upper wrapper stream for SSL comms
		upperIn = new CitrixSSLInputStream(this, session, lowerIn);
		upperOut = new CitrixSSLOutputStream(session, lowerOut);
	}

	public InputStream getInputStream() throws IOException {
		if(upperIn == null)
			throw new IOException("CitrixSSLSocket not connected");
		return upperIn;
	}

	public OutputStream getOutputStream() throws IOException {
		if(upperOut == null)
			throw new IOException("CitrixSSLSocket not connected");
		return upperOut;
	}

	/**
	 * Returns the state of the Keepalive option of the wrapped socket
	 */
	public boolean getKeepAlive() throws SocketException {

		return lowerSocket.getKeepAlive();
	}

	public InetAddress getLocalAddress() {

		return lowerSocket.getLocalAddress();
	}

	public int getLocalPort() {

		return lowerSocket.getLocalPort();
	}

	public int getPort() {

		return lowerSocket.getPort();
	}

	public int getSoLinger() throws SocketException {

		return lowerSocket.getSoLinger();
	}


	/**
	 * Returns the size of the receive buffer
	 */
	public synchronized int getReceiveBufferSize() throws SocketException {

		return lowerSocket.getReceiveBufferSize();
	}

	/**
	 * Returns the size of the send buffer
	 */
	public synchronized int getSendBufferSize() throws SocketException {

		return lowerSocket.getSendBufferSize();
	}

	public synchronized int getSoTimeout() throws SocketException {

		return lowerSocket.getSoTimeout();
	}

	public boolean getTcpNoDelay() throws SocketException {

		return lowerSocket.getTcpNoDelay();
	}

	/**
	 * Calls the setKeepAlive method of the wrapped socket
	 */
	public void setKeepAlive(boolean keepAlive) throws SocketException {

		lowerSocket.setKeepAlive(keepAlive);
	}

	/**
	 * Calls the setSendBufferSize method of the wrapped socket
	 */
	public synchronized void setSendBufferSize(int size) throws SocketException {

		lowerSocket.setSendBufferSize(size);
	}

	/**
	 * Calls the setReceiveBufferSize method of the wrapped socket
	 */
	public synchronized void setReceiveBufferSize(int size) throws SocketException {

		lowerSocket.setReceiveBufferSize(size);
	}


	/**
	 * Calls the setSoLinger method of the wrapped socket
	 */
	public void setSoLinger(boolean on, int timeout) throws SocketException {

		lowerSocket.setSoLinger(on, timeout);
	}

	public synchronized void setSoTimeout(int timeout) throws SocketException {

		lowerSocket.setSoTimeout(timeout);
	}

	public void setTcpNoDelay(boolean on) throws SocketException {

		lowerSocket.setTcpNoDelay(on);
	}

	public SocketAddress getLocalSocketAddress() {

		return lowerSocket.getLocalSocketAddress();
	}

	public SocketAddress getRemoteSocketAddress() {

		return lowerSocket.getRemoteSocketAddress();
	}

	public boolean isInputShutdown() {

		return lowerSocket.isInputShutdown();
	}

	public boolean isOutputShutdown() {

		return lowerSocket.isOutputShutdown();
	}

	public void setReuseAddress(boolean on) throws SocketException {

		lowerSocket.setReuseAddress(on);
	}

	public boolean getReuseAddress() throws SocketException {

		return lowerSocket.getReuseAddress();
	}

	public void setOOBInline(boolean on) throws SocketException {

		lowerSocket.setOOBInline(on);
	}

	public boolean getOOBInline() throws SocketException {

		return lowerSocket.getOOBInline();
	}

	public void setTrafficClass(int tc) throws SocketException {

		lowerSocket.setTrafficClass(tc);
	}

	public int getTrafficClass() throws SocketException {

		return lowerSocket.getTrafficClass();
	}

	public void sendUrgentData(int value) throws IOException {
		throw new UnsupportedOperationException();
	}

	public SocketChannel getChannel() {
		return lowerSocket.getChannel();
	}

	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
		lowerSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}
	
	public InetAddress getInetAddress(){
		return lowerSocket.getInetAddress();
	}
}

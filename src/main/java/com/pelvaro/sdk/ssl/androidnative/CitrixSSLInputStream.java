/*
 * Blocking InputStream that gets TLS application data by calling native decrypt on the session's
 * context, with plaintext collected in a ByteArrayOutputStream that acts as a carry-over buffer.
 * read refills that buffer only when it is empty, hands out up to len bytes and writes any surplus
 * back for the next call. Around each native call it sets the session's reading flag and then runs
 * checkPostponed, so an invalidate issued mid-read destroys the context only after the read ends.
 */
package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class CitrixSSLInputStream extends InputStream {
	private byte[] myOneByte = new byte[1];

	private OutputStream decrypted;

	private InputStream lowerIn;

	CitrixSSLSocket ctxSocket;

	private CitrixSSLSession session;

	private int dataContext;

	/**
	 * The cast holds because the constructor always assigns a ByteArrayOutputStream.
	 */
	private int decryptedSize() {
		return ((ByteArrayOutputStream) decrypted).size();
	}

	/**
	 * Takes every buffered byte and empties the buffer, so the caller must write back whatever it
	 * does not consume.
	 */
	private byte[] pullDecryptedBytes() {
		byte[] b = ((ByteArrayOutputStream) decrypted).toByteArray();
		((ByteArrayOutputStream) decrypted).reset();
		return b;
	}

	CitrixSSLInputStream(CitrixSSLSocket socket, CitrixSSLSession session, InputStream lowerIn) {
		this.ctxSocket = socket;
		this.session = session;
		this.lowerIn = lowerIn;
		this.decrypted = new ByteArrayOutputStream();
		this.dataContext = 0;
	}

	@Override
	public int available() throws IOException {
		// Counts only plaintext already decrypted and never touches the network, so 0 does not
		// signal end of stream.
		return decryptedSize();
	}

	@Override
	public void close() throws IOException {
		// do nothing
	}

	@Override
	public void mark(int readlimit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		// Nothing read gives -1; masking with 0xFF turns a byte such as 0xFE into 254 instead of
		// -2.
		return ((read(myOneByte, 0, 1) == 0) ? -1 : (myOneByte[0] & 0xFF));
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	// implements blocking I/O
	@Override
	public int read(byte[] b, int off, int len) throws IOException {

		synchronized (this) {

			int sizeRequested = len;
			int sizeRead = 0;
			// A non-positive len returns 0 without touching the buffer or the network.
			if (sizeRequested <= 0) {
				return 0;
			}

			int context = 0;

			if (decryptedSize() == 0) { // buffer empty (first read or latest
				// flushed)

				// nothing decrypted, let's get (and decrypt) some data!
				boolean decrypted = false;
				// Loops until decrypt reports success: MESSAGE_INCOMPLETE retries, a renegotiation
				// status runs the socket's renegotiation and retries, while close_notify and every
				// other status throw CitrixSSLException carrying that status.
				while (!decrypted) {
					session.setIamReading(true);
					context = session.getContext();
					// The context is fetched on each pass; zero is treated as a closed socket, and
					// the reading flag is cleared before throwing so it is not left set.
					if (context == 0) {
						// door already closed
						session.setIamReading(false);
						Debug.loge("ctxinputstream: attempt to read from socket after closing it!");
						throw new SocketException("attempt to read from socket after closed");
					}
					int status = -666;
					try {
						status = decrypt(context); // writes decrypted data on a
						// byte array output stream

					} catch (IOException ioe) {
						if (Debug.isON) {
							Debug.logd("IOException thrown by lower socket. Re-throwing: " + ioe);
						}
						throw ioe;

					} catch (Throwable t) {
						// any other exception thrown by the lower layers
						Debug.loge("Unexpected exception thrown by lower socket. Print stack and re-throw as SSL exception: "
								+ t);
						t.printStackTrace();
						// Non-IO throwables are wrapped with status -1 to mark a Java-side
						// failure.
						throw new CitrixSSLException("Unexpected condition", t, -1);

					} finally {
						// Runs on every path, including the throws above, so a postponed
						// invalidation is never skipped.
						session.setIamReading(false);
						session.checkPostponed();
					}
					switch (status) {
					case CitrixSSLException.SSL_STATUS_SUCCESS:
						decrypted = true;
						break;
					case CitrixSSLException.MESSAGE_INCOMPLETE: // message incomplete: just retry
						break;
					case CitrixSSLException.SSL_STATUS_RENEGOTIATE: {
						// renegotiation not requested by client
						ctxSocket.doRenegotiation();
						break;
					}
					case CitrixSSLException.ALERT_CLOSE_NOTIFY_RECEIVED: {
						if (Debug.isON) {
							Debug.logd("Alert CLOSE_NOTIFY received");
						}
						throw new CitrixSSLException("Alert CLOSE_NOTIFY received", null, status);
					}
					default: {
						if (Debug.isON) {
							Debug.logd("decrypt returned " + status);
						}
						throw new CitrixSSLException("Decrypt error " + status, null, status);
					}
					}
				}
			}

			// Example: with 100 decrypted bytes and len 30, 30 bytes are copied to b at off and
			// the other 70 go back into the buffer; with 20 bytes, all 20 are copied and the
			// buffer stays empty.
			if (decryptedSize() > 0) {
				byte[] decryptedBytes = pullDecryptedBytes();
				if (decryptedBytes.length > sizeRequested) {
					// keep the bytes that do not fit for the next read
					sizeRead = sizeRequested;
					decrypted.write(decryptedBytes, sizeRequested, decryptedBytes.length - sizeRequested);
				} else {
					sizeRead = decryptedBytes.length;
				}
				System.arraycopy(decryptedBytes, 0, b, off, sizeRead);
			}

			return sizeRead;
		}
	}

	@Override
	public void reset() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long skip(long n) throws IOException {
		long remaining = n;
		// Each read may block on the network when nothing is buffered; the loop stops early on a
		// result of 0 or less and returns the count actually skipped.
		while (remaining > 0) {
			// bound the scratch buffer by what is already decrypted (at least one byte)
			int size = (int) Math.min(remaining, Math.max(1, decryptedSize()));
			byte[] buf = new byte[size];
			int r = read(buf, 0, size);
			if (r <= 0) {
				break;
			}
			remaining -= r;
		}
		return n - remaining;
	}

	/**
	 * Returns an SSLSDK status, matched against the CitrixSSLException constants by read.
	 */
	private native int decrypt(int context) throws IOException;
}

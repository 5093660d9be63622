/*
 * Blocking OutputStream that encrypts each write through a native call on the session's context,
 * with no Java-side buffering, so flush and close have nothing to do. Like the input stream, it
 * sets the session's writing flag around the native call so that an invalidate arriving meanwhile
 * is postponed until the write ends.
 */
package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

public class CitrixSSLOutputStream extends OutputStream {

	private byte[] oneByte = new byte[1];
	private CitrixSSLSession session;
	private OutputStream lowerOut;
	private int dataContext;

	CitrixSSLOutputStream(CitrixSSLSession session, OutputStream lowerOut) {
		this.session = session;
		this.lowerOut = lowerOut;
		this.dataContext = 0;
	}

	@Override
	public void close() throws IOException {
		// do nothing
	}

	@Override
	public void flush() throws IOException {
		// do nothing
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	// implements blocking I/O
	@Override
	public void write(byte[] b, int off, int len) throws IOException {

		synchronized (this) {
			session.setIamWriting(true);
			int context = session.getContext();
			// A zero context means the session was already torn down; the writing flag is cleared
			// before throwing.
			if (context == 0) {
				// door already closed
				session.setIamWriting(false);
				Debug.loge("ctxoutputstream: attempt to write to socket after closing it!");
				throw new SocketException("attempt to write to socket after closed");
			}
			int encRes = -666;
			try {
				encRes = encrypt(context, b, off, len);

			} catch (IOException ioe) {
				// propagate IOException coming from the lower layers.
				if (Debug.isON) {
					Debug.logd("IOException thrown by lower socket. Re-throwing: " + ioe);
				}
				throw ioe;

			} catch (Throwable t) {
				// any other exception thrown by the lower layers
				Debug.loge("Unexpected exception thrown by lower socket. Print stack and re-throw as SSL exception: "
						+ t);
				t.printStackTrace();
				// Wrapped with status -1 to mark a failure not reported by the SSLSDK.
				throw new CitrixSSLException("Unexpected condition", t, -1);

			} finally {
				// Runs on every path, so a postponed invalidation still happens when encrypt
				// throws.
				session.setIamWriting(false);
				session.checkPostponed();
			}
			// Any non-zero status from encrypt becomes a CitrixSSLException carrying that status.
			CitrixSSLException.checkStatus(encRes);
		}
	}

	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are written, as the OutputStream contract requires.
		oneByte[0] = (byte) b;
		write(oneByte, 0, 1);
	}

	private native int encrypt(int context, byte[] b, int off, int len) throws IOException;
}

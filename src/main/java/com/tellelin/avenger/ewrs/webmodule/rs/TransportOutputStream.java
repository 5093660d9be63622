/*
 * Adapts an ITransport to java.io.OutputStream so stream-based writers can send through it. Each
 * write is forwarded to the transport, and close does not close the transport.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import com.tellelin.avenger.ewrs.webserver.ITransport;

import java.io.IOException;
import java.io.OutputStream;

public class TransportOutputStream extends OutputStream {
	ITransport t;
	public TransportOutputStream(ITransport t){
		this.t = t;
	}
	@Override
	public void write(int oneByte) throws IOException {
		t.writeByte((byte)oneByte);
	}
	@Override
	public void close() throws IOException {
		super.close();
	}
	@Override
	public void flush() throws IOException {
		// Flush is sent as an empty write with the last flag set to true; the ranged write passes
		// false.
		t.write(new byte[]{}, 0, 0, true);
	}
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		t.write(buffer, offset, count, false);
	}
	@Override
	public void write(byte[] buffer) throws IOException {
		t.write(buffer);
	}
	


}

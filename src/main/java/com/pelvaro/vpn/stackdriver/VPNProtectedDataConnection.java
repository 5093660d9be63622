/*
 * Connects straight to a backend over a TCP socket from ProtectedSocketFactory, not through the
 * gateway. Reads and writes go directly to the socket streams. connect() creates the socket, so it
 * must run before cancel, receiveData or sendData.
 */
package com.pelvaro.vpn.stackdriver;

import android.util.Log;

import com.pelvaro.vpn.http.ProtectedSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class represents a connection used to transport TCP data over a
 * socket protected from the VPN.
 * @see DataConnection
 */

public class VPNProtectedDataConnection extends DataConnection {

	private final String destPort;
	private Socket socket;
	private final InetAddress addr;

	public VPNProtectedDataConnection(int destIP, String destPort)
			throws UnknownHostException {
		// Splits destIP into octets, most significant first; 0x0A000102 gives 10.0.1.2. A negative
		// ip1 from the arithmetic shift does no harm, because the byte cast keeps only the low
		// eight bits.
		int ip1 = (destIP & 0xff000000) >> 24;
		int ip2 = (destIP & 0x00ff0000) >> 16;
		int ip3 = (destIP & 0x0000ff00) >> 8;
		int ip4 = (destIP & 0x000000ff);
		byte[] b = { (byte) ip1, (byte) ip2, (byte) ip3, (byte) ip4 };
		this.addr = InetAddress.getByAddress(b);
		// The port is parsed as a decimal number, both in the log and in connect().
		this.destPort = destPort;
		Log.d("protected connection",
				addr.getHostAddress() + ":" + Integer.parseInt(destPort));

	}

	@Override
	public void cancel() throws IOException {
		this.socket.close();
	}

	@Override
	public void connect() throws IOException, UnknownHostException {
		this.socket = ProtectedSocketFactory.getInstance().createSocket(
				addr, Integer.parseInt(destPort));
	}

	@Override
	public String getCSIP() {
		// This connection has neither a CSIP nor a tunnel type; both getters return null.
		return null;
	}

	@Override
	public String getTunnelType() {
		return null;
	}

	@Override
	public int receiveData(byte[] data, int offset, int length)
			throws IOException {
		// Returns -1 at end of stream, which TunnelTransportDriver treats as the end of the flow.
		return this.socket.getInputStream().read(data, offset, length);
	}

	@Override
	public void sendData(byte[] buffer, int offset, int length)
			throws IOException {
		this.socket.getOutputStream().write(buffer, offset, length);
	}
}

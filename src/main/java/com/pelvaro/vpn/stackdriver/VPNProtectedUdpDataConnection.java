/*
 * Sends a UDP flow to its backend over a DatagramSocket that the VPN service protects. The
 * constructor addresses one send packet, which is reused for every send. connect() creates and
 * protects the socket, so it must come before any send or receive. A receive waits in 60-second
 * slices and ends the connection once the local source port can be bound again.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.service.CitrixVpnService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

public class VPNProtectedUdpDataConnection extends DataConnection {
	/**
	 * Receive timeout in milliseconds. After each expiry the source port is probed.
	 */
	static final int timeout = 60000;
	private DatagramSocket socket = null;
	private DatagramPacket sendPacket = null;
	/**
	 * Hex text, parsed with radix 16 both for logging and for the probe bind.
	 */
	private String srcPort;
	private final int BUFF_SIZE = 8192;
	private byte[] sendbuf = new byte[BUFF_SIZE];
	private InetAddress destaddr = null;
	private final Logger Log = Logger
			.getLogger(VPNProtectedUdpDataConnection.class.getName());

	public VPNProtectedUdpDataConnection(String sport, int destIP,
			String destPort) throws UnknownHostException {
		// Same octet split as the TCP variant, most significant byte first.
		int ip1 = (destIP & 0xff000000) >> 24;
		int ip2 = (destIP & 0x00ff0000) >> 16;
		int ip3 = (destIP & 0x0000ff00) >> 8;
		int ip4 = (destIP & 0x000000ff);
		byte[] b = { (byte) ip1, (byte) ip2, (byte) ip3, (byte) ip4 };
		srcPort = sport;
		destaddr = InetAddress.getByAddress(b);

		// The address and port set here stay on the packet; sendData only changes which bytes it
		// points at.
		sendPacket = new DatagramPacket(sendbuf, BUFF_SIZE);
		sendPacket.setAddress(destaddr);
		// The port is hex text, so "35" gives port 53.
		sendPacket.setPort(Integer.parseInt(destPort, 16));

		Log.info("send srcport " + Integer.parseInt(sport, 16) + " destip "
				+ destaddr.getHostAddress() + " destport "
				+ Integer.parseInt(destPort, 16));
	}

	static public boolean protect(DatagramSocket socket) {
		CitrixVpnService service = CitrixVpnService.getInstance();

		// Returns false without calling protect when the service singleton is null.
		return (service != null) && service.protect(socket);
	}

	@Override
	public void cancel() throws IOException {
		this.socket.close();
	}

	@Override
	public void connect() throws SocketException {
		this.socket = new DatagramSocket();

		// connect fails when the service refuses to protect the socket.
		if (protect(this.socket) != true) {
			throw new SocketException();
		}
	}

	@Override
	public String getCSIP() {
		return null;
	}

	@Override
	public String getTunnelType() {
		return null;
	}

	@Override
	public int receiveData(byte[] data, int offset, int length)
			throws IOException {
		// Wraps the caller's array and receives up to length bytes.
		DatagramPacket recvPacket = new DatagramPacket(data, length);
		while (true) {
			try {
				this.socket.setSoTimeout(timeout);
				this.socket.receive(recvPacket);
				Log.info("receive srcport " + recvPacket.getPort()
						+ " srcip " + recvPacket.getAddress().getHostAddress());
				// Returns the datagram length and never a negative value, so the flow ends only
				// through the IOException below.
				return recvPacket.getLength();
			} catch (SocketTimeoutException e) {
				// If the source port can be bound again, its local user is
				// gone and the connection is ended; otherwise keep waiting.
				DatagramSocket probeSocket;
				try {
					probeSocket = new DatagramSocket(
							Integer.parseInt(srcPort, 16),
							CitrixVpnService.iip);
				} catch (SocketException e1) {
					// A failed bind means the port is still in use, so the loop waits another
					// timeout.
					continue;
				}
				// The probe is closed to free the port before the plain IOException ends the
				// receive.
				probeSocket.close();
				throw new IOException();
			}
		}
	}

	@Override
	public void sendData(byte[] data, int offset, int length)
			throws IOException {
		// Updates the shared packet's data window; the destination set in the constructor is
		// unchanged.
		sendPacket.setData(data, offset, length);
		this.socket.send(sendPacket);
	}
}

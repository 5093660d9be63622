/*
 * Accepts local connections on the tunnel IP and pairs each one with the ConnectionStack that
 * TcpHandler stored in PortMap under the socket's remote port. A matched socket gets one
 * AppLayerTcpDriver attached both up and down before its stack starts; an unmatched socket is
 * closed. shutDown closes the static server socket, which makes accept throw and ends run.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

public class TcpListener implements Runnable {
	private static short listenerPort = 3128;
	private static final Logger LOGGER = Logger.getLogger(TcpListener.class
			.getName());

	private static String tunnelIp;

	private static ServerSocket listenerSocket;

	public TcpListener(String tunnelIp) {
		TcpListener.tunnelIp = tunnelIp;
	}

	@Override
	public synchronized void run() {
		Socket mySocket = null;
		short appSourcePort;
		ConnectionStack conn;
		AppLayerTcpDriver appDriver;
		try {
			listenerSocket = new ServerSocket(listenerPort, 100, InetAddress
					.getByName(tunnelIp));
			while (true) {
				mySocket = listenerSocket.accept();
				// The cast matches PortMap's short keys; for example, port 40000 becomes -25536,
				// the same key TcpHandler stored.
				appSourcePort = (short) mySocket.getPort();
				conn = PortMap.instance().getDescriptor(appSourcePort);
				if (null != conn) {
					appDriver = new AppLayerTcpDriver(mySocket);
					conn.attachToUpDriver(appDriver);
					conn.attachToDownDriver(appDriver);
					conn.start();
				} else {
					try {
						mySocket.close();
					} catch (IOException e) {
						LOGGER.warning(e.getLocalizedMessage());
					}
				}
			}
		} catch (IOException e) {
			LOGGER.warning(e.getLocalizedMessage());
		}
	}

	public void shutDown() {
		try {
			listenerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

/*
 * Socket factory whose two-argument createSocket reads the gateway host that ConnectionParameters
 * holds, so ConnectionParameters must already be initialized before that method is called; the
 * other overloads use only their arguments.
 */
package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;

public class AGRewriteSocketFactory extends SocketFactory {
	
	/**
	 * SocketFactory creating plain sockets, except createSocket(String, int),
	 * which opens an SSL socket to the gateway host.
	 */
	public AGRewriteSocketFactory() {
		super();
	}

	/**
	 * Returns an unconnected plain socket.
	 */
	@Override
	public Socket createSocket() {
		return new Socket();
	}
	@Override
	public Socket createSocket(String host, int port) throws IOException,UnknownHostException {
		HttpHost gatewayHost = ConnectionParameters.getInstance().getHost();
		// The host and port arguments are ignored. The stored host and its port are used as they
		// are, through the default SSL factory rather than the client-certificate factory that
		// AGRewriteMode uses.
		return SSLSocketFactory.getDefault().createSocket(gatewayHost.getHostName(),gatewayHost.getPort());
	}
	@Override
	public Socket createSocket(String host, int port, InetAddress localaddr,int localport) throws IOException, UnknownHostException {	
		// Unlike the two-argument variant, this overload connects to the given host as plain TCP.
		return new Socket(host, port, localaddr, localport);
	}
	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {

		return new Socket(address, port);
	}
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localaddr, int localport) throws IOException {

		return new Socket(address, port, localaddr, localport);
	}
}

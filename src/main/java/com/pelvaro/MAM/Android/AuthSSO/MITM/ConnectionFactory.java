/*
 * Opens sockets for a requested mode and wraps them in Connection objects, downgrading "AG" to
 * "direct" for hosts the split-tunnel rules won't tunnel. The connection is stored in the
 * HttpContext as "wrappedSocket", where response interceptors read it back.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.http.protocol.HttpContext;

public class ConnectionFactory
{
	private Map<String, SocketFactory> mSocketFactories;
	private Map<String, RequestFactory> mRequestFactories;
	private SplitTunnelRules mRules;

	public ConnectionFactory(SplitTunnelRules rules, Map<String, SocketFactory> factories, Map<String, RequestFactory> reqFactories)
	{
		mSocketFactories = factories;
		mRequestFactories = reqFactories;
		mRules = rules;
	}

	public Connection createConnection(String modeRequested, String targetHost, int targetPortAsInt, HttpContext context) throws UnknownHostException, IOException
	{
		String mode = modeRequested;

		// If we are requesting a connection to AG, but targetHost should not be routed to the AG, then create the connection with the direct socket factory
		if (modeRequested.equals("AG") && !mRules.canTunnel(targetHost)){
			mode = "direct";
		}

		// Both maps need an entry for every mode that can be chosen here, including "direct"
		// whenever "AG" is requested.
		SocketFactory socketFactory = mSocketFactories.get(mode);
		Socket socket;
		Connection connection;

		// Set only after a downgrade; otherwise the attribute keeps any earlier value.
		if (!mode.equals(modeRequested))
			context.setAttribute("modeSwitching", false);

		socket = socketFactory.createSocket(targetHost, targetPortAsInt);
		connection = new Connection(socket, mRequestFactories.get(mode), mode);
		context.setAttribute("wrappedSocket", connection);
		return connection;
	}
}

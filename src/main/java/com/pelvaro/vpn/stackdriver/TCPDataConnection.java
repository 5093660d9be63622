/*
 * Opens a gateway connection for a single tunneled TCP flow. Besides the session headers, it tells
 * the gateway the backend IPv4 address and the destination and source ports. It also sends the
 * backend host name when the reverse DNS cache gives a non-empty one.
 */
package com.pelvaro.vpn.stackdriver;

import android.util.Log;

import com.pelvaro.vpn.dns.ReverseDnsCache;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.RouteHelper;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a connection used to transport TCP data.
 * @see DataConnection
 */

public class TCPDataConnection extends GatewayConnection {

	private final String host;
	private final String cookie;
	private final String userAgent;
	/**
	 * IPv4 address packed into an int; RouteHelper.longToIP turns it into dotted text for the
	 * headers and logs.
	 */
	private final int destIP;
	/**
	 * Both ports stay strings and are sent as header values unchanged.
	 */
	private final String srcPort;
	private final String destPort;

	public TCPDataConnection(final ConnectionFactory factory,
			final ConnectionParameters connParam, int destIP, String srcPort,
			String destPort) {
		// Opened with the same factory call as the other gateway connections; only the headers
		// carry the flow's details.
		super(factory
				.getConnection(null, connParam.host, null, false),connParam.host);
		this.destIP = destIP;
		this.srcPort = srcPort;
		this.destPort = destPort;
		this.host = connParam.host.getHostName();
		this.cookie = connParam.cookie;
		this.userAgent = connParam.userAgent;
	}

	@Override
	protected Map<String, String> createHeaders() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("Cookie", cookie);
		properties.put("Cookie2", "AGEE-Cookie2");
		properties.put("User-Agent", this.userAgent);
		properties.put("X-Citrix-Gateway", host);
		properties.put("PRTCL", "TCP");
		properties.put("TunnelType", "nocmp");
		// Converted once, then used for both the CSIP header and the reverse lookup.
		String destination = RouteHelper.longToIP(destIP);
		properties.put("CSIP", destination);
		properties.put("PORT", destPort);
		properties.put("SPORT", srcPort);
		// A failed lookup, or a null or empty name, only leaves CSHOST out; the headers are still
		// returned.
		try {
			String shortString = ReverseDnsCache.getHostName(destination);
			if (shortString != null && !shortString.isEmpty()) {
				properties.put("CSHOST", shortString);
				Log.d("TCPDataConnection", destination + ":" + shortString);
			}
		} catch (final UnknownHostException e) {
		}

		Log.d("TCPDataConnection", "BackendIP:" + RouteHelper.longToIP(destIP)
				+ "  BackendPort:" + destPort + "  SPORT:" + srcPort);

		return properties;
	}
}

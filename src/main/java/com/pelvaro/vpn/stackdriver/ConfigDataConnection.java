/*
 * Fetches configuration from the gateway with a single GET of /cfg carrying the cookie, user agent
 * and gateway host headers. connect only opens the HTTP connection for that request, and getCfg
 * then sends it and cancels the connection, so the pair works once per instance. The handler given
 * to the constructor is attached to the request.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.config.ConfigEventHandler;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.service.ConnectionParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ConfigDataConnection extends GatewayConnection {

	private final String cookie;
	private final String userAgent;
	private final String host;
	private final Request req;

	public ConfigDataConnection(ConnectionFactory factory, ConnectionParameters connParams, ConfigEventHandler handler) {
		super(factory.getConnection(null,connParams.host, null,false),connParams.host);
		this.cookie = connParams.cookie;
		this.userAgent = connParams.userAgent;
		this.host = connParams.host.getHostName();
		req = new Request("GET", connParams.host, null, "/cfg", null, 0, handler, createHeaders());
	}


	@Override
	public String getTunnelType() {
		// A null tunnel type is the case in which ConnectionStack adds no compression drivers.
		return null;
	}
	
	@Override
	public void connect() throws IOException {
		createConnection(req);
	}

	@Override
	protected Map<String, String>  createHeaders() {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Cookie", cookie);
		headers.put("Cookie2", "AGEE-Cookie2");
		headers.put("User-Agent", userAgent);
		headers.put(AG_HEADER,host);
		return headers;
	}

	public void getCfg() throws IOException{
		sendRequest(req, 0);
		cancel();
	}

	@Override
	public void sendData(byte[] pkt, int offset, int pktlen) throws IOException {
		// Packet transfer is not supported on this connection; both data methods always throw.
		throw new IOException();
	}

	@Override
	public int receiveData(byte[] packet, int offset, int availLen)
	throws IOException {
		throw new IOException();
	}	
	
}

/*
 * Asks the gateway to resolve one FQDN by a GET of /dns that carries the name in the SERVER and
 * ORGSVR headers alongside the cookie and user agent. connect builds the request and opens the
 * connection, and getDNS then sends it.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.service.ConnectionParameters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

public class DNSDataConnection extends GatewayConnection {

	private String mCookie , mUserAgent , mFqdn;
	private HttpHost mHttpHost;
	private Request mReq;

	public DNSDataConnection(ConnectionFactory factory, ConnectionParameters connParams, String FQDN) {
		super(factory.getConnection(null,connParams.host, null,false),connParams.host);
		this.mCookie = connParams.cookie;
		this.mUserAgent = connParams.userAgent;
		mHttpHost = connParams.host;
		this.mFqdn = FQDN;
	}

	@Override
	public void connect() throws IOException {
		mReq = new Request("GET", mHttpHost, null, "/dns", null, 0, null, createHeaders());
		createConnection(mReq);
	}

	@Override
	protected Map<String, String>  createHeaders() {
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("Cookie", mCookie);
		headers.put("Cookie2", "AGEE-Cookie2");
		headers.put("User-Agent", mUserAgent);
		headers.put(AG_HEADER,mHttpHost.getHostName());
		headers.put("SERVER",mFqdn);
		headers.put("ORGSVR",mFqdn);
		return headers;
	}

	public void getDNS() throws IOException {
		// If connect has not run, mReq is still null and sendRequest does nothing without raising
		// an error. Unlike the config connection, the connection stays open after sending.
		sendRequest(mReq, 0);
	}

}

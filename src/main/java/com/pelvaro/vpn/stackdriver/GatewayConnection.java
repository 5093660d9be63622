/*
 * Base for connections that talk HTTP to the gateway through one Connection object. Subclasses
 * supply the request headers, and connect opens the connection with a GET of /cs and sends it.
 * sendRequest maps status codes to service actions before failing, and packet transfer, cancel,
 * tunnel type and getCSIP all delegate to the same Connection.
 */
package com.pelvaro.vpn.stackdriver;

import android.util.Log;

import com.pelvaro.vpn.http.Connection;
import com.pelvaro.vpn.http.Request;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.VpnConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.HttpHost;

public abstract class GatewayConnection extends DataConnection{

	public static final String AG_HEADER = "X-Citrix-Gateway";
	private final Connection conn;
	private final HttpHost host;

	protected GatewayConnection(Connection conn, HttpHost host) {
		this.conn = conn;
		this.host = host;
	}

	protected abstract Map<String,String> createHeaders();

	@Override
	public void connect() throws IOException {
		Request req = new Request("GET", host, null, "/cs", null, 0, null, createHeaders());
		createConnection(req);
		// If sending fails, the opened connection is cancelled before the original exception is
		// rethrown; a failure during that cancel is ignored so it cannot hide the first error.
		try{
			sendRequest(req,0);
		}catch (IOException ioe) {
			try {cancel();} catch (IOException ignore) {}
			throw ioe;
		}
	}

	@Override
	public void cancel() throws IOException {
		conn.cancel();
	}


	@Override
	public int receiveData(byte[] packet, int offset, int availableLength) throws IOException{
		return conn.receiveData(packet, offset, availableLength);
	} 

	protected void createConnection(Request request) throws IOException{
		// A null request is skipped silently.
		if(request!=null){
			if(!conn.openHttpConnection(request)){
				throw new IOException("Unable to open HTTP connection to gateway");
			}
		}
	}

	protected void sendRequest(Request request, int timeout)
	throws IOException {
		if(request!=null){
			conn.setTimeout(timeout);
			int code = conn.processRequest(request);
			// Any status other than 200 ends in an IOException. Before that, 401 and 302 notify a
			// session timeout, 480 stops the VPN service, and other codes are only logged; the
			// service steps are skipped when no service instance exists.
			if(code != HttpURLConnection.HTTP_OK){
				switch(code){
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_MOVED_TEMP:{
					Log.i("GatewayConnection","Session timeout on server");
					CitrixVpnService service = CitrixVpnService.getInstance();
					if(service!=null){
						service.sendMessageToReceiver(VpnConstants.MSG_SESSION_TIMEOUT);
					}
					break;
				}
				case 480:{/*Maximum number of users reached*/
					Log.i("GatewayConnection","This logon exceeds the maximum number of allowed users.");
					CitrixVpnService service = CitrixVpnService.getInstance();
					if(service!=null){
						service.disconnectVPN(VpnConstants.MSG_STOP_VPN_SERVICE);
					}
					break;
				}
				default:
					Log.i("GatewayConnection","Server returned "+code);
				}
				throw new IOException("AGEE server returned "+Integer.toString(code));
			}
		}
	}


	@Override
	public void sendData(byte[] pkt, int offset, int length) 
	throws IOException {
		conn.sendData(pkt, offset, length);
	}

	@Override
	public String getTunnelType() {
		return conn.getHeaders().getTunnelType();
	}
	
	@Override
	public String getCSIP() {
		return conn.getHeaders().getCSIP();
	}



}

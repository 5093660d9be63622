/*
 * Opens the gateway connection that carries UDP tunnel traffic, supplies the request headers for
 * it, and recovers after a read error. When the error message contains "Connection reset by peer",
 * it makes one immediate connect. Any other error registers this object with the connectivity
 * receiver and then makes up to five connect tries. Before each try it blocks while the VPN
 * service reports no network, and update() wakes it again.
 */
package com.pelvaro.vpn.stackdriver;

import android.text.TextUtils;

import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class MuxDataConnection extends GatewayConnection {
	/**
	 * Counts every connect try in the retry path of reconnect, including the first.
	 */
	private static final int MAX_ATTEMPT = 5;
	/**
	 * Matched as a substring of the error message.
	 */
	private static final String CONNECTION_RESET = "Connection reset by peer";

	private String cookie;
	private String host;
	private final String userAgent;
	private final ConnectivityReceiver connReceiver;

	public MuxDataConnection(final ConnectionFactory connFactory,
			final ConnectionParameters connParam,
			final ConnectivityReceiver connReceiver) {

		super(connFactory.getConnection(null, connParam.host, null, false),
				connParam.host);
		this.cookie = connParam.cookie;
		this.host = connParam.host.getHostName();
		this.userAgent = connParam.userAgent;
		this.connReceiver = connReceiver;
	}

	@Override
	protected Map<String, String> createHeaders() {
		Map<String, String> properties = new HashMap<String, String>();
		// Session value from the connection parameters.
		properties.put("Cookie", cookie);

		properties.put("Cookie2", "AGEE-Cookie2");
		properties.put("User-Agent", this.userAgent);
		properties.put("PRTCL", "UDP");
		properties.put("TunnelType", "nocmp");
		properties.put("X-Citrix-Gateway", host);
		return properties;
	}

	@Override
	public boolean reconnect(String error) throws InterruptedException {
		boolean connectionSuccessful = true;
		// TextUtils.isEmpty is also true for null, so a null error goes to the retry loop.
		if (!TextUtils.isEmpty(error)
				&& error.contains(CONNECTION_RESET) == true) {
			try {
				connect();
			} catch (IOException e) {
				connectionSuccessful = false;
			}
		} else {
			// Registering here lets update() wake the wait below when connectivity changes.
			connReceiver.addObserver(MuxDataConnection.this);
			for (int attempt = 0; attempt < MAX_ATTEMPT; attempt++) {
				// Looked up on each try; when the singleton is null the network check is skipped
				// and connect is tried at once.
				final CitrixVpnService vpnService = CitrixVpnService
						.getInstance();
				if (vpnService != null) {
					// wait() needs this object's monitor, the same one update() locks before
					// notifying.
					synchronized (this) {
						// Woken up by update() once connectivity changes
						if (!vpnService.isNetworkAvailable()) {
							try {
								this.wait();
							} catch (InterruptedException e) {
								throw e;
							}
						}
					}
				}
				// Example: failures on tries 0 to 3 set the flag true and the loop goes on, and a
				// failure on try 4 sets it false; a success on any try breaks out with the flag
				// true.
				try {
					connect();
					break;
				} catch (IOException ex) {
					// fails when the last attempt fails too
					connectionSuccessful = attempt < MAX_ATTEMPT - 1;
				}
			}
		}
		return connectionSuccessful;
	}

	@Override
	public void update(Observable observable, Object data) {
		synchronized (MuxDataConnection.this) {
			// Wakes every thread blocked in reconnect, whatever the notification data.
			MuxDataConnection.this.notifyAll();
		}
	}
}

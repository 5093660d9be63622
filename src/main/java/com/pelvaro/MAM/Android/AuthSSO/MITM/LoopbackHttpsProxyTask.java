/*
 * Runs on the proxy's pool for each socket the loopback HTTPS listener accepts, passing it to that
 * listener's bindHttpsServer.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.vpn.stackdriver.SocketUsingTask;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class LoopbackHttpsProxyTask extends SocketUsingTask<Object> {
	
	Socket proxySocket;
	private final LoopbackMITMHttpsServer httpsListener;
	
	public LoopbackHttpsProxyTask(final Socket proxySocket,
			final LoopbackMITMHttpsServer httpsListener,
			final MITMHttpServer httpListener) {
		this.proxySocket = proxySocket;
		this.httpsListener = httpsListener;
	}

	@Override
    public Object call() throws Exception {
      // The accepted socket must be an SSLSocket; any other type throws ClassCastException.
      httpsListener.bindHttpsServer((SSLSocket)this.proxySocket);
      return null;
    }
}

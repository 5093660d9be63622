/*
 * Runs once per accepted proxy socket. It examines the bytes from a single read of up to 40 KiB
 * and checks whether they start with a CONNECT line. A CONNECT drains the rest of the request and
 * goes to MITMHttpsServer with its host and port. Anything else goes to MITMHttpServer together
 * with the bytes already read.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.vpn.stackdriver.SocketUsingTask;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.InputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the first request from an accepted proxy socket and hands it to the HTTPS server
 * for CONNECT requests or to the HTTP server otherwise.
 */
public class ProxyTask extends SocketUsingTask<Object> {
	private static String TAG = "ProxyTask";
    Socket proxySocket;
    private final MITMHttpsServer httpsListener;
    private final MITMHttpServer httpListener;
    /**
     * Captures the host up to the first colon and the digits after it. DOTALL lets ".*" match the
     * rest of the buffer across line breaks. "CONNECT example.com:443 HTTP/1.1" gives
     * "example.com" and "443".
     */
    private static final Pattern httpsConnectPattern = Pattern.compile("^CONNECT[ \\t]+([^:]+):(\\d+).*",Pattern.DOTALL);

    public ProxyTask(final Socket sock, final MITMHttpsServer httpsListener, final MITMHttpServer httpListener) {
        super();
        this.proxySocket = sock;
        this.httpsListener = httpsListener;
        this.httpListener = httpListener;
    }

    @Override
    public Socket call() throws Exception  {
        byte[] initialBytes = new byte[40 * 1024];
        InputStream inStream = proxySocket.getInputStream();
        String line = "";
        // Returns -1 at end of stream, in which case line stays empty and the request goes to the
        // HTTP branch.
        int count = inStream.read(initialBytes);
        if (count > 0)
            line = new String(initialBytes, 0, count, "US-ASCII");
        Matcher httpsConnectMatcher = httpsConnectPattern.matcher(line);       
        if (httpsConnectMatcher.find()) {
            CtxLog.Detail("pair", "httpsopen " + proxySocket.toString());
            // drain whatever else is already buffered after the CONNECT line
            int available = inStream.available();
            // Each pass reads as many bytes as are already available and discards them, so the TLS
            // handshake starts on an empty stream. The loop ends when a read returns 0 or less.
            if ((count = inStream.read(initialBytes, 0, available)) > 0) {
                do {
                    available = inStream.available();
                } while ((count = inStream.read(initialBytes, 0, available)) > 0);
            }
            String hostname = httpsConnectMatcher.group(1);
            int port = Integer.parseInt(httpsConnectMatcher.group(2));
            String key = hostname + ":" + port;
            CtxLog.Detail(TAG, "******* Establishing a new HTTPS proxy connection to " + key);
            httpsListener.bindHttpsServer(proxySocket, hostname, port);
        } else {
           	// The buffer and count go with the socket because those request bytes have already
           	// been read from it.
           	httpListener.bindHttpServer(initialBytes, count, proxySocket);
        }
    	return null;
    }
}

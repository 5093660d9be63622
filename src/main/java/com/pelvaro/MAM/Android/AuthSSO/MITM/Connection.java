/*
 * Carries HTTP exchanges over one client socket: the constructor wraps the socket in a
 * CtxClientSocket and binds a DefaultHttpClientConnection to that wrapper with fixed parameters.
 * getRequest hands request rewriting to the RequestFactory chosen for the connection's mode.
 * sendRequest runs the processor's request interceptors, then the exchange, then the response
 * interceptors, in that order. close and shutdown act on both the wrapper and the HTTP connection.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.MAM.Android.AuthSSO.csreq.HttpUtils;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

public class Connection
{
	private DefaultHttpClientConnection mHttpConn;
	/**
	 * Mode name given by the caller, such as "AG" or "direct" from ConnectionFactory; isMode
	 * compares it case-insensitively.
	 */
	private String mMode;
	private RequestFactory mRequestFactory;
	private Socket mSocket;
	private CtxClientSocket mWrappedSocket;

	public Connection(Socket socket, RequestFactory reqFactory, String socketMode) throws IOException
	{
		mSocket = socket;
		mWrappedSocket = new CtxClientSocket(mSocket);
		mRequestFactory = reqFactory;
		mMode = socketMode;
		mHttpConn = new DefaultHttpClientConnection();
		try {
			// A bind failure is printed and rethrown, so no Connection is created.
			mHttpConn.bind(mWrappedSocket, newDefaultParams());
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void close() throws IOException
	{
		mWrappedSocket.close();
		mHttpConn.close();
	}

	public HttpRequest getRequest(HttpRequest request, String scheme, String targetHost, String port, ConnectionParameters connectionParams, HttpContext context)
	{
		return mRequestFactory.getRequest(request, scheme, targetHost, port, ConnectionParameters.getInstance(), context);
	}

	public Socket getSocket()
	{
		return mWrappedSocket;
	}

	public boolean isMode(String mode)
	{
		return mode.equalsIgnoreCase(mMode);
	}

	public boolean isOpen()
	{
		return mHttpConn.isOpen();
	}

	protected HttpParams newDefaultParams()
	{
		HttpParams params = new BasicHttpParams();
		// Sets a 60 s read timeout, 8 KiB buffers, no stale-connection check, Nagle off, and a
		// negative linger value, which leaves SO_LINGER unset.
		params
				.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 60000)
				.setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, 8192)
				.setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, false)
				.setBooleanParameter(HttpConnectionParams.TCP_NODELAY, true)
				.setIntParameter(HttpConnectionParams.SO_LINGER, -1);

		return params;
	}

	public HttpResponse sendRequest(HttpRequest request, BasicHttpProcessor httpProcessor, HttpContext context) throws HttpException, IOException{

		HttpUtils.printHeaders(request);

		HttpResponse response;
    	HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

    	httpexecutor.preProcess(request, httpProcessor, context);
		response = httpexecutor.execute(request, mHttpConn, context);
		// Response interceptors run here and may throw, so a rejected response surfaces as an
		// exception from sendRequest rather than as a return value.
		httpexecutor.postProcess(response, httpProcessor, context);

		return response;
	}

	public void shutDownClientSide() {
		mWrappedSocket.shutDownClientSide();
	}

	public void shutdown() throws IOException {
		mWrappedSocket.shutDown();
		mHttpConn.shutdown();
	}

	public void startReading(java.net.Socket serverSideSocket) {
		mWrappedSocket.startReading(serverSideSocket);
	}

}

/*
 * Serves intercepted plain-HTTP requests by forwarding each one to its origin through an upstream
 * Connection and copying the reply back. handle checks the request and takes the target host and
 * port from an absolute request URI, or else from the Host header. It then calls createConnection,
 * which reuses the Connection stored in the HttpContext or opens one through the ConnectionFactory
 * in this handler's mode. The Connection rewrites the request, processRequest sends it, and handle
 * resends while the reply carries a challenge header. On KerberosAuthException the worker is moved
 * to gateway mode and the request is handled again.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.csreq.HttpUtils;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HttpHandler extends BaseHandler implements HttpRequestHandler
{
    private final String TAG = "HttpHandler";
    private final ConnectionReuseStrategy connStrategy;
    private final HttpParams params;
    private Context mContext;
    private ConnectionFactory mConnFact;
    private String mMode;

    public HttpHandler(final ConnectionReuseStrategy connStrategy, Context context, ConnectionFactory factory, String mode)
    {
        super();
        // Read timeout 60000 ms, 8 KB socket buffers, no stale-connection check and Nagle's
        // algorithm off.
        this.params = new BasicHttpParams();
        this.params
                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "Citrix/1.1");
        this.connStrategy = connStrategy;
        this.mContext = context;
        this.mConnFact = factory;
        this.mMode = mode;
    }

    /**
     * Sends one already-rewritten request and returns the reply, or null if the Connection returns
     * null. A new processor and upstream context are built for every call and carry only the
     * mode-switching flag and the Connection. The Connection must already be stored under
     * HTTP_WRAPPEDSOCKET, as createConnection leaves it.
     */
    private HttpResponse processRequest(HttpRequest request, HttpResponse response, final HttpContext context, String targetHost, int targetPort)
            throws HttpException, IOException
    {
        Connection wrappedSocket = (Connection)context.getAttribute(HttpConstants.HTTP_WRAPPEDSOCKET);

        HttpResponse upstreamResponse = null;
        try
        {
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            HttpContext upstreamContext = new BasicHttpContext();

            //set modeSwitching in the context
            Boolean modeSwitching = (Boolean) context.getAttribute(HttpConstants.HTTP_MODESWITCHING); 
            upstreamContext.setAttribute(HttpConstants.HTTP_MODESWITCHING, modeSwitching); 
            
            Connection _wrappedSocket = (Connection)context.getAttribute(HttpConstants.HTTP_WRAPPEDSOCKET);            
            upstreamContext.setAttribute(HttpConstants.HTTP_WRAPPEDSOCKET, _wrappedSocket);
            // Runs before sendRequest, so anything the inherited setResponseInterceptor adds to
            // httpproc applies to this reply.
            setResponseInterceptor(context, _wrappedSocket, modeSwitching, httpproc, mContext);
            
            upstreamResponse = wrappedSocket.sendRequest(request, httpproc, upstreamContext);
        }
        catch (UnknownHostException e)
        {
        	// host could not be resolved; report it to the caller
            e.printStackTrace();
            throw e;
        }
        catch (IOException e) {
			// Other I/O failures are also logged and rethrown unchanged to handle.
			e.printStackTrace();
			throw e;
		}
        return upstreamResponse;
    }
    
    /**
     * Reuses the context's Connection while it is open; otherwise it creates one in this handler's
     * mode and stores it under HTTP_WRAPPEDSOCKET for processRequest and for later requests on the
     * same client connection. The target arguments matter only when a new Connection is made.
     */
    public Connection createConnection(final HttpContext context, String targetHost, int targetPort) throws HttpException,IOException
    {
        Connection wrappedSocket = (Connection)context.getAttribute(HttpConstants.HTTP_WRAPPEDSOCKET);

        if (wrappedSocket == null || !wrappedSocket.isOpen())
        {
            try
            {
            	wrappedSocket = mConnFact.createConnection(mMode, targetHost, targetPort, context);
            }
            catch (SSLException e)
            {
                CtxLog.Detail(TAG,targetHost + " throws SSLException:"+e.getLocalizedMessage());
                throw e;
            }
            catch (UnknownHostException e)
            {
                e.printStackTrace();
                throw e;
            }
			catch (IOException e) {
				throw e;
			}
            context.setAttribute(HttpConstants.HTTP_WRAPPEDSOCKET, wrappedSocket);
            CtxLog.Detail(TAG, "Outgoing connection to " + wrappedSocket.getSocket().getInetAddress());
            Socket incomingSocket = (Socket)context.getAttribute(HttpConstants.HTTP_CONN_MITMSOCKET);
            // Reads the client socket from HTTP_CONN_MITMSOCKET, so that attribute must be set
            // before a new Connection is created.
            CtxLog.Detail("pair", "httpOpen " + incomingSocket.toString());
        }
        return wrappedSocket;
    }

    public void handle(HttpRequest request, HttpResponse response, final HttpContext context)
            throws HttpException, IOException
    {
        try
        {
            String targetHost = null;
            int targetPort = HttpConstants.HTTP_PORT;
            // Check request
            if (!Helper.isValidRequest(request))
            {
            	Connection wrappedSocket = (Connection)context.getAttribute(HttpConstants.HTTP_WRAPPEDSOCKET);
            	if (wrappedSocket != null) {
	            	try {
						wrappedSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
                return;
            }

            URI requestUri = null;
            try
            {
            	requestUri = new URI(request.getRequestLine().getUri());
            	if(requestUri.getPort() != -1)
                    targetPort = requestUri.getPort();
            }
            catch (URISyntaxException e1)
            {
            	return;
            }
            targetHost = requestUri.getHost();
            if(targetHost == null){ // requestUri.getHost() could return null, fall back on to the HOST header in that case
            	// Example: Host value intranet:8081 gives host intranet and port 8081, while a
            	// value without a colon keeps the port from above. The header must be present, and
            	// a non-numeric port throws NumberFormatException.
            	String header_host = (request.getFirstHeader("HOST")).getValue();
            	String [] host_tokens = header_host.split(":");
           		targetHost = host_tokens[0];
            	if(host_tokens.length > 1 ){ // Origin server port
            		targetPort = Integer.parseInt(host_tokens[1]); 
            	}
            }       
            
            Connection wrappedSocket = createConnection(context, targetHost, targetPort);
            // This handler always passes http to the rewrite, whatever the request URI says.
            String scheme = "http";
            HttpRequest upstreamRequest = wrappedSocket.getRequest(request, scheme, targetHost, Integer.toString(targetPort), ConnectionParameters.getInstance(),context);
            
            HttpResponse upstreamResponse;
            // While the reply has a non-empty CTX_PKOP header, its value is placed in
            // Authorization and the reply body is consumed so the Connection can carry the resend.
            // The loop stops on a reply without that header or on a null reply.
            while(true) {
                upstreamResponse = processRequest(upstreamRequest,response,context,targetHost,targetPort);           
                if (upstreamResponse == null)
                	break;
                
                Header ctxRespHdr = upstreamResponse.getFirstHeader(HttpConstants.CTX_PKOP);
                if(ctxRespHdr != null && !TextUtils.isEmpty(ctxRespHdr.getValue())) {
                    upstreamRequest.setHeader("Authorization", HttpConstants.PKOP_AUTH_HEADER + " " + ctxRespHdr.getValue());
                    HttpEntity entity = upstreamResponse.getEntity();
                    if(entity != null)
                        entity.consumeContent();
                }else
                    break;
            }
            
            // Status, headers and entity are passed on as they are, so the body streams from the
            // upstream Connection.
            if(upstreamResponse != null){
            	HttpUtils.printHeaders(upstreamResponse);
            	response.setStatusLine(upstreamResponse.getStatusLine());                
		        response.setHeaders(upstreamResponse.getAllHeaders());                    
		        //Now Output the body
		        response.setEntity((upstreamResponse.getEntity()));
		        
		        boolean bKeepAlive = connStrategy.keepAlive(response, context);
                context.setAttribute(HttpConstants.HTTP_CONN_KEEPALIVE, bKeepAlive);                
            }
        }
        catch (KerberosAuthException e){
          	CtxLog.Detail(TAG, "KerberosAuthException caught.Resend the request using SB");	
        	MITMHttpServer.Worker worker=(MITMHttpServer.Worker)context.getAttribute(HttpConstants.HTTP_WORKER);
        	
        	String newServer = ConnectionParameters.getInstance().getHost().getHostName();
        	Integer newPort = ConnectionParameters.getInstance().getHost().getPort();        	
            if(newPort == -1){            	
            	newPort = 443;            	
            }
            
            if(worker.updateConnection(context, newServer, newPort, HttpConstants.CONNMODE_AG)){
            	handle(request,response,context);
            }
        }
    }
}

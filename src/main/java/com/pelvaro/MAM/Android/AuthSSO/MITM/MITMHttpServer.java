/*
 * Serves HTTP on client sockets that have already been accepted, and handles each socket on a
 * worker thread from one shared pool. bindHttpServer wraps the socket, binds an HttpCore server
 * connection and submits a Worker. The Worker loops on HttpService.handleRequest, which sends
 * every request to the single HttpHandler built in the constructor. Each socket gets its own
 * HttpContext, and its attributes "mitmsocket", "modeSwitching", "worker", "wrappedSocket" and
 * "keepalive" carry state between the Worker, the handler and updateConnection. updateConnection
 * swaps the upstream Connection when the protocol mode changes.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.csreq.Utils;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.SocketUsingTask;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

public class MITMHttpServer {

    static String TAG = MITMHttpServer.class.getName();

    /**
     * Static, so every server instance shares it; the static block below creates it once with a
     * size of 20 through CancellingExecutor.
     */
    private static ExecutorService workerPool;
    private Context mContext = null;

    private final HttpParams serverParams;
    private final HttpRequestHandlerRegistry handlerRegistry;
    private final ConnectionReuseStrategy reuseStrategy;
    private final BasicHttpProcessor httpProcessor;

    /**
     * Copied into each socket's context as the "modeSwitching" attribute.
     */
    private boolean mModeSwitching = false;

    private ConnectionFactory mConnFact;

    /**
     * Built once in the constructor and shared by every Worker this instance submits.
     */
    HttpService httpService;

    static {
        int poolSize = 20;
        workerPool = CancellingExecutor.newFixedThreadPool(poolSize);
    }



    /**
     * reuseStrategy is created before the handler because the handler and httpService both take
     * that same instance; registering under "*" sends every request path to the one HttpHandler.
     */
    public MITMHttpServer(Context context, String rewriteUrl, boolean modeSwitching, ConnectionFactory connFact) {
        mModeSwitching = modeSwitching;

        serverParams = newDefaultParams();
        handlerRegistry = new HttpRequestHandlerRegistry();
        reuseStrategy = newConnectionReuseStrategy();
        handlerRegistry.register("*",new HttpHandler(reuseStrategy,context,connFact,rewriteUrl));
        httpProcessor = newProcessor();
        mContext = context;

        httpService = new HttpService(httpProcessor, reuseStrategy, new DefaultHttpResponseFactory());
        httpService.setParams(serverParams);
        httpService.setHandlerResolver(handlerRegistry);

        mConnFact = connFact;
    }

    /**
     * A non-null readBuffer is wrapped with the socket and readOffset in a CtxSocket, and a null
     * buffer uses MITMSocket as is; the method returns once the Worker is queued, and a bind
     * failure throws before anything is submitted.
     */
    public void bindHttpServer(byte[] readBuffer,int readOffset, Socket MITMSocket) throws IOException{

        Socket s = MITMSocket;

        if (readBuffer != null)
            s = new CtxSocket(MITMSocket, readBuffer, readOffset);

        DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
        conn.bind(s, serverParams);

        // Each client socket gets a fresh context with no parent, so attributes never leak between
        // sockets.
        BasicHttpContext context = new BasicHttpContext(null);
        context.setAttribute("mitmsocket",s);
        context.setAttribute("modeSwitching",mModeSwitching);

        workerPool.submit(new Worker(httpService, context, conn,s));
    }


    protected ConnectionReuseStrategy newConnectionReuseStrategy() {
        return new DefaultConnectionReuseStrategy();
    }

    /**
     * 60*1000 = 60000 ms read timeout, 8*1024 = 8192-byte socket buffer, no stale-connection
     * check, and Nagle's algorithm off.
     */
    protected HttpParams newDefaultParams() {
        return new BasicHttpParams()
                .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60*1000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);    }

    protected BasicHttpProcessor newProcessor() {
        return new BasicHttpProcessor();
    }

    /**
     * One Worker runs per bound client socket and owns both that server connection and the
     * upstream Connection in its context.
     */
    public class Worker extends SocketUsingTask<Object> {
        /**
         * Only Boolean.TRUE under this key keeps the loop going; a missing value or false ends it.
         */
        private static final String HTTP_CONN_KEEPALIVE = "keepalive";

        private final HttpService httpservice;
        private final HttpServerConnection conn;
        private final Socket MITMSocket;
        private final HttpContext context;

        public Worker(  final HttpService httpservice,
                        final HttpContext context,
                        final HttpServerConnection conn,
                        final Socket MITMSocket) {
            super();
            this.httpservice = httpservice;
            this.conn = conn;
            this.MITMSocket = MITMSocket;
            this.context = context;

        }

        /**
         * Runs the whole connection loop on the pool thread and always returns null.
         */
        @Override
        public Object call() throws Exception {
            run();
            return null;
        }

        public void run() {

            // Puts this Worker into the context under "worker" before the first request is
            // handled.
            context.setAttribute("worker", this);

            try
            {
                // Thread.interrupted() clears the interrupt flag while it checks it.
                while (!Thread.interrupted())
                {
                        // disabled check: a closed server connection does not end the loop here
                        if (!this.conn.isOpen() && false) {
                            ((HttpClientConnection) null).close();
                            break;
                        }

                        // Taken before the request so that, afterwards, a replacement made by
                        // updateConnection shows up as a different object.
                        Connection connection = (Connection)context.getAttribute("wrappedSocket");

		                this.httpservice.handleRequest(this.conn, context);

                        Connection current = (Connection)context.getAttribute("wrappedSocket");
                        // startReading runs again only if the same open Connection survived the
                        // request; a new one installed by updateConnection has already started
                        // reading, so the identity check skips it.
                        if (connection != null && connection == current && connection.isOpen())
                            connection.startReading(MITMSocket);
                        connection = current;


                        Boolean keepalive = (Boolean)context.getAttribute(HTTP_CONN_KEEPALIVE);
                        if (!Boolean.TRUE.equals(keepalive)) {
                            if (connection != null) {
                                connection.close();
                            }
                            this.conn.close();
                            break;
                        }
                        CtxLog.Detail(TAG, "Connection kept alive...");
                }
            }
            catch (CookieExpiredException coException)
            {
                // The expired cookie and the Android context go to the ConnectionParameters
                // singleton.
                ConnectionParameters.getInstance().validateCookieAndSendMessage(coException.getCookie(), mContext);
            }
            catch (SSLException e)
            {
                // The Connection in the context can be null here if none was ever set.
                Connection connection = (Connection)context.getAttribute("wrappedSocket");
                Utils.handleClientCertException(mContext,connection,e);
            }
            catch (IOException e) {
            }
            catch (HttpException e) {
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                CtxLog.Detail("pair","httpClose " + MITMSocket.toString());

                // However the loop ends, the upstream Connection and then the server connection
                // are shut down, and errors there are only printed.
                Connection connection = (Connection)context.getAttribute("wrappedSocket");
                if (connection != null) {
                    try {
                        connection.shutdown();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    this.conn.shutdown();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns false if the current Connection is already in proto mode or if a replacement
         * fails, and true only after a new Connection is stored and reading.
         */
        public boolean updateConnection(HttpContext context, String host, int port, String proto) {

            Connection connection = (Connection)context.getAttribute("wrappedSocket");
            // are we changing from what it is?
            if (connection.isMode(proto)) {
                return false;
            }

            connection = (Connection)context.getAttribute("wrappedSocket");
            // The client side is shut down before the Connection is closed.
            connection.shutDownClientSide();

            if(connection != null){
		        try {
                    connection.close();
                } catch (IOException e1) {
                }
            }

            try {
                Connection newConnection;
                try {
                    newConnection = mConnFact.createConnection(proto,host,port,context);
                } catch (SSLException e) {
                    CtxLog.Detail(TAG, host + " throws SSLException:" + e.getLocalizedMessage());
                    // Logged with the host, then rethrown so the outer catch passes it to
                    // handleClientCertException along with the old Connection.
                    throw e;
                }
                // On any failure the context keeps the old, already closed Connection, because the
                // attribute is replaced only here.
                context.setAttribute("wrappedSocket", newConnection);
                // Reads from the "mitmsocket" attribute, which is the CtxSocket wrapper whenever
                // bindHttpServer was given a buffer.
                newConnection.startReading((Socket)context.getAttribute("mitmsocket"));

                return true;

            } catch (UnknownHostException e) {
                e.printStackTrace();
            }catch (SSLException e) {
                Utils.handleClientCertException(mContext,connection,e);
            }catch (IOException e) {
                e.printStackTrace();
            }
            return false;

        }
    }
}

package com.tellelin.avenger.ewrs.webserver;

import android.content.Context;

import com.tellelin.avenger.ewrs.ewlog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * <b>Web Server Class</b>
 * <p>
 * The listener loop accepts connections on a specified socket and dispatches
 * each client connection to a worker thread which serves the http requests.
 * </p>
 * <p>
 * WebServer is based on a modular design. It shares a session manager and a
 * module manager with the request handlers. Request handlers are implemented
 * as web modules (IWebModule) and are associated with a file extension.
 * </p>
 */
public class WebServer
{
  /** web server running state, true while the server is running */
  public volatile boolean is_server_running = false;

  /** Session Manager instance to be shared with http request processors */
  protected SessionMgr session_mgr = new SessionMgr();

  /** Module Manager instance to be shared with http request processors */
  protected ModuleMgr module_mgr = new ModuleMgr();

  /** max number of keep alive mode for one connection */
  public int max_keep_alive = 100;

  /** timeout for a keep alive connection */
  public int keep_alive_timeout = 30;
  
  /** limit of the posted content length */
  public int limit_post_length = 10240;

  /** the default index page. */
  public String index_page = "index.htm";

  /** the host address for server to listen */
  protected String server_host;

  /** the port number for server to listen */
  protected int server_port;

  /** the number of incoming requests */
  protected int server_backlog;
  
  protected Context context;

  /**
   * Stores the listen parameters only. Nothing is bound until runServer is called.
   */
  public WebServer(Context context, String host, int port, int backlog)
  {
    this.context = context;
    server_host = host;
    server_port = port;
    server_backlog = backlog;
  }

  public WebServer(Context context)
  {
    this(context, "127.0.0.1", 1080, 10);
  }

  public Context getContext()
  {
    return context;
  }
  public SessionMgr getSessionMgr()
  {
    return this.session_mgr;
  }

  public ModuleMgr getModuleMgr()
  {
    return this.module_mgr;
  }

  public void setModule(String type, IWebModule line_handler)
  {
    this.module_mgr.setModule(type, line_handler);
  }

  public IWebModule getModule(String type)
  {
    return this.module_mgr.getModule(type);
  }
  
/** run web server */
  public void runServer() throws IOException
  {
    // set up server listening socket
    InetSocketAddress socket_addr = new InetSocketAddress(server_host, server_port);
    ServerSocketChannel server_channel = ServerSocketChannel.open();
    // The backlog caps how many connections may queue before accept() takes them.
    server_channel.socket().bind(socket_addr, server_backlog);

    SocketChannel client_channel;
    WorkerThread work_thread;

    // turn on the listening mode
    is_server_running = true;

    // dispatch incoming accept to thread
    while (is_server_running)
    {
      // accept() blocks, so a cleared flag alone cannot end the loop. stopServer opens a
      // connection to wake this call.
      client_channel = server_channel.accept();
      ewlog.trace("accept a connection...");
      // Re-checked after accept because the wake-up connection from stopServer arrives with the
      // flag already false. That connection is not handed to a worker.
      if (is_server_running)
      {
    	  work_thread = new WorkerThread(this, client_channel);
    	  work_thread.start();
      }
      else
      {
    	  client_channel.close();
      }
    }
    
    // Runs only after the loop ends. Worker threads are not joined, so ones started earlier can
    // still hold the shared managers.
    server_channel.close();
    session_mgr.clear();
    module_mgr.clear();
  }

  /**
   * stop web server. It changes state and connects the server
   * again in order to stop blocked listening thread in runServer.
   */
  public void stopServer()
  {
    // changes server state
    is_server_running = false;

    // try to connect the server socket once again
    Socket sock = new Socket();
    try {
      // Uses a 3000 ms connect timeout. Any IOException is ignored, so stopServer returns once the
      // flag is cleared even if nothing is listening.
      sock.connect(new InetSocketAddress(server_host, server_port), 3000);
      sock.close();
    } catch (IOException e) {}
  }
}

package com.tellelin.avenger.ewrs.webserver;

import com.tellelin.avenger.ewrs.ewlog;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/** 
 * web work thread<b> Class</b>
 * <p>
 * WorkThread Class implements the procedure of received http request. 
 * The WebServer creates WorkThread instance for each connection received.
 */

public class WorkerThread extends Thread 
{
  /** maximum number of keep alive links */
  protected int max_keep_alive = 100;

  /** session object to deal with the communication */
  protected HttpSession session;

  /**
   * work thread constructor, bind a http session object to client channel
   */
  public WorkerThread(WebServer h_server, SocketChannel sock_channel)
  {
    // Each thread owns one HttpSession bound to the accepted channel.
    session = new HttpSession(h_server, sock_channel);
  }

  /**
   * the procedure of work thread, loop the handler with keep alive check.
   */
  @Override
  public void run()
  {

    try
    {
      // One iteration per request on the same connection. A non-zero handleRequest result ends the
      // loop. A false endRequest returns directly, and session.close() is not called on that path.
      while (true)
      {
        // handle input http request
        if (session.handleRequest() != 0) break; 
        // end the request session, record log and check keep alive
        if (!session.endRequest()) 
        {
          ewlog.trace("endRequest failed...");
          return;
        }
      }
    }
    catch (IOException exp)
    {
      // dead connection cause the exception; its channel is still open and must be closed
      ewlog.trace("IOException, work thread exit...");
      session.getChannelIO().close();
      return;
    } catch (Exception e) {
      ewlog.error(e);
      
      ewlog.error(e);
        ewlog.trace("work thread exit...");
      session.close();
      return;
    }

    // end the request session, record log and no keep alive
    session.endRequest();
    session.close();
    
    ewlog.trace("work thread exit...");
  }
}

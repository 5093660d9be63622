/*
 * Checks whether one beacon URL answers by sending an HTTP HEAD request, and reports the outcome
 * as a SingleBeaconResult. call() starts a worker thread that fills one shared result object while
 * the calling thread waits with join(m_timeout). If the worker finishes in time, that object is
 * returned. On timeout or interruption, the request is aborted and a new failed result is
 * returned, so late writes by the worker are never seen. Status codes 200–299, 300–399 and 401–403
 * count as success; other codes and exceptions leave bStatus unset.
 */
package com.pelvaro.work.authmanager.networklocation;

import com.pelvaro.work.log.Logger;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.protocol.BasicHttpContext;

/*************************************************************************************************
 * This class is responsible for detecting the Network Location using a Single Beacon             *
 ************************************************************************************************/
class BeaconLocationDiscoverer implements Callable<SingleBeaconResult> {

    /*************************************************************************************************
     * Parameterized Logger                                                                          *
     *************************************************************************************************/
	private final static Logger m_logger = Logger.getLogger(BeaconLocationDiscoverer.class);

    /*************************************************************************************************
     * The Http Redirect Location Header                                                             *
     *************************************************************************************************/
	private final static String RedirectLocationHeader = "location";
	
    /*************************************************************************************************
     * The networking client used for beacon lookup                                                  *
     *************************************************************************************************/
	private HttpClient m_httpClient;

    /*************************************************************************************************
     * The Beacon that this object is associated with                                                *
     *************************************************************************************************/
	private Beacon m_beacon;

    /*************************************************************************************************
     * The timeout (in milliseconds)														         *
     *************************************************************************************************/
    private int m_timeout;

    /*************************************************************************************************
     * Constructor                                                                                   *
     *************************************************************************************************/
	public BeaconLocationDiscoverer(HttpClient httpClient,  Beacon beacon, int timeout) {
		if (httpClient == null) {
			throw new IllegalArgumentException("httpClient");
		}
		if (beacon == null) {
			throw new IllegalArgumentException("beacon");
		}
		this.m_httpClient = httpClient;
		this.m_beacon = beacon;
		// The timeout goes straight to Thread.join, where 0 means waiting with no limit and a
		// negative value makes call() throw IllegalArgumentException.
		this.m_timeout = timeout;
	}

    /*************************************************************************************************
     * This function is taken from the Callable Interface.                                           *
     *                                                                                               *
     * Sends a HEAD request to the beacon URL within the timeout and returns the status of the       *
     * lookup operation.                                                                             *
     *************************************************************************************************/
	public SingleBeaconResult call() throws Exception {

		// The worker writes this object, and this thread reads it only after a completed join.
		final SingleBeaconResult result = new SingleBeaconResult();
		result.beacon = m_beacon;
		
		final HttpHead head = new HttpHead(m_beacon.url.toExternalForm());
		// The request runs on its own thread so the wait can be bounded by m_timeout even if
		// execute blocks.
		Thread networkThread = new Thread(new Runnable() {
			
			public void run() {
				try {
					
					HttpResponse response = m_httpClient.execute(head, new BasicHttpContext());
					// A null response leaves only the beacon set, so bStatus is not set to true.
					if(response != null)
					{
						int status = response.getStatusLine().getStatusCode();
						result.statusCode = status; // record the actual status code for info

						// A 3xx answer such as 302 counts as success; the Location header is
						// optional, and a missing one leaves redirectLocation unset.
						if (status >= HttpStatus.SC_MULTIPLE_CHOICES && status < HttpStatus.SC_BAD_REQUEST) {

                            // Redirect: record the target, resolving a relative path against the beacon URL
                            Header locationHeader = response.getFirstHeader(RedirectLocationHeader);
                            if (locationHeader != null) {
                                String redirectLocation = locationHeader.getValue();
                                // A path-only location keeps the beacon's protocol, host and port,
                                // so location /login on a port-8080 beacon points at /login on
                                // that host and port. When the beacon URL has no port, getPort()
                                // returns -1 and the rebuilt URL also has none.
                                if (redirectLocation.startsWith("/")) {
                                    result.redirectLocation = new String(new URL(m_beacon.url.getProtocol(), m_beacon.url.getHost(), m_beacon.url.getPort(), redirectLocation).toExternalForm()); 
                                }
                                else {
                                    result.redirectLocation = redirectLocation;
                                }
                            }
                            result.bStatus = true;
                        } 
						else if ((status >= HttpStatus.SC_UNAUTHORIZED && status <= HttpStatus.SC_FORBIDDEN) || 
								(status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES)) {
							
							// 401 to 403 count like 2xx here; a 404 or 500 keeps its statusCode
							// but not bStatus.
							result.bStatus = true;
						}
					}	
				} catch (Exception e) {
					m_logger.e("Caught exception " + e.toString() + " during beacon lookup for " + m_beacon.url.toExternalForm());
					// The exception is stored on the result so the caller can tell a failed lookup
					// from a negative status.
					result.e = e;
				}
			}
		});
		
		// Run the function and join it.
		networkThread.start();
		
	    try {
	    	networkThread.join(m_timeout);
	    	if (networkThread.isAlive()) {
	    		m_logger.e("Beacon lookup for " + m_beacon.url.toExternalForm() + " timed out.Aborting operation");
	    		// Aborting releases the blocking network call, which an interrupt alone may not
	    		// do; the worker is then interrupted and the timeout reported as a
	    		// TimeoutException.
	    		head.abort();
	            networkThread.interrupt();
	            return failedResult(new TimeoutException());
	    	}
		} catch (InterruptedException e) {
			m_logger.e("Caught InterruptedException while waiting to join on network thread");
	        // Interrupted waiting for thread. 
			head.abort();
			networkThread.interrupt();
			// Restores this thread's interrupt flag, which was cleared when InterruptedException
			// was thrown, so code above call() can still see it.
			Thread.currentThread().interrupt();
			return failedResult(e);
		}
	    
		return result;
	}

	/**
	 * Builds a new result rather than reusing the worker's, which may still change; statusCode and
	 * redirectLocation keep their defaults.
	 */
	private SingleBeaconResult failedResult(Exception e) {
		SingleBeaconResult failed = new SingleBeaconResult();
		failed.beacon = m_beacon;
		failed.bStatus = false;
		failed.e = e;
		return failed;
	}

}

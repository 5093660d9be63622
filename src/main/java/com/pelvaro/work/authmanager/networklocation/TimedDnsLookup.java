package com.pelvaro.work.authmanager.networklocation;

import com.pelvaro.work.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TimedDnsLookup {

    public InetAddress inetAddr = null;

    private final static Logger m_logger = Logger.getLogger(TimedDnsLookup.class);

    /**
     * getByName doesn't support timeout. 
     * This method does dns resolve within timeout, and returns an address
     * or null if timeout.
     */
    public InetAddress resolveServerAddressWithTimeout(final String host, int timeout) {
	Thread dnsLookupThread = new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    inetAddr = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
		    // We will handle null inetAddr properly
		}
	    }
	});

	dnsLookupThread.start();

	try {
	    long l = timeout;
	    dnsLookupThread.join(l);
	    if (dnsLookupThread.isAlive()) {
	      m_logger.d("TimedDnsLookup timed out");
	      dnsLookupThread.interrupt();
	    }
	} catch (InterruptedException e) {
	}
	return inetAddr;
    }

}

package com.pelvaro.work.authmanager.networklocation;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.ConnectivityUtils;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.pelvaro.work.util.httputilities.HttpConstants;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;

/**
 * This class is responsible for determining whether a user is on the
 * companies network or outside it given the URLs to check. It
 * accesses beacon URLs to determine whether it is inside or outside the
 * companies network.
 * 
 * If both internal and external beaconlists are configured the processing is
 * as follows; 1. Check via DNS whether the internal beacons can be reached at
 * all. 2. If so, check internal beacons; if one is reached the client is
 * INSIDE. 3. Otherwise check externalBeacons; if one is reached the client is
 * OUTSIDE
 * 
 * If only inside beaconlists are configured, then client is inside company's
 * network. Otherwise the client is outside.
 */
public class NetworkLocationDiscoveryUtil {
    /**
     * Enumeration to indicate Network Location
     */
    public enum NetworkLocation {
	Unknown, Inside, Outside, PayWall, Found
    }

    private static final int THREAD_COUNT = 4;
    private static final String NonExistentSubdomain = "NonExistingSubDomain6a1e1a4c.";
    private ExecutorService m_executor;
    private final static Logger m_logger = Logger
	    .getLogger(NetworkLocationDiscoveryUtil.class);

    public NetworkLocationDiscoveryUtil() {
	m_executor = Executors.newFixedThreadPool(THREAD_COUNT);
    }

    public NetworkLocation getLocation(
	    DSClientExecutionContext aDSClientExecutionContext,
	    ArrayList<Beacon> aInternalBeaconList, int aInsideTimeoutMilliSec,
	    ArrayList<Beacon> aExternalBeaconList, int aOutsideTimeoutMilliSec) {
	NetworkLocation loc = NetworkLocation.Unknown;
	boolean bExternalListConfigured, bInternalListConfigured;

	bExternalListConfigured = (null != aExternalBeaconList && !aExternalBeaconList
		.isEmpty()) ? true : false;
	bInternalListConfigured = (null != aInternalBeaconList && !aInternalBeaconList
		.isEmpty()) ? true : false;
	if (bExternalListConfigured && bInternalListConfigured) {
	    // Check network availability. If network is not available,
	    // return Unknown.
	    boolean isNetworkAvailable = (aDSClientExecutionContext
		    .getApplicationContext() == null || ConnectivityUtils
		    .isOnline(aDSClientExecutionContext
			    .getApplicationContext()));
	    if (isNetworkAvailable) {
		if (m_executor.isShutdown()) {
		    m_executor = Executors.newFixedThreadPool(THREAD_COUNT);
		}
		HttpClient httpClient;
		try {
		    httpClient = HttpClientHelper
			.createHttpClientWhichAcceptsUserSelectedCerts(HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT, HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT,
				null);
		} catch (GeneralSecurityException e) {
		    m_logger.e("Caught " + e.toString());
		    return loc;
		}

		if (!canBeInside(aDSClientExecutionContext,
			aInternalBeaconList, aInsideTimeoutMilliSec)) {
		    loc = processBeaconForNetworkLocation(
			    aDSClientExecutionContext, httpClient,
			    aExternalBeaconList, aOutsideTimeoutMilliSec);
		    loc = (loc == NetworkLocation.Found) ? NetworkLocation.Outside
			    : loc;
		} else {
		    loc = processBeaconForNetworkLocation(
			    aDSClientExecutionContext, httpClient,
			    aInternalBeaconList, aInsideTimeoutMilliSec);
		    if (loc == NetworkLocation.Found) {
			loc = NetworkLocation.Inside;
		    } else if (!aDSClientExecutionContext.isCancelled()) {
			loc = processBeaconForNetworkLocation(
				aDSClientExecutionContext, httpClient,
				aExternalBeaconList,
				aOutsideTimeoutMilliSec);
			loc = (loc == NetworkLocation.Found) ? NetworkLocation.Outside
				: loc;
		    }
		}
		m_executor.shutdownNow();
	    }
	} else {
	    if (bInternalListConfigured) {
		// Inside beaconlist
		loc = NetworkLocation.Inside;
	    } else if (bExternalListConfigured) {
		loc = NetworkLocation.Outside;
	    } else {
		// default to OUTSIDE
		loc = NetworkLocation.Outside;
	    }
	}
	return loc;
    }

    // Lookup domain name in internal beaconlists and check whether a
    // nonexistent subdomain of it resolves to a different address.
    // If it resolves to the same address, we have an OpenDNS environment.
    private boolean canBeInside(
	    DSClientExecutionContext aDSClientExecutionContext,
	    ArrayList<Beacon> aInternalBeacons, int aInsideTimeoutMilliSec) {
	boolean bCanBeInside = false;
	for (Beacon beacon : aInternalBeacons) {
	    // If cancelled or already found inside, no more searching
	    if (aDSClientExecutionContext.isCancelled() || bCanBeInside) {
		continue;
	    }
	    String hostname = beacon.url.getHost();
	    TimedDnsLookup lookup = new TimedDnsLookup();

	    InetAddress addrBeacon = lookup.resolveServerAddressWithTimeout(
		    hostname, aInsideTimeoutMilliSec);
	    if (null != addrBeacon
		    && !aDSClientExecutionContext.isCancelled()) {
		InetAddress addrNonExistent = new TimedDnsLookup()
			.resolveServerAddressWithTimeout(NonExistentSubdomain
				+ hostname, aInsideTimeoutMilliSec);
		if (null != addrNonExistent) {
		    if (!addrBeacon.equals(addrNonExistent)) {
			m_logger.d("OpenDNS case: nonexistent subdomain resolved, " +
				"but addresses are different from beacon address.");
			bCanBeInside = true;
		    } else {
			m_logger.d("OpenDNS case: nonexistent subdomain resolved, but" +
				" addresses are the same with beacon address. " +
				"This is false-positive case.");
		    }
		} else {
		    m_logger.d("Nonexistent can't be resolved. This is not an OpenDNS case.");
		    bCanBeInside = true;
		}
	    }
	}
	return bCanBeInside;
    }

    private NetworkLocation processBeaconForNetworkLocation(
	    DSClientExecutionContext aDSClientExecutionContext,
	    HttpClient httpClient, ArrayList<Beacon> aBeaconList,
	    int aLookUpTimeout) {
	NetworkLocation retLocation = NetworkLocation.Unknown;
	HashMap<Beacon, Integer> statusSuccessMap = new HashMap<Beacon, Integer>();
	HashMap<Beacon, String> redirectMap = new HashMap<Beacon, String>();
	HashMap<Beacon, Exception> failureMap = new HashMap<Beacon, Exception>();
	ArrayList<Future<SingleBeaconResult>> futures = new ArrayList<Future<SingleBeaconResult>>();
	CompletionService<SingleBeaconResult> ecs = new ExecutorCompletionService<SingleBeaconResult>(
		m_executor);

	for (Beacon beaconInstance : aBeaconList) {
	    m_logger.d("Examining beacon " + beaconInstance.url.toExternalForm());

	    BeaconLocationDiscoverer detector = new BeaconLocationDiscoverer(
		    httpClient, beaconInstance, aLookUpTimeout);

	    futures.add(ecs.submit(detector));
	}

	for (int i = 0; i < aBeaconList.size()
		&& !aDSClientExecutionContext.isCancelled(); i++) {
	    try {
		m_logger.d("Getting beacon result");
		SingleBeaconResult result = ecs.take().get();
		if (result != null) {
		    if (false == result.bStatus || result.e != null) {
			String error = "Beacon lookup for "
				+ result.beacon.url.toExternalForm()
				+ " failed with exception "
				+ (result.e == null ? " no exception" : result.e.toString());
			m_logger.e(error);
			failureMap.put(result.beacon, result.e);
		    } else if (!TextUtils.isEmpty(result.redirectLocation)) {
			m_logger.d("redirect detected to "
				+ result.redirectLocation + " for "
				+ result.beacon.url.toExternalForm());
			redirectMap.put(result.beacon, result.redirectLocation);
		    }

		    else {
			statusSuccessMap.put(result.beacon, result.statusCode);
			m_logger.d("Received single successful lookup for "
				+ result.beacon.url.toExternalForm() +
				" cancelling other lookups");

			// Cancel all requests
			for (Future<SingleBeaconResult> f : futures) {
			    f.cancel(true);
			}

			break;
		    }
		}
	    } catch (ExecutionException e) {
		m_logger.d("Caught " + e.toString());
	    } catch (InterruptedException e) {
		m_logger.d("Caught " + e.toString());
		Thread.currentThread().interrupt();
		break;
	    }
	}

	// Evaluate the collected results unless cancelled
	if (!aDSClientExecutionContext.isCancelled()) {
	    m_logger.d("Completed beacon lookups - examing results...");
	    if (failureMap.size() == aBeaconList.size()) {
		m_logger.d("All beacon queries returned failures");
		retLocation = NetworkLocation.Unknown;
	    }
	    // Evaluate redirects- if all of them went to the same URL then
	    // we assume we are behind a captive portal
	    else if (redirectMap.size() == aBeaconList.size()) {
		String redirect = redirectMap.get(aBeaconList.get(0));
		boolean bAllRedirectsAreToSameURL = false;

		Set<Map.Entry<Beacon, String>> entrySet = redirectMap.entrySet();
		for (Map.Entry<Beacon, String> entry : entrySet) {
		    if (entry.getValue().equals(redirect)) {
			bAllRedirectsAreToSameURL = true;
		    } else {
			bAllRedirectsAreToSameURL = false;
			break;
		    }
		}

		if (bAllRedirectsAreToSameURL) {
		    m_logger.d("All redirects went to the same location - assuming that this is a paywall");
		    retLocation = NetworkLocation.PayWall;
		} else {
		    m_logger.d("Some redirects were found but others succeeded - successfully determined location");
		    retLocation = NetworkLocation.Found;
		}
	    } else if (!statusSuccessMap.isEmpty() || !redirectMap.isEmpty()) {
		m_logger.d("At least one lookup succeeded or was redirected - success");
		retLocation = NetworkLocation.Found;
	    } else {
		m_logger.d("No lookups were successful - failed");
	    }
	}
	return retLocation;
    }
}

package com.pelvaro.work.authmanager.networklocation;

import static org.junit.Assert.assertEquals;

import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

/** Inside or outside the company network, from the store's internal and external beacons. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationTest {
    private HttpServer server;
    private String beacon;
    private final DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication());

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        server.start();
        beacon = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static ArrayList<Beacon> beacons(String url, Beacon.BeaconType type) throws Exception {
        return new ArrayList<Beacon>(Arrays.asList(new Beacon(url, type)));
    }

    @Test
    public void reachableInternalBeaconMeansInsideElseOutside() throws Exception {
        assertEquals(NetworkLocation.Inside, new NetworkLocationDiscoveryUtil().getLocation(context,
                beacons(beacon, Beacon.BeaconType.Internal), 2000, beacons(beacon, Beacon.BeaconType.External), 2000));
        assertEquals(NetworkLocation.Outside, new NetworkLocationDiscoveryUtil().getLocation(context,
                beacons("http://store.invalid/", Beacon.BeaconType.Internal), 2000, beacons(beacon, Beacon.BeaconType.External), 2000));
        assertEquals(NetworkLocation.Inside, new NetworkLocationDiscoveryUtil().getLocation(context,
                beacons("http://store.invalid/", Beacon.BeaconType.Internal), 2000, null, 2000));
    }
}

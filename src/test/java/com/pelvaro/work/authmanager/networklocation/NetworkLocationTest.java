package com.pelvaro.work.authmanager.networklocation;

import static org.junit.Assert.assertEquals;

import com.pelvaro.MAM.Android.AuthSSO.MITM.TestCerts;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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

import javax.net.ssl.SSLContext;

/** Inside or outside the company network, from the store's internal and external beacons. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationTest {
    private HttpServer server;
    private HttpsServer tlsServer;
    private String beacon;
    private final DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication());

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpHandler ok = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        };
        server.createContext("/", ok);
        server.start();
        beacon = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // the same beacon over TLS, with a certificate that the device does not trust and the user never accepted
        TestCerts cert = new TestCerts("CN=127.0.0.1", 9);
        SSLContext tls = TestCerts.platformTls("TLS");
        tls.init(cert.keyManagers(), null, null);
        tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/", ok);
        tlsServer.start();
    }

    @After
    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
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

    @Test
    public void beaconWhoseCertificateIsNotTrustedIsNotReached() throws Exception {
        String untrusted = "https://127.0.0.1:" + tlsServer.getAddress().getPort() + "/";
        assertEquals(NetworkLocation.Unknown, new NetworkLocationDiscoveryUtil().getLocation(context,
                beacons(untrusted, Beacon.BeaconType.Internal), 2000, beacons(untrusted, Beacon.BeaconType.External), 2000));
    }
}

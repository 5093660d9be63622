package com.pelvaro.vpn.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the gateway's VPN configuration is fetched (/cfg), saved and read as IVPNConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class VpnConfigurationFetchTest {
    private static final int NET_10_20 = 0x0A140000;
    private final ExecutorService gateway = Executors.newSingleThreadExecutor();
    private ServerSocket server;

    @After
    public void tearDown() throws IOException {
        if (server != null) server.close();
        gateway.shutdownNow();
    }

    /** A one-request gateway on loopback: answers /cfg with the given status and body, returns the request. */
    private Future<String> serveOnce(final String status, final byte[] body) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return gateway.submit(new Callable<String>() {
            public String call() throws IOException {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream req = new ByteArrayOutputStream();
                    while (!req.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) break;
                        req.write(c);
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                    out.flush();
                    return req.toString("ISO-8859-1");
                }
            }
        });
    }

    @Test
    public void fetchesSavesAndReadsTheGatewayConfiguration() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] cfg = ConfigBytes.build(ConfigBytes.SPLIT_TUNNEL_ON, 2, 0,
                new int[][] {{NET_10_20, NET_10_20 | 0xFFFF}}, "corp.example", "lab.example");
        Future<String> request = serveOnce("200 OK", cfg);

        String path = CitrixVpnServiceWrapper.getConfigurationFile(ctx, "127.0.0.1",
                String.valueOf(server.getLocalPort()), "http", "NSC_AAAC=abc", "agent", "7");

        String sent = request.get(5, TimeUnit.SECONDS);
        assertTrue(sent, sent.startsWith("GET /cfg HTTP/1.1\r\n"));
        assertTrue(sent, sent.contains("Cookie: NSC_AAAC=abc\r\n"));
        assertArrayEquals(cfg, Files.readAllBytes(Paths.get(path)));

        IVPNConfiguration config = CitrixVpnServiceWrapper.getConfig(ctx, Files.readAllBytes(Paths.get(path)), "127.0.0.1");
        assertEquals(Arrays.asList("corp.example", "lab.example"), config.getSuffixList());
        assertEquals(Arrays.asList("10.20.0.0/16"), config.getRoutesList());
        assertTrue(config.isInternalURL("10.20.7.1"));
        assertFalse(config.isInternalURL("10.21.0.1"));
        assertTrue(config.isInternalURL("intranet.lab.example"));
        assertFalse(config.isInternalURL("www.example.org"));
    }

    @Test
    public void aRefusedFetchReportsTheGatewayStatus() throws Exception {
        serveOnce("403 Forbidden", new byte[0]);
        try {
            CitrixVpnServiceWrapper.getConfigurationFile(RuntimeEnvironment.getApplication(), "127.0.0.1",
                    String.valueOf(server.getLocalPort()), "http", "NSC_AAAC=abc", "agent", "7");
            fail("403 must fail the fetch");
        } catch (IOException e) {
            // the service falls back to the saved file on this status
            assertTrue(e.getMessage(), e.getMessage().contains("403"));
        }
    }

    @Test
    public void routesLeaveOutTheGatewayAndBadConfigsAreRefused() {
        byte[] cfg = ConfigBytes.build(ConfigBytes.SPLIT_TUNNEL_ON, 1, 0, new int[][] {{NET_10_20, NET_10_20 | 3}});
        IVPNConfiguration config = CitrixVpnServiceWrapper.getConfig(RuntimeEnvironment.getApplication(), cfg, "10.20.0.1");
        assertEquals(Arrays.asList("10.20.0.0/32", "10.20.0.2/31"), config.getRoutesList());

        // split tunnel on without routes, and remote DNS without suffixes
        assertNull(CitrixVpnServiceWrapper.getConfig(RuntimeEnvironment.getApplication(),
                ConfigBytes.build(ConfigBytes.SPLIT_TUNNEL_ON, 1, 0, new int[0][]), "10.20.0.1"));
        assertNull(CitrixVpnServiceWrapper.getConfig(RuntimeEnvironment.getApplication(),
                ConfigBytes.build(0, 2, 0, new int[0][]), "10.20.0.1"));
    }
}

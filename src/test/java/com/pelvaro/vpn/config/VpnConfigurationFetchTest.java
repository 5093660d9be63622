package com.pelvaro.vpn.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import gateway.Gateway;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: the gateway's VPN configuration is fetched (/cfg), saved and read as IVPNConfiguration. */
@RunWith(RobolectricTestRunner.class)
public class VpnConfigurationFetchTest {
    private static final int NET_10_20 = 0x0A140000;
    private Gateway gateway;

    @After
    public void tearDown() throws IOException {
        if (gateway != null) gateway.close();
    }

    /** The gateway stand-in on loopback, serving the configuration; the session, if given, is signed in. */
    private Gateway gateway(byte[] cfg, String session) throws IOException {
        gateway = new Gateway(0, cfg, "CORP\\alice", "s3cret");
        if (session != null) gateway.sessions.put(session, "sb");
        return gateway;
    }

    @Test
    public void fetchesSavesAndReadsTheGatewayConfiguration() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] cfg = ConfigBytes.build(ConfigBytes.SPLIT_TUNNEL_ON, 2, 0,
                new int[][] {{NET_10_20, NET_10_20 | 0xFFFF}}, "corp.example", "lab.example");
        gateway(cfg, "abc");

        String path = CitrixVpnServiceWrapper.getConfigurationFile(ctx, "127.0.0.1",
                String.valueOf(gateway.getPort()), "http", "NSC_AAAC=abc", "agent", "7");

        String sent = gateway.requests.get(0);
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
        gateway(new byte[0], null);
        try {
            CitrixVpnServiceWrapper.getConfigurationFile(RuntimeEnvironment.getApplication(), "127.0.0.1",
                    String.valueOf(gateway.getPort()), "http", "NSC_AAAC=abc", "agent", "7");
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

package com.pelvaro.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import com.pelvaro.vpn.config.ConfigBytes;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.profile.GatewayAccount;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;
import com.pelvaro.work.vpnutils.VpnServiceUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: the app starts the VPN service, which answers through the Messengers, and stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunSupport.ShadowTunBuilder.class, TunSupport.ShadowTunFd.class})
public class VpnServiceStartStopTest {

    @Test
    public void theAppStartsAndStopsTheVpn() throws Exception {
        TunSupport vpn = new TunSupport();
        vpn.start("https://127.0.0.1", ConfigBytes.SPLIT_TUNNEL_ON, new int[][] {{0x0A140000, 0x0A14FFFF}}, "corp.example");

        vpn.awaitEvent("established");
        assertTrue(VpnServiceMessenger.instance().isConnected());
        assertNotNull(CitrixVpnService.getInstance());

        vpn.stop();
        assertFalse(VpnServiceMessenger.instance().isConnected());
        assertNull(CitrixVpnService.getInstance());

        // the app then stops the service and waits for the :Vpn process to go
        VpnServiceUtil.waitForVpnToStop(vpn.ctx);
        Intent stopped = shadowOf((Application) vpn.ctx).getNextStoppedService();
        assertEquals(CitrixVpnServiceWrapper.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void aFullVpnAccountBringsTheVpnUp() throws Exception {
        aFullVpnAccountBringsTheVpnUp(new int[][] {{0x0A140000, 0x0A14FFFF}});
    }

    /** Guards "Mend FileUtils.java": the saved configuration is read whole, not cut at 1 KB. */
    @Test
    public void aFullVpnAccountWithAConfigurationOverOneKilobyteBringsTheVpnUp() throws Exception {
        int[][] routes = new int[60][];
        for (int i = 0; i < routes.length; i++) routes[i] = new int[] {0x0A140000 + (i << 8), 0x0A1400FF + (i << 8)};
        aFullVpnAccountBringsTheVpnUp(routes);
    }

    private static void aFullVpnAccountBringsTheVpnUp(int[][] routes) throws Exception {
        TunSupport vpn = new TunSupport();
        GatewayAccount servers = new GatewayAccount(ConfigBytes.build(ConfigBytes.SPLIT_TUNNEL_ON, 2, TunSupport.TUN_IP,
                routes, "corp.example"));
        try {
            // signed in at the gateway, which gives the full-VPN client: the store is reached through /cvpn
            ProfileData profile = servers.add();
            assertTrue(profile.m_agInfo.isVPNCapable());
            assertTrue(servers.gateway.requests.toString(), servers.gateway.requests.stream().anyMatch(h -> h.startsWith("GET /cgi/setclient?andr ")));
            String store = "/cvpn/http/127.0.0.1:" + new URL(servers.store.base).getPort() + "/Citrix/Roaming/accounts";
            assertTrue(servers.gateway.requests.toString(), servers.gateway.requests.stream().anyMatch(h -> h.startsWith("GET " + store)));

            // as the app does when a managed app asks for the VPN (AuthStateVPN)
            VpnServiceMessenger.instance().registerCallback(vpn.callbacks);
            assertTrue(VpnServiceUtil.launchVpnService(vpn.ctx, profile, new ArrayList<>(Arrays.asList(vpn.ctx.getPackageName())),
                    profile.getKeyManagerData(new DSClientExecutionContext(null, vpn.ctx)), null));
            vpn.startAsked();
            vpn.awaitEvent("established");
            vpn.stop();
        } finally {
            servers.stop();
        }
    }
}

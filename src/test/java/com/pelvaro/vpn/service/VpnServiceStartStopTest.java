package com.pelvaro.vpn.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Message;

import com.pelvaro.vpn.config.ConfigBytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 1: the VPN service starts from the app's intent, answers through the Messengers and stops on request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {TunSupport.ShadowTunBuilder.class, TunSupport.ShadowTunFd.class})
public class VpnServiceStartStopTest {

    @Test
    public void startsThroughMessengersAndStopsOnRequest() throws Exception {
        TunSupport vpn = new TunSupport();
        vpn.start("https://127.0.0.1", "443", ConfigBytes.SPLIT_TUNNEL_ON, new int[][] {{0x0A140000, 0x0A14FFFF}}, "corp.example");

        Message established = vpn.awaitReply(5001);
        assertNotNull("5001 carries the service's Messenger", established.replyTo);
        assertNotNull(CitrixVpnService.getInstance());

        vpn.stop(established.replyTo);
        vpn.awaitReply(5002);
        assertNull(CitrixVpnService.getInstance());
    }
}

package com.pelvaro.work.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** Outside the company network a web link of a gateway account is opened through a one-time URL from the gateway's ticketing service. */
@RunWith(RobolectricTestRunner.class)
public class GatewayOneTimeUrlTest {
    private GatewayAccount servers;

    @Before
    public void start() throws Exception {
        servers = new GatewayAccount();
    }

    @After
    public void stop() throws Exception {
        servers.stop();
    }

    @Test
    public void webLinkGetsAOneTimeUrlThatWorksOnce() throws Exception {
        ProfileData profile = servers.add();
        // as the app list launches a web app (AppManagementController)
        String launch = ProfileHelper.getWebLaunchURL(new DSClientExecutionContext(null, RuntimeEnvironment.getApplication()),
                "http://intranet.invalid/wiki", profile);
        assertTrue(launch, launch.startsWith(servers.address + "/"));
        HttpURLConnection first = (HttpURLConnection) new URL(launch).openConnection();
        first.setInstanceFollowRedirects(false);
        assertEquals(302, first.getResponseCode());
        assertEquals("http://intranet.invalid/wiki", first.getHeaderField("Location"));
        assertEquals(404, ((HttpURLConnection) new URL(launch).openConnection()).getResponseCode());
    }
}

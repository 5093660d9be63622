package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.profile.GatewayAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * A managed app of a gateway account (the gateway stand-in in front of the loopback store) asks
 * MDXProvider to translate an intranet link: a one-time URL from the gateway's ticketing service; it gets the
 * gateways of its profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppGatewayCallsTest
{
    private static final int UID = 10128;

    private GatewayAccount m_servers;

    @Before
    public void start() throws Exception
    {
        m_servers = new GatewayAccount();
    }

    @After
    public void stop() throws Exception
    {
        m_servers.stop();
    }

    @Test
    public void intranetLinkIsTranslatedToAOneTimeGatewayUrl() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_servers.store.installNotes(context, m_servers.add().getProfileRowId(), UID);
        String info = ManagedAppStoreCallsTest.ask(context, UID,
                "content://mdxmdm/getTransLatedUrl?urltorewrite=http://intranet.invalid/wiki&SBCapable=false", null)[0];
        String url = ManagedAppProvidersTest.bundle(info).getString("translatedurl");
        assertTrue(url, url.startsWith(m_servers.address + "/"));

        // the gateways of the app's profile
        String gateways = ManagedAppStoreCallsTest.ask(context, UID, "content://mdxmdm/getAGFQDN", null)[0];
        assertEquals(Arrays.asList(m_servers.address), ManagedAppProvidersTest.bundle(gateways).getStringArrayList("AG_FQDN_LIST"));
    }
}

package com.pelvaro.work.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An account whose server address is the gateway: sign-in there, the account service it names, the store reached through it. */
@RunWith(RobolectricTestRunner.class)
public class GatewayAccountTest {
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
    public void accountIsAddedThroughTheGatewayWithItsAppList() throws Exception {
        ProfileData profile = servers.add();
        assertEquals(servers.address, profile.m_agInfo.getAccessGatewayAddress());
        assertTrue(profile.m_agInfo.isAuthenticated());
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 400 && ApplicationHelper.getApplicationByResourceId(db, profile.getProfileRowId(), "app2") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Notes", ApplicationHelper.getApplicationByResourceId(db, profile.getProfileRowId(), "app2").m_fName);
        // the store was reached through the gateway's session
        assertTrue(servers.gateway.requests.toString(), servers.gateway.requests.stream().anyMatch(h -> h.startsWith("GET /Citrix/Store/resources") && h.contains("NSC_AAAC=")));
    }
}

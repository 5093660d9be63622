package com.pelvaro.work.deliveryservices.sharefiletokenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * A managed app asks AuthenticateToStore for a data SAML token: the token service is the one its
 * store resource names for follow-me data, and the store's assertion names the user and the data
 * client's device; once the store no longer lists the app for it, its token address gives none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class DataSAMLTokenTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    @Test
    public void managedAppGetsTheStoresDataTokenWhileListedForIt() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // the store's data in a folder of its own, to change which apps it signs in to their data
        File data = LoopbackStore.copyOfData();
        m_store = new LoopbackStore(data);
        int profileId = m_store.signIn(context);
        assertTrue("no account", profileId > 0);
        m_store.installNotes(context, profileId, 10126);

        Activity auth = LoopbackStore.authenticateNotes(context,
                new Intent().putExtra("GetDataSAMLToken", true).putExtra("ShareFileDeviceId", "sf-device-7"));
        assertTrue("no answer to the app", auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        String token = shadowOf(auth).getResultIntent().getStringExtra("DataSAMLToken");
        assertTrue(m_store.requests.toString(), m_store.requests.contains("GET /Citrix/Store/resources/app2/datatoken"));
        assertTrue(token, token.contains("<saml:NameID>CORP\\alice</saml:NameID>")
                && token.contains("<saml:AttributeValue>sf-device-7</saml:AttributeValue>"));

        // the store no longer lists Notes for data sign-in: its token address gives no token
        Files.write(new File(data, "datasso.txt").toPath(), new byte[0]);
        int asked = Collections.frequency(m_store.requests, "GET /Citrix/Store/resources/app2/datatoken");
        auth = LoopbackStore.authenticateNotes(context, new Intent().putExtra("GetDataSAMLToken", true));
        assertTrue("no answer to the app", auth.isFinishing());
        assertTrue(Collections.frequency(m_store.requests, "GET /Citrix/Store/resources/app2/datatoken") > asked);
        Intent refused = shadowOf(auth).getResultIntent();
        assertNull(refused == null ? null : refused.getStringExtra("DataSAMLToken"));
    }
}

package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/**
 * A managed app of a signed-in store starts AuthenticateToStore for a result and asks for its
 * policies: the authstate machine runs against the store on loopback and answers the app. The app
 * comes from the store, installed through the install link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class AuthenticateToStoreTest
{
    private static final int UID = 10124;
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    @Test
    public void managedAppGetsItsPoliciesThroughTheStore() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        int profileId = m_store.signIn(context);
        assertTrue("no account", profileId > 0);
        // the store's Notes app, delivered as a managed app and installed
        m_store.installNotes(context, profileId, UID);
        // MDXProvider knows the app by its signer: it registers with the profile that listed it
        String registered = ManagedAppStoreCallsTest.ask(context, UID, "content://mdxmdm/registerWithProfile?pkgId=app2", null)[0];
        assertEquals(profileId, ManagedAppProvidersTest.bundle(registered).getInt("OPT_IN_PROFILE_ID"));

        Activity auth = LoopbackStore.authenticateNotes(context, new Intent().putExtra("GetPolicies", true));
        assertTrue("no answer to the app", auth.isFinishing());
        Intent result = shadowOf(auth).getResultIntent();
        assertNotNull(result);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("SUCCESSFUL", String.valueOf(result.getSerializableExtra("AuthResult")));
        assertTrue(result.getBooleanExtra("LoggedOn", false));
        // the policies come fresh from the store
        assertTrue(m_store.requests.contains("GET /Citrix/Store/policies/app2"));
        assertTrue(result.getStringExtra("Policies"), result.getStringExtra("Policies").contains("<NetworkAccess>NetworkAccessBlocked</NetworkAccess>"));
    }
}

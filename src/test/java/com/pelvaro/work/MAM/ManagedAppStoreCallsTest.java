package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The calls of a managed app that the providers answer by asking the store for the app's profile:
 * the app (Notes, delivered by the loopback store to a signed-in profile) asks through the
 * ContentResolver, the providers run the silent sign-in state machine against the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppStoreCallsTest
{
    private static final int UID = 10127;

    private Context m_context;
    private LoopbackStore m_store;
    private int m_profileId;

    @Before
    public void signIn() throws Exception
    {
        m_context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        m_profileId = m_store.signIn(m_context);
        assertTrue("no account", m_profileId > 0);
        m_store.installNotes(m_context, m_profileId, UID);
    }

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    /**
     * The columns of the first row Notes gets for uri (a blob in Base64), asked on a thread of its
     * own (a provider answers an app on a binder thread) while the main thread runs what the
     * sign-in posts to it.
     */
    private String[] ask(String uri, String selection) throws Exception
    {
        return ask(m_context, UID, uri, selection);
    }

    /** The same for the app under uid. */
    static String[] ask(Context context, int uid, String uri, String selection) throws Exception
    {
        String[] row = row(context, uid, uri, null, selection, 600);
        assertNotNull("no row for " + uri, row);
        return row;
    }

    /**
     * The columns of the first row the app under uid gets for uri, projection and selection (a blob in Base64; null: no
     * cursor or no row), asked on a thread of its own while the main thread runs what the provider posts to it, waiting
     * at most waits steps of 25 ms for the answer.
     */
    static String[] row(final Context context, int uid, final String uri, final String[] projection, final String selection,
            int waits) throws Exception
    {
        final String[][] row = new String[1][];
        Thread app = new Thread(new Runnable() {
            public void run()
            {
                Cursor c = context.getContentResolver().query(Uri.parse(uri), projection, selection, null, null);
                if (c != null && c.moveToFirst())
                {
                    row[0] = new String[c.getColumnCount()];
                    for (int i = 0; i < row[0].length; i++)
                        row[0][i] = c.getType(i) == Cursor.FIELD_TYPE_BLOB
                                ? Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP) : c.getString(i);
                }
                if (c != null)
                    c.close();
            }
        });
        ShadowBinder.setCallingUid(uid);
        app.start();
        for (int i = 0; i < waits && app.isAlive(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            app.join(25);
        }
        ShadowBinder.setCallingUid(android.os.Process.myUid());
        assertFalse("no answer in time to " + uri, app.isAlive());
        return row[0];
    }

    /** One signed-in profile a test class (LoopbackStore): the calls that share it, in one test. */
    @Test
    public void tokenTicketSessionPoliciesAndCertificateComeFromTheStore() throws Exception
    {
        String[] token = ask("content://mdxmdm/dataSAMLToken", "sf-device-7");
        assertTrue(m_store.requests.toString(), m_store.requests.contains("GET /Citrix/Store/resources/app2/datatoken"));
        assertTrue(token[0] + " " + token[1], token[0].contains("<saml:NameID>CORP\\alice</saml:NameID>")
                && token[0].contains("<saml:AttributeValue>sf-device-7</saml:AttributeValue>"));

        assertTrue(ask("content://mdxmdm/staTicket", null)[0].startsWith("STA"));

        assertEquals("0", ask("content://com.pelvaro.work.MAMProvider/p4?0=3", null)[0]);

        // a refresh with new policies: the store's policies for Notes
        String refreshed = ask("content://mdxmdm/appRefresh?policyRefresh=true", null)[0];
        assertTrue(m_store.requests.toString(), m_store.requests.contains("GET /Citrix/Store/policies/app2"));
        String policies = ManagedAppProvidersTest.bundle(refreshed).getString("Policies");
        assertTrue(policies, policies.contains("Blocked"));

        // policies that name a client certificate: the store's certificate for the app
        String named = "<PolicyMetadata><Policies><CertificateLabel>notes-cert</CertificateLabel></Policies></PolicyMetadata>";
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(m_context);
        ApplicationHelper.updateMAMPoliciesForPackageName(db, LoopbackStore.NOTES, m_profileId, named);
        MobileAppManagementHelper.updateMAMAppPolicies(db, LoopbackStore.NOTES, m_profileId, named);
        String cert = ask("content://mdxmdm/getAppCert", null)[0];
        assertTrue(m_store.requests.toString(), m_store.requests.contains("POST /Citrix/Store/clientcert"));
        assertNotNull(ManagedAppProvidersTest.bundle(cert).getByteArray("CertBlob"));
    }
}

package com.pelvaro.work.deliveryservices.keymanagementservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.webview.ShadowWebIconDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * A managed app asks AuthenticateToStore for its file encryption keys: the key management service
 * named in the account record makes the app's vault secret on the store, and the secrets are kept
 * in the entropy secret vault, from which the same key comes the next time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class EncryptionKeysTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    private byte[] askForKey(Context context) throws Exception
    {
        Activity auth = LoopbackStore.authenticateNotes(context, new Intent().putExtra("GetEncryptionKeys", true));
        assertTrue("no answer to the app", auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        return shadowOf(auth).getResultIntent().getByteArrayExtra(LoopbackStore.NOTES);
    }

    @Test
    public void appKeyIsMadeByTheStoreThenReadFromTheVault() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        int profileId = m_store.signIn(context);
        assertTrue("no account", profileId > 0);
        m_store.installNotes(context, profileId, 10125);
        // the device id that the keys are bound to: only MDM enrolment records it (EnrollClient.postEnroll), and on an
        // enrolled device a managed app comes by the management server's push, which its stand-in doesn't make
        WorkUtils.setDeviceId(context, "device-1");

        byte[] key = askForKey(context);
        assertNotNull("no key for the app's vault", key);
        assertEquals(1, Collections.frequency(m_store.requests, "POST /Citrix/Store/keys/vault"));
        assertNotNull(EntropySecretVault.getValue(context, "EncryptionKeys-1-" + profileId + "-" + LoopbackStore.NOTES));

        assertArrayEquals(key, askForKey(context));
        assertEquals(1, Collections.frequency(m_store.requests, "POST /Citrix/Store/keys/vault"));
    }
}

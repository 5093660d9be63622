package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import mgmtserver.ManagementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Guards "Mend ProfileHelper.java": once the store asks to keep the secrets under the user's own secret, the next
 * sign-in with the password (an account without a PIN) keeps them under it. A class of its own: the app keeps
 * the vaults process-wide, so the changed keying would reach the first runs of FirstRunTest's other cases.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class SecretsUnderPasswordTest
{
    @Test
    public void passwordSignInKeepsSecretsUnderThePasswordOnceAsked() throws Exception
    {
        AndroidDatabaseHelper.deleteDatabase(RuntimeEnvironment.getApplication());
        File data = LoopbackStore.copyOfData();
        LoopbackStore store = new LoopbackStore(data);
        ManagementServer discovery = FirstRunTest.startDiscovery();
        try
        {
            Intent next = FirstRunTest.firstRun(store);
            int profileId = next.getIntExtra("accountDBRowIdIntentKey", -1);
            AllInOneActivity main = FirstRunTest.mainScreen(next);
            ProfileData profile = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(main), profileId);
            assertFalse(profile.m_account.isUserEntropyFlagEnabled());

            // the store now asks for it; the user signs off and signs in again with the password
            Files.write(new File(data, "passcode.txt").toPath(), "ENCRYPT_SECRETS_USING_PASSCODE=true\n".getBytes(StandardCharsets.UTF_8));
            main.findViewById(R.id.sign_off_button).performClick();
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, FirstRunTest.waitForStarted(main)).setup().get();
            FirstRunTest.connect(signIn);
            FirstRunTest.idleUntil(() -> signIn.findViewById(R.id.CollectSecondEditText) != null);
            ((EditText) signIn.findViewById(R.id.CollectSecondEditText)).setText("s3cret");
            signIn.findViewById(R.id.logon_ftuaddacount).performClick();
            FirstRunTest.idleUntil(() -> profile.isLoggedIn());
            FirstRunTest.idleUntil(() -> profile.m_account.isUserEntropyFlagEnabled());
            assertTrue("not signed in again", profile.isLoggedIn());
            assertTrue("the secrets are not kept under the password", profile.m_account.isUserEntropyFlagEnabled());
        }
        finally
        {
            store.stop();
            discovery.close();
        }
    }
}

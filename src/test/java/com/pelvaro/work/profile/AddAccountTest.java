package com.pelvaro.work.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.Constants;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.Result;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.deliveryservices.policyservice.DSPoliciesResult;
import com.pelvaro.work.deliveryservices.asynctasks.result.DSSubscriptionParams;
import com.pelvaro.work.deliveryservices.storeservice.asynctask.DSSubscriptionTask;
import com.pelvaro.work.deliveryservices.storeservice.asynctask.result.DSSubscribeTaskResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.profile.management.asynctasks.AddAccountTask;
import com.pelvaro.work.profile.management.asynctasks.params.AddAccountTaskParams;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Executor;

/** Adding a store account (account record, branding, discovery, end points, sign-in, device registration), its app list, subscribing to an app, its policies and ticket. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    private LoopbackStore store;
    private final Object[] outcome = new Object[1];
    private AndroidDatabaseHelper db;

    @Before
    public void start() throws Exception {
        store = new LoopbackStore();
        // The helper and the profile cache are process-wide: start from this test's own database.
        AndroidDatabaseHelper.deleteDatabase(RuntimeEnvironment.getApplication());
        ProfileManager.getInstance().deleteAllProfiles();
        db = AndroidDatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        store.stop();
    }

    private void addAccount(String password) throws Exception {
        outcome[0] = runAddAccountTask(new AccountInputData(new URL(store.base + "/Citrix/Store"), store.base,
                Constants.ServerType.DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE, "alice", password, "CORP", null, null, null));
    }

    /** Runs AddAccountTask with the input, as the add-account screen does; returns what its callback got. */
    static Object runAddAccountTask(AccountInputData input) throws Exception {
        final Object[] outcome = new Object[1];
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IUIActivityCallback ui = new IUIActivityCallback() {
            public int startActivityAndWaitForResult(Intent intent) { return 0; }
            public void launchActivity(Intent intent) { }
            public void runOnUiThread(IUIActivityThreadRunnable runnable) { }
            public Activity getVisibleActivity() { return activity; }
        };
        new AddAccountTask(ui, RuntimeEnvironment.getApplication(), null, new AddAccountTask.AddAccountTaskCallback() {
            public void onAccountCreationSucceeded(Intent intent) { outcome[0] = intent; }
            public void onAccountCreationFailed(Result result) { outcome[0] = result; }
            public void onAccountCreationOfflinePasswordRequired(PreAccountCreationData data) { outcome[0] = data; }
            public void onAccountCreationCancelled() { outcome[0] = "cancelled"; }
        }).executeOnExecutor(new Executor() {
            public void execute(Runnable r) { r.run(); }
        }, new AddAccountTaskParams(activity, input));
        shadowOf(Looper.getMainLooper()).idle();
        return outcome[0];
    }

    /** Adds the account and waits (bounded) for the app list the profile refreshes in the background. */
    private ProfileData addAccountWithApps() throws Exception {
        addAccount("s3cret");
        assertTrue(outcome[0] instanceof Result ? String.valueOf(((Result) outcome[0]).getStatus()) : String.valueOf(outcome[0]), outcome[0] instanceof Intent);
        int rowId = ((Intent) outcome[0]).getIntExtra("accountDBRowIdIntentKey", -1);
        ProfileData profile = ProfileManager.getInstance().getProfile(rowId);
        assertNotNull(profile);
        for (int i = 0; i < 400 && ApplicationHelper.getApplicationByResourceId(db, rowId, "app2") == null; i++) {
            Thread.sleep(100);
        }
        return profile;
    }

    @Test
    public void accountIsAddedWithItsAppListAndAnAppSubscribed() throws Exception {
        ProfileData profile = addAccountWithApps();
        assertTrue(store.requests.toString(), store.requests.contains("POST /Citrix/Auth/ExplicitForms/AuthenticateAttempt"));
        assertEquals("dev-1", profile.getDeviceManagementInfo().m_deviceId);
        assertArrayEquals(Files.readAllBytes(new File("stubs/storeserver/data/branding/header.png").toPath()),
                BrandingResourceHelper.getBrandingImage(db, BrandingResourceHelper.ImageType.Header, profile.getProfileRowId()));
        assertEquals("Mail", ApplicationHelper.getApplicationByResourceId(db, profile.getProfileRowId(), "app1").m_fName);
        assertEquals("Notes", ApplicationHelper.getApplicationByResourceId(db, profile.getProfileRowId(), "app2").m_fName);

        Application app = ApplicationHelper.getApplicationByResourceId(db, profile.getProfileRowId(), "app1");
        final Object[] result = new Object[1];
        new DSSubscriptionTask(null, RuntimeEnvironment.getApplication(), null, null, new DSSubscriptionTask.DSSubscriptionCallback() {
            public void onSubscriptionCancelled(ProfileData data) { }
            public void onSubscriptionFailed(DSSubscribeTaskResult r, ProfileData data) { result[0] = r.getStatus(); }
            public void onSubscriptionSucceeded(DSSubscribeTaskResult r, ProfileData data) { result[0] = r.m_result; }
        }, profile).executeOnExecutor(new Executor() {
            public void execute(Runnable r) { r.run(); }
        }, new DSSubscriptionParams(app.m_id, DSSubscriptionTask.UpdateTypeSubscribe, DSSubscriptionTask.UpdateModeMerge, RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(String.valueOf(result[0]), result[0] instanceof DSSubscriptionResult);
        assertEquals("subscribed", ((DSSubscriptionResult) result[0]).subscriptionResponse.status);
        assertEquals("subscribed", ApplicationHelper.getApplication(db, app.m_id).m_dSSubscriptionStatus);

        // The app's policies and its STA ticket, with the store token the account holds.
        DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication());
        DSPoliciesResult policies = profile.getPolicyServiceClient(context).GetPolicy(context, "app1");
        assertTrue(policies.isPolicyConfigured());
        assertTrue(IOUtils.toString(policies.getEntityContent(), "UTF-8").contains("<NetworkAccess>NetworkAccessTunneled</NetworkAccess>"));
        assertTrue(profile.getSTATicketServiceClient(context).GetSTATicket(context, "app1").startsWith("STA"));
    }
}

package com.pelvaro.work.deliveryservices.mdmservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.work.MAM.ManagedAppProvidersTest;
import com.pelvaro.work.activities.AppManagementWorkerActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.deliveryservices.storeservice.SubscriptionUpdateDto;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.webview.ShadowWebIconDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * On a device enrolled with the MDM server, the app-management screen asks the store's MDM
 * service (named in the account record) to update an installed managed app, and to remove it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class MDMAppRequestsTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    /** The app-management screen with the action: finished. */
    private static void work(Intent action) throws Exception
    {
        action.setClass(RuntimeEnvironment.getApplication(), AppManagementWorkerActivity.class);
        AppManagementWorkerActivity worker = Robolectric.buildActivity(AppManagementWorkerActivity.class, action).setup().get();
        FirstRunTest.connect(worker);
        for (int i = 0; i < 400 && !worker.isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("the screen did not finish", worker.isFinishing());
    }

    @Test
    public void enrolledDeviceAsksTheMDMServiceToInstallAndUninstall() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        m_store = new LoopbackStore();
        int profileId = m_store.signIn(context);
        assertTrue("no account", profileId > 0);
        // enrolled with the MDM server (as EnrollClient records it); Notes installed and subscribed
        WorkUtils.setMDMEnrolled(context, true);
        Application notes = null;
        for (int i = 0; i < 400 && notes == null; i++)
        {
            // the app list the sign-in fetches
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            notes = ApplicationHelper.getApplicationByResourceId(AndroidDatabaseHelper.getHelper(context), profileId, "app2");
        }
        ManagedAppProvidersTest.installPackage(context, LoopbackStore.NOTES, 10127);
        DSClientExecutionContext ds = new DSClientExecutionContext(null, context);
        ProfileManager.getInstance().getProfile(profileId).getStoreServiceClient(ds).Subscribe(ds, notes.m_dsSubscriptionUrl,
                new SubscriptionUpdateDto(SubscriptionUpdateDto.UpdateTypeSubscribe, SubscriptionUpdateDto.UpdateModeMerge, null));

        work(new Intent("AppInstall").putExtra("store", "7f3a").putExtra("user", "alice")
                .putExtra("appURL", m_store.base + "/Citrix/Store/resources/app2"));
        assertTrue(m_store.requests.toString(), m_store.mdmApps.contains("app2"));

        work(new Intent("AppUnInstall").putExtra("profileId", String.valueOf(profileId)).putExtra("appRowId", String.valueOf(notes.m_id)));
        // after the MDM enrolment check of the uninstall's preconditions
        assertTrue(m_store.requests.contains("GET /Citrix/Store/mdm/device/enrollment"));
        assertTrue(m_store.requests.contains("POST /Citrix/Store/mdm/app/uninstall"));
        assertFalse(m_store.mdmApps.contains("app2"));
    }
}

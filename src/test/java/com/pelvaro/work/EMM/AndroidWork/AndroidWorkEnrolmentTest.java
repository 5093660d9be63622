package com.pelvaro.work.EMM.AndroidWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.configuration.AdminFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import mgmtserver.ManagementServer;

/**
 * Enrolment into an Android-work profile: the enrolment's details go with the request to make a
 * managed profile; in the profile, the silent enrolment checks the user at the management server,
 * the Google account is added, and the enrolment finishes by starting the server link.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidWorkEnrolmentTest
{
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private final Application m_app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream m_serverOut = new ByteArrayOutputStream();
    private ManagementServer m_server;

    @Before
    public void startServer() throws Exception
    {
        m_server = new ManagementServer(0, false, "alice", "s3cret", null, null, new PrintStream(m_serverOut, true));
        new Thread(m_server).start();
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(m_app);
        shadowOf(m_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        // the system's provisioning screen
        ResolveInfo provisioning = new ResolveInfo();
        provisioning.activityInfo = new ActivityInfo();
        provisioning.activityInfo.packageName = "com.android.managedprovisioning";
        provisioning.activityInfo.name = "ProvisioningActivity";
        shadowOf(m_app.getPackageManager()).addResolveInfoForIntent(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioning);
    }

    @After
    public void stopServer() throws Exception
    {
        // ends the enrolment thread that waits for the server's certificate
        KernelService.enrollPendingQueue.offer(false);
        m_server.close();
    }

    /** The request for a managed profile, made from what the enrolment hands on (EnrollClient.enroll's extras). */
    private Intent provisioningRequest()
    {
        Bundle enrolment = new Bundle();
        enrolment.putString("upn", "alice");
        enrolment.putString("ip", LOOPBACK);
        enrolment.putInt("port", m_server.getPort());
        enrolment.putString("path", "zdm");
        enrolment.putBoolean("usePortSSL", false);
        enrolment.putString("password", "s3cret");
        enrolment.putBoolean("checkUser", true);
        enrolment.putBoolean("checkServer", true);
        ManageProvisioningActivity manage = Robolectric.buildActivity(ManageProvisioningActivity.class,
                new Intent(m_app, ManageProvisioningActivity.class).putExtras(enrolment)).setup().get();
        assertTrue(manage.isFinishing());
        return shadowOf(manage).getNextStartedActivity();
    }

    @Test
    public void provisioningAsksForAManagedProfileWithTheEnrolment()
    {
        Intent request = provisioningRequest();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.getAction());
        assertEquals(m_app.getPackageName(), request.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME));
        PersistableBundle admin = (PersistableBundle) request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("alice", admin.getString("upn"));
        assertEquals(m_server.getPort(), admin.getInt("port"));
        // flags: 0 for true, 1 for false
        assertEquals(1, admin.getInt("usePortSSL"));
        assertEquals(0, admin.getInt("checkUser"));
    }

    @Test
    public void silentEnrolmentInTheProfileAddsTheAccountAndEnrols() throws Exception
    {
        Intent request = provisioningRequest();
        // the profile is made: the app owns it and is told so with the admin extras; it starts its launcher,
        // which hands them to the silent enrolment
        shadowOf((DevicePolicyManager) m_app.getSystemService(DevicePolicyManager.class))
                .setProfileOwner(AndroidWorkProvider.getComponentName(m_app));
        new AdminFunction().onProfileProvisioningComplete(m_app, new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                        (PersistableBundle) request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)));
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, shadowOf(m_app).getNextStartedActivity()).setup().get();
        final Intent[] next = new Intent[1];
        FirstRunTest.idleUntil(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(SilentEnrollmentActivity.class.getName(), next[0].getComponent().getClassName());
        final SilentEnrollmentActivity silent = Robolectric.buildActivity(SilentEnrollmentActivity.class, next[0]).setup().get();
        next[0] = null;
        FirstRunTest.idleUntil(() -> (next[0] = shadowOf(silent).getNextStartedActivity()) != null);
        assertNotNull(m_serverOut.toString(), next[0]);
        assertTrue(m_serverOut.toString().contains("check login: user=alice accepted"));
        assertEquals(AddAccountActivity.class.getName(), next[0].getComponent().getClassName());

        // the user adds the Google account on the system's screen
        shadowOf(AccountManager.get(m_app)).addAuthenticator("com.google");
        Robolectric.buildActivity(AddAccountActivity.class, next[0]).setup();
        shadowOf(AccountManager.get(m_app)).addAccount(new Account("alice", "com.google"));
        final Intent[] service = new Intent[1];
        FirstRunTest.idleUntil(() -> (service[0] = shadowOf(m_app).getNextStartedService()) != null);
        assertNotNull(service[0]);
        assertEquals(KernelService.class.getName(), service[0].getComponent().getClassName());
        assertEquals("s3cret", service[0].getStringExtra("pass"));
    }
}

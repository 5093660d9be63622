package com.pelvaro.work.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceAndAppIdParams;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckTaskResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executor;

/** Outside the company network the device check of a gateway account goes to the gateway (AGDeviceCheckClient). */
@RunWith(RobolectricTestRunner.class)
public class GatewayDeviceCheckTest {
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
    public void deviceStateComesFromTheGateway() throws Exception {
        ProfileData profile = servers.add();
        String deviceId = profile.getDeviceManagementInfo().m_deviceId;
        servers.gateway.deviceStates.put(deviceId, "Lock");
        final DSDeviceStateCheckTaskResult[] result = new DSDeviceStateCheckTaskResult[1];
        // as the app launch check starts it (AsyncTaskLauncher.launchDSDeviceStateCheckWithDeviceAndAppIdAsyncTask)
        new DSDeviceStateCheckTask(null, RuntimeEnvironment.getApplication(), null, profile, null, new DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback() {
            public void onDeviceStateCheckSucceeded(ProfileData p, DSDeviceStateCheckTaskResult r) { result[0] = r; }
            public void onDeviceStateCheckFailedOrCancelled(ProfileData p, DSDeviceStateCheckTaskResult r) { result[0] = r; }
        }).executeOnExecutor(new Executor() {
            public void execute(Runnable r) { r.run(); }
        }, new DSDeviceStateCheckTaskWithDeviceAndAppIdParams(null, deviceId, "app1", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(result[0].asyncTaskResult), DeviceManagementConstants.DeviceState.Lock, result[0].m_deviceCheckResult.deviceState);
    }
}

package com.tellelin.avenger.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tellelin.avenger.configuration.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broadcasts that nothing but the manifest's receiver turns into a start of the agent. */
@RunWith(RobolectricTestRunner.class)
public class KernelServiceStarterTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent startedBy(String action) {
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootAlarmAndRestartStartTheAgent() {
		Intent wake = startedBy(Alarm.WAKEUP_INTENT);
		assertEquals(KernelService.class.getName(), wake.getComponent().getClassName());
		assertTrue(wake.getBooleanExtra("wakeup", false));

		Intent boot = startedBy(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(KernelService.class.getName(), boot.getComponent().getClassName());
		assertFalse(boot.getBooleanExtra("wakeup", true));

		Intent restart = startedBy("Intent.ACTION_MONITOR_STOP");
		assertEquals(KernelService.class.getName(), restart.getComponent().getClassName());
	}
}

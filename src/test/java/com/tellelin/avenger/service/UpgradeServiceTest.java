package com.tellelin.avenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvaro.work.profile.GatewayAccount;
import com.tellelin.avenger.monitor.Monitor;
import com.tellelin.avenger.receiver.UpgradeBroadCastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {
	private final Application ctx = RuntimeEnvironment.getApplication();

	@Test
	public void startAfterAnUpgradeFetchesTheFlagsAndStoresTheStatus() throws Exception {
		// a LocalBroadcastManager left by an earlier test in this sandbox holds that test's application
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		ServerSocket s = new ServerSocket(0); // a loopback port nobody answers on: the discovery fails soft
		int closedPort = s.getLocalPort();
		s.close();
		ShadowSystemProperties.override("log.dev.Tellelin.AD.testURL", "http://127.0.0.1:" + closedPort + "/discovery");
		Monitor app = (Monitor) ctx;
		PackageInfo installed = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
		String version = installed.versionName;
		int code = installed.versionCode;
		// an earlier install, 0.9.0, started once: the app stored its version
		installed.versionName = "0.9.0";
		installed.versionCode = 0;
		app.onCreate();
		GatewayAccount gateway = new GatewayAccount();
		try {
			gateway.add();
			// the manifest's version installed over it; the app starts again
			installed.versionName = version;
			installed.versionCode = code;
			app.onCreate();
			Intent started;
			do {
				started = shadowOf(app).getNextStartedService();
			} while (started != null && !UpgradeService.class.getName().equals(started.getComponent().getClassName()));
			assertNotNull("no upgrade check", started);
			assertEquals("127.0.0.1:" + gateway.gateway.getPort(), started.getStringExtra(UpgradeService.EXTRA_PARAM_SERVER_NAME));

			// Android starts the service the app asked for; its status reaches the receiver the app registered
			Robolectric.buildService(UpgradeService.class, started).create().startCommand(0, 1);
			SharedPreferences prefs = ctx.getSharedPreferences(UpgradeBroadCastReceiver.UPGRADE_STATUS_PREFS, 0);
			for (int i = 0; i < 600 && !prefs.contains(UpgradeService.BROADCAST_UPGRADE_STATUS); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(prefs.getBoolean(UpgradeService.BROADCAST_UPGRADE_STATUS, false));
		} finally {
			gateway.stop();
		}
	}
}

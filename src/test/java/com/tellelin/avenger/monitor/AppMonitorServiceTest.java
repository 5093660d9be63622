package com.tellelin.avenger.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.tellelin.avenger.AppBlockView;
import com.melveren.npcommon.services.FileCommand;
import com.melveren.npcommon.services.FileServiceHandler;
import com.tellelin.avenger.manager.ManagerFile;
import com.tellelin.avenger.manager.ServerLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorServiceTest {
	private static final String GAME = "com.example.game";
	private final Application ctx = RuntimeEnvironment.getApplication();

	@Test
	public void blackListedAppInFrontIsBlocked() throws Exception {
		// the server puts the policy file; the file command reloads the monitor and starts it
		FileCommand put = new FileCommand(3);
		put.setPath(new File(ctx.getFilesDir(), MonitorConfParse.APP_CONTROL_CONFIG + ".xml").getPath());
		put.setContent(("<appcontrol><appcatalog><whitelist></whitelist><blacklist><name>" + GAME + "</name></blacklist></appcatalog>"
				+ "<enforceblacklist>true</enforceblacklist><enforcewhitelist>false</enforcewhitelist>"
				+ "<dorestart>true</dorestart><prevent_uninstall>false</prevent_uninstall></appcontrol>").getBytes());
		ServerLink server = new ServerLink(ctx);
		new ManagerFile(ctx, server, ServerLink.command(new FileServiceHandler(put)));
		assertEquals(AppMonitorService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
		assertEquals(Collections.singletonList(GAME), Monitor.getHandle().getBlacklist());

		// the game is a launcher app and is in front
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = GAME;
		launcher.activityInfo.name = GAME + ".Main";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(main, launcher);
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(GAME, 4242, null);
		front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(front));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(GAME, GAME + ".Main");
		shadowOf(am).setTasks(Collections.singletonList(task));

		AppMonitorService.setBootComplete();
		ServiceController<AppMonitorService> service = Robolectric.buildService(AppMonitorService.class).create();
		Intent blocked = null;
		for (int i = 0; i < 200 && blocked == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			blocked = shadowOf(ctx).getNextStartedActivity();
		}
		assertNotNull(blocked);
		assertEquals(AppBlockView.class.getName(), blocked.getComponent().getClassName());
		assertEquals(GAME, blocked.getStringExtra("Line"));
		assertEquals(GAME, AppBlockView.packageName);
		Monitor.getHandle().setDorestart("false");
		service.destroy();
	}
}

package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.melveren.npcommon.services.ShellCommand;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.tellelin.avenger.configuration.Installer;
import com.tellelin.avenger.configuration.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ManagerShellTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);

	private ShellCommand answer() throws Exception {
		return ((ShellServiceHandler) server.last()).getCommand();
	}

	@Test
	public void storeLinkOpensTheStoreAndAnswersOk() throws Exception {
		ShellCommand install = new ShellCommand(2);
		install.setPath("");
		install.setParameters("");
		install.setData("market://details?id=com.example.notes");
		install.setReference(41L);
		new ManagerShell(ctx, server, ServerLink.command(new ShellServiceHandler(install)));

		Intent store = shadowOf(ctx).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.notes", store.getDataString());
		assertEquals(0, answer().getStatus());
		assertEquals(Long.valueOf(41), answer().getReference());
	}

	@Test
	public void apkGoesToTheSystemInstallerAndAMissingApkFails() throws Exception {
		File apk = new File(Environment.getExternalStorageDirectory(), "notes.apk");
		apk.getParentFile().mkdirs();
		new FileOutputStream(apk).close();
		Intent installer = install("%98%\\notes.apk", 51);
		assertEquals(Installer.class.getName(), installer.getComponent().getClassName());
		Installer screen = Robolectric.buildActivity(Installer.class, installer).create().get();
		Intent system = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", system.getType());
		assertEquals(apk.getPath(), system.getData().getPath());

		server.answers.clear();
		shadowOf(ctx).clearNextStartedActivities();
		assertNull(install("%98%\\gone.apk", 52)); // queued behind the running install
		Robolectric.buildActivity(Installer.class).create(); // the installer takes the next one
		assertEquals(1, answer().getStatus());
		assertEquals(Long.valueOf(52), answer().getReference());
	}

	private Intent install(String path, long reference) throws Exception {
		ShellCommand cmd = new ShellCommand(2);
		cmd.setPath("");
		cmd.setParameters(path);
		cmd.setExpandParameter(true);
		cmd.setData("notes");
		cmd.setReference(reference);
		new ManagerShell(ctx, server, ServerLink.command(new ShellServiceHandler(cmd)));
		return shadowOf(ctx).getNextStartedActivity();
	}

	@Test
	public void commandRunsInTheShellActivityAndItsExitCodeIsAnswered() throws Exception {
		assertEquals(0, run("echo hello", 7));
		assertEquals(1, run("ls /no/such/folder", 8));
	}

	private long run(String commandLine, long reference) throws Exception {
		server.answers.clear();
		ShellCommand cmd = new ShellCommand(0);
		cmd.setPath(commandLine);
		cmd.setParameters("");
		cmd.setReference(reference);
		new ManagerShell(ctx, server, ServerLink.command(new ShellServiceHandler(cmd)));
		Intent started = shadowOf(ctx).getNextStartedActivity();
		assertEquals(Shell.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(Shell.class, started).create();
		ShellCommand answer = answer();
		assertEquals(Long.valueOf(reference), answer.getReference());
		return answer.getStatus();
	}
}

package com.tellelin.avenger.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.avenger.R;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.enroll.Authentication;
import com.tellelin.avenger.gui.MDMUIManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;

import mgmtserver.ManagementServer;

/**
 * The agent as the app runs it, linked to the management server stand-in: the server, the agent's
 * settings, KernelService started with a connection request, and its end after each test.
 */
public abstract class AgentLinkTestBase {
	protected static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
	protected final Context ctx = RuntimeEnvironment.getApplication();
	protected final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
	protected ManagementServer server;
	protected KernelService service;
	protected ServerSocket echo;
	/** The discovery service that enrol points the app at. */
	private ManagementServer discovery;

	/** The server stand-in, the agent's settings (server, schedule, tunnels) and an enrolled user. */
	protected void startServer(String commands, int tunnelPort) throws Exception {
		File file = null;
		if (commands != null) {
			file = File.createTempFile("commands", ".txt");
			Files.write(file.toPath(), commands.getBytes("UTF-8"));
		}
		server = new ManagementServer(0, false, "alice", "secret", file, echo == null ? null
				: Collections.singletonMap("echo", LOOPBACK + ":" + echo.getLocalPort()), new PrintStream(serverOut, true));
		new Thread(server).start();
		ctx.getSharedPreferences("FileConn", 0).edit().putString("ip", LOOPBACK).putInt("port", server.getPort())
				.putString("path", "zdm").putBoolean("usePortSSL", false).putBoolean("useProxy", false).commit();
		ctx.getSharedPreferences("FileConfig", 0).edit().putInt("AlwaysOn", 1).putInt("pingDelay", 1)
				.putInt("noRoamingConnection", 0).putInt("noRoamingTunnels", 0)
				.putInt("Tunnels\\echo\\Type", 1).putInt("Tunnels\\echo\\Port", tunnelPort).commit();
		WorkUtils.setMDMEnrolled(ctx, true);
		GenericSecretVault.create(ctx);
		GenericSecretVault.setStringValue(ctx, "username", "alice");
	}

	/**
	 * Enrolment from the app's start against a new server stand-in (TLS, found through the discovery service) that
	 * then sends these commands (or none): the launcher's first-run screen, the server's address typed, user alice
	 * and password secret given, the device admin granted, the agent linked and sent its certificate: the main
	 * screen that enrolment then opens.
	 */
	protected Intent enrol(String commands) throws Exception {
		File file = null;
		if (commands != null) {
			file = File.createTempFile("commands", ".txt");
			Files.write(file.toPath(), commands.getBytes("UTF-8"));
		}
		server = new ManagementServer(0, true, "alice", "secret", file, null, new PrintStream(serverOut, true));
		new Thread(server).start();
		discovery = new ManagementServer(0, false, "alice", "secret", null, null, new PrintStream(serverOut, true));
		new Thread(discovery).start();
		ShadowSystemProperties.override("log.dev.Tellelin.AD.testURL", "http://" + LOOPBACK + ":" + discovery.getPort() + "/discovery/api/p?host=" + LOOPBACK + "&port=" + server.getPort());
		FTUActivity ftu = next(Robolectric.buildActivity(LauncherActivity.class).setup().get(), FTUActivity.class);
		((EditText) ftu.findViewById(R.id.emailOrServerAddress)).setText(LOOPBACK + ":" + server.getPort());
		ftu.findViewById(R.id.logon_ftu).performClick();
		Authentication screen = next(next(ftu, MDMUIManager.class), Authentication.class);
		for (int i = 0; i < 400 && screen.findViewById(R.id.password_ftuaddaccount) == null; i++, Thread.sleep(25)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		((EditText) screen.findViewById(R.id.username_ftuaddaccount)).setText("alice");
		((EditText) screen.findViewById(R.id.password_ftuaddaccount)).setText("secret");
		screen.findViewById(R.id.logon_ftuaddacount).performClick();
		Intent main = FirstRunTest.waitForStarted(linkUp(screen));
		assertNotNull(serverOut.toString(), main);
		assertEquals(AllInOneActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	/** The screen that from started next, once it is there: of the class expected. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent next = FirstRunTest.waitForStarted(from);
		assertNotNull(serverOut.toString(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(expected, next).setup().get();
		FirstRunTest.connect(a);
		return a;
	}

	/**
	 * Android grants the device admin that enrolment (from) asks for; the agent started then links to the server:
	 * the enrolment's screen that goes on from there.
	 */
	protected Activity linkUp(Activity from) throws Exception {
		AdminFunction.Controller controller = next(from, AdminFunction.Controller.class);
		Intent ask = shadowOf(controller).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(ctx, AdminFunction.class));
		shadowOf(controller).receiveResult(ask, Activity.RESULT_OK, null);
		Intent agent = null;
		for (int i = 0; i < 400 && agent == null; i++, Thread.sleep(25)) {
			shadowOf(Looper.getMainLooper()).idle();
			agent = shadowOf(controller.getApplication()).getNextStartedService();
		}
		assertNotNull(serverOut.toString(), agent);
		service = Robolectric.buildService(KernelService.class, agent).create().startCommand(0, 1).get();
		// the agent's first pass may take a while under the JVM
		boolean up = serverSaid("login accepted") || serverSaid("login accepted") || serverSaid("login accepted");
		assertTrue(serverOut.toString(), up);
		return controller;
	}

	protected void startAgent(String password) {
		Intent up = new Intent(ctx, KernelService.class).putExtra("up", true).putExtra("pass", password);
		service = Robolectric.buildService(KernelService.class, up).create().startCommand(0, 1).get();
	}

	protected boolean serverSaid(String s) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (serverOut.toString().contains(s)) {
				return true;
			}
		}
		return false;
	}

	@After
	public void stop() throws Exception {
		// The agent's communication thread never ends by itself: an empty tunnel list makes its
		// next pass fail, then its error handling, which ends the thread.
		if (service != null) {
			KernelService.tunnelList = null;
			// an agent without a schedule from the server waits for a wake-up
			service.wakeUp();
			service.communicationThread.join(10000);
			KernelService.tunnelList = new java.util.ArrayList<com.tellelin.avenger.tunnel.TunnelInstance>();
			// as in a new process, the next start reads its configuration
			KernelService.configChanged = true;
			assertFalse(service.communicationThread.isAlive());
		}
		if (server != null) {
			server.close();
		}
		if (echo != null) {
			echo.close();
		}
		if (discovery != null) {
			discovery.close();
		}
		// the app's process ends: the crypto providers it put first go with it, and its next start
		// puts them first again (Robolectric puts the platform's TLS first for each test)
		for (Provider p : Security.getProviders()) {
			if (p.getClass().getName().startsWith("com.pelvaro.")) {
				Security.removeProvider(p.getName());
			}
		}
		Field installed = SecurityUtil.class.getDeclaredField("initSuccessful");
		installed.setAccessible(true);
		installed.setBoolean(null, false);
		// and so do the certificate paths and keys it read from its data folder: each test's device has one of its own
		for (String kept : new String[] { "PDA_STORE", "ZSA_STORE", "SP_STORE", "AG_STORE", "clientCert", "key", "agClientCert", "agKey" }) {
			Field f = Cert.class.getDeclaredField(kept);
			f.setAccessible(true);
			f.set(null, null);
		}
	}
}

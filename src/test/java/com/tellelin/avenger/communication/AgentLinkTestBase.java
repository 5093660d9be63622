package com.tellelin.avenger.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.om.impl.RegistryValueImpl;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.FTUAddAccountActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.avenger.R;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.enroll.Authentication;
import com.tellelin.avenger.ewrs.RemoteSupportService;
import com.tellelin.avenger.gui.MDMUIManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mgmtserver.ManagementServer;

/**
 * The agent as the app runs it, linked to the management server stand-in: the server, the user's
 * enrolment from the app's start, the agent that enrolment starts, and its end after each test.
 */
public abstract class AgentLinkTestBase {
	protected static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
	protected final Context ctx = RuntimeEnvironment.getApplication();
	protected final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
	protected ManagementServer server;
	protected KernelService service;
	protected ServerSocket echo;
	/** The discovery service that startDiscovery points the app at. */
	private ManagementServer discovery;
	/** Whether the server that enrolOverTls starts makes the enrolling device a shared one (ManagementServer.shared). */
	protected boolean shared;

	/**
	 * The agent's configuration at the server, value name (a tunnel's under "Tunnels\\NAME\\") to DWORD: its
	 * schedule (always on, a ping a second, also when roaming); startServer adds the echo tunnel.
	 */
	protected final Map<String, Integer> configuration = new LinkedHashMap<String, Integer>();
	{
		configuration.put("AlwaysOn", 1);
		configuration.put("pingDelay", 1);
		configuration.put("noRoamingConnection", 0);
		configuration.put("noRoamingTunnels", 0);
	}

	/**
	 * The server stand-in, which sends the agent its configuration (with the echo tunnel, type 1, on the port) at
	 * each login, as the registry values that the agent keeps, before these commands.
	 */
	protected void startServer(String commands, int tunnelPort) throws Exception {
		configuration.put("Tunnels\\echo\\Type", 1);
		configuration.put("Tunnels\\echo\\Port", tunnelPort);
		List<CommandAndKey> values = new ArrayList<CommandAndKey>();
		for (Map.Entry<String, Integer> e : configuration.entrySet()) {
			int name = e.getKey().lastIndexOf('\\');
			RegistryValueImpl value = new RegistryValueImpl(e.getKey().substring(name + 1));
			value.setDWORD(e.getValue());
			values.add(new CommandAndKey(CommandAndKey.ADD_VALUE, "HKEY_LOCAL_MACHINE\\SOFTWARE\\Melveren\\NPC"
					+ (name < 0 ? "" : "\\" + e.getKey().substring(0, name)), value));
		}
		String registry = "REGISTRY " + hex(new ConfigCommandHandler(new RegistryCommand(values)));
		File file = File.createTempFile("commands", ".txt");
		Files.write(file.toPath(), (registry + "\n" + (commands != null ? commands : "")).getBytes("UTF-8"));
		server = new ManagementServer(0, false, "alice", "secret", file, echo == null ? null
				: Collections.singletonMap("echo", LOOPBACK + ":" + echo.getLocalPort()), new PrintStream(serverOut, true));
		new Thread(server).start();
	}

	/** The user enrols from the app's start with the server's address; the agent then links to the server. */
	protected void startAgent() throws Exception {
		link(enrol());
	}

	/** Enrolment from the app's start up to the device admin granted: the agent's start that enrolment asks Android for. */
	protected Intent enrol() throws Exception {
		Activity enrolment = logOn(enrolScreen(firstRun(), "http://" + LOOPBACK + ":" + server.getPort() + "/zdm"), "secret");
		return granted(next(enrolment, AdminFunction.Controller.class));
	}

	/**
	 * The server asks the enrolled agent for a remote-support tunnel to the port (type 0: the agent adds
	 * 1024 to the configured port), without the user's prompt: the remote-support server that the agent
	 * starts for it, as Android starts it, once it runs.
	 */
	protected ServiceController<RemoteSupportService> remoteSupport(int port) throws Exception {
		configuration.put("Tunnels\\rs\\Type", 0);
		configuration.put("Tunnels\\rs\\Port", port - 1024);
		startServer(remoteSupportRequest(), 0);
		startAgent();
		ServiceController<RemoteSupportService> rs = Robolectric.buildService(RemoteSupportService.class, startedService(RemoteSupportService.class)).create().startCommand(0, 1);
		for (int i = 0; i < 1500 && !RemoteSupportService.isRunning(); i++) {
			Thread.sleep(20);
		}
		// the screens that enrolment opened are behind
		while (shadowOf((Application) ctx).getNextStartedActivity() != null) {
		}
		return rs;
	}

	/** The start of the service that the app asks Android for, once it asks (the app's other services passed over). */
	protected Intent startedService(Class<?> service) throws InterruptedException {
		Intent started = null;
		for (int i = 0; i < 1200 && started == null; i++, Thread.sleep(25)) {
			for (Intent next; (next = shadowOf((Application) ctx).getNextStartedService()) != null;) {
				if (service.getName().equals(next.getComponent().getClassName())) {
					started = next;
				}
			}
		}
		assertNotNull(serverOut.toString(), started);
		return started;
	}

	/** The server's commands: half a second after the login, the request for a remote-support tunnel (the "rs" tunnel). */
	protected static String remoteSupportRequest() throws Exception {
		ServiceDataHandler.isClient = false; // the server's side of the wire
		TunnelServiceHandler ask = new TunnelServiceHandler();
		ask.setRequestNewTunnelAuth("rs", 5, "helpdesk", "", false);
		return "WAIT 500\nTUNNEL_MANAGEMENT " + hex(ask) + "\n";
	}

	/** A command's service data as the server's commands file gives it: hex digits. */
	protected static String hex(IPacketDataHandler h) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : h.toByteArray()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** Android starts the agent as enrolment asked. */
	protected void link(Intent agent) {
		service = Robolectric.buildService(KernelService.class, agent).create().startCommand(0, 1).get();
	}

	/** The start of the next screen that {@code from} starts, once it starts: the screen expected. */
	protected Intent started(Activity from, Class<?> expected) throws Exception {
		Intent next = FirstRunTest.waitForStarted(from);
		assertNotNull(serverOut.toString(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The next screen that {@code from} starts, set up. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		T a = Robolectric.buildActivity(expected, started(from, expected)).setup().get();
		FirstRunTest.connect(a);
		return a;
	}

	/** The app's start: the launcher opens the first-run screen. */
	protected FTUActivity firstRun() throws Exception {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		return next(launcher, FTUActivity.class);
	}

	/** The address typed on the first-run screen and Next: the enrolment screen. */
	protected Authentication enrolScreen(FTUActivity ftu, String address) throws Exception {
		return enrolScreen(typed(ftu, address));
	}

	/** The address typed on the first-run screen and Next: the same screen. */
	private static FTUActivity typed(FTUActivity ftu, String address) {
		((EditText) ftu.findViewById(R.id.emailOrServerAddress)).setText(address);
		ftu.findViewById(R.id.logon_ftu).performClick();
		return ftu;
	}

	/** The enrolment screen that the first-run screen opens, once it shows its fields. */
	private Authentication enrolScreen(FTUActivity ftu) throws Exception {
		return fields(next(next(ftu, MDMUIManager.class), Authentication.class));
	}

	/** The enrolment screen, once it shows its fields. */
	protected static Authentication fields(Authentication screen) throws Exception {
		for (int i = 0; i < 1600 && screen.findViewById(R.id.password_ftuaddaccount) == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen;
	}

	protected Activity logOn(Authentication screen, String password) throws Exception {
		return logOn(screen, "alice", password);
	}

	/** The user (null: left as the app fills it) and password given on the enrolment screen, which then logs on. */
	protected Activity logOn(Authentication screen, String user, String password) throws Exception {
		if (user != null) {
			((EditText) screen.findViewById(R.id.username_ftuaddaccount)).setText(user);
		}
		((EditText) screen.findViewById(R.id.password_ftuaddaccount)).setText(password);
		screen.findViewById(R.id.logon_ftuaddacount).performClick();
		return screen;
	}

	/**
	 * Enrolment from the app's start against a new server stand-in (TLS, found through the discovery service) that
	 * then sends these commands (or none): the server's address typed, user alice and password secret given, the
	 * device admin granted, the agent linked and sent its certificate: the main screen that enrolment then opens.
	 */
	protected Intent enrolOverTls(String commands) throws Exception {
		return started(enrolOverTls(commands, "alice", "alice", "secret", null), AllInOneActivity.class);
	}

	/**
	 * The same enrolment (no commands) against a server whose server info names the store, by the store's user
	 * CORP\alice and password s3cret: the store's add-account screen that enrolment then opens signs in with them by
	 * itself: the main screen that it opens, once it lists the store's apps.
	 */
	protected AllInOneActivity enrolWithStore(LoopbackStore store) throws Exception {
		Activity controller = enrolOverTls(null, "alice@CORP", "CORP\\alice", "s3cret", store.base);
		// the enrolment finishes (the server's certificate), then looks the store up
		Intent add = started(controller, FTUAddAccountActivity.class);
		FTUAddAccountActivity screen = Robolectric.buildActivity(FTUAddAccountActivity.class, add).setup().get();
		Intent main = FirstRunTest.waitForStarted(screen);
		assertNotNull("adding the store's account went nowhere", main);
		return FirstRunTest.mainScreen(main);
	}

	/**
	 * Enrolment over TLS, the user typed and the password given, against a server that knows the user by the name that
	 * the app sends it (CORP\alice as alice@CORP) and names the store (or none): the enrolment's screen that goes on
	 * from there.
	 */
	private Activity enrolOverTls(String commands, String known, String user, String password, String store) throws Exception {
		File file = null;
		if (commands != null) {
			file = File.createTempFile("commands", ".txt");
			Files.write(file.toPath(), commands.getBytes("UTF-8"));
		}
		server = new ManagementServer(0, true, known, password, file, null, new PrintStream(serverOut, true)).store(store);
		if (shared) {
			server.shared();
		}
		new Thread(server).start();
		startDiscovery(known, password);
		FTUActivity ftu = typed(firstRun(), LOOPBACK + ":" + server.getPort());
		if (store != null) {
			// a server that names a store asks whether to enrol the device too: the user says yes
			AlertDialog ask = FirstRunTest.waitForAlert();
			assertNotNull(serverOut.toString(), ask);
			assertEquals(ftu.getString(R.string.mdmEnrollementOptional), String.valueOf(shadowOf(ask).getMessage()));
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		return linkUp(logOn(enrolScreen(ftu), user, password));
	}

	/**
	 * The discovery service that the app's setting names (a management server stand-in, plain, that knows the user by
	 * the name given and the password), asked about the server: the server whose certificate the app is to pin.
	 */
	protected void startDiscovery(String known, String password) throws Exception {
		discovery = new ManagementServer(0, false, known, password, null, null, new PrintStream(serverOut, true));
		new Thread(discovery).start();
		discoveryAt(discovery, "p?host=" + LOOPBACK + "&port=" + server.getPort());
	}

	/** The discovery service that the app's setting names: a management server stand-in (plain), asked the query. */
	protected static void discoveryAt(ManagementServer d, String query) {
		ShadowSystemProperties.override("log.dev.Tellelin.AD.testURL", "http://" + LOOPBACK + ":" + d.getPort() + "/discovery/api/" + query);
	}

	/**
	 * Android grants the device admin that enrolment (from) asks for; the agent started then links to the server:
	 * the enrolment's screen that goes on from there.
	 */
	protected Activity linkUp(Activity from) throws Exception {
		AdminFunction.Controller controller = next(from, AdminFunction.Controller.class);
		link(granted(controller));
		// the agent's first pass may take a while under the JVM
		boolean up = serverSaid("login accepted");
		assertTrue(serverOut.toString(), up);
		return controller;
	}

	/** Android grants the device admin that the enrolment's controller asks for: the agent's start that enrolment then asks for. */
	private Intent granted(AdminFunction.Controller controller) throws Exception {
		Intent ask = shadowOf(controller).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(ctx, AdminFunction.class));
		shadowOf(controller).receiveResult(ask, Activity.RESULT_OK, null);
		Intent agent = null;
		for (int i = 0; i < 1200 && agent == null; i++, Thread.sleep(25)) {
			shadowOf(Looper.getMainLooper()).idle();
			agent = shadowOf(controller.getApplication()).getNextStartedService();
		}
		assertNotNull(serverOut.toString(), agent);
		return agent;
	}

	protected boolean serverSaid(String s) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (serverOut.toString().contains(s)) {
				return true;
			}
		}
		return false;
	}

	@After
	public void stop() throws Exception {
		// ends an enrolment thread still waiting for the server's certificate
		KernelService.enrollPendingQueue.offer(false);
		// The agent's communication thread never ends by itself: an empty tunnel list makes its
		// next pass fail, then its error handling, which ends the thread.
		if (service != null) {
			KernelService.tunnelList = null;
			// an agent without a schedule from the server waits for a wake-up
			service.wakeUp();
			service.communicationThread.join(10000);
			KernelService.tunnelList = new java.util.ArrayList<com.tellelin.avenger.tunnel.TunnelInstance>();
			// as in a new process, no link until the next start, which reads its configuration
			KernelService.configChanged = true;
			KernelService.shtp = null;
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

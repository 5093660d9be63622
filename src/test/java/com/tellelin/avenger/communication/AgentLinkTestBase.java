package com.tellelin.avenger.communication;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.securityutils.SecurityUtil;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
	}
}

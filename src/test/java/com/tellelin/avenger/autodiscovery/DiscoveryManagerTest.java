package com.tellelin.avenger.autodiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import mgmtserver.ManagementServer;

/** The server found from an e-mail address, asked of the discovery service the setting names. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
	private ManagementServer server;

	@After
	public void stop() throws Exception {
		server.close();
	}

	private ServerInfo discover(String email) throws Exception {
		ShadowSystemProperties.override("log.dev.Tellelin.AD.testURL",
				"http://" + LOOPBACK + ":" + server.getPort() + "/discovery/api/p?upn=" + email.replace("@", "%40"));
		// discovery runs off the main thread only
		return Executors.newSingleThreadExecutor().submit(() -> DiscoveryManager.getServerInfo(email, 10)).get();
	}

	@Test
	public void emailAddressGivesTheServerAndUnknownOnesFail() throws Exception {
		server = new ManagementServer(0, false, "alice", "secret", null, null, new PrintStream(new ByteArrayOutputStream()));
		new Thread(server).start();

		ServerInfo info = discover("alice@example.com");
		assertEquals(LOOPBACK, info.getHost());
		assertEquals(server.getPort(), info.getPort());
		assertEquals("/zdm", info.getTenant());
		assertFalse(info.getCheckServerCert());

		try {
			discover("bob@example.com");
			throw new AssertionError("an unknown address was discovered");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof DiscoveryException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Not found"));
		}
	}
}

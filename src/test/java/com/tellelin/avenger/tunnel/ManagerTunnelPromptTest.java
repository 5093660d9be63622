package com.tellelin.avenger.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tellelin.avenger.communication.AgentLinkTestBase;
import com.tellelin.avenger.enroll.Dialogue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A remote-support tunnel that the server asks for: the agent asks the user through Dialogue, and
 * on the user's yes connects the tunnel to the local remote-support port and answers the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerTunnelPromptTest extends AgentLinkTestBase {

	@Test
	public void serverTunnelWaitsForTheUsersYes() throws Exception {
		// the local remote-support port (the remote-support web server itself is part of another job)
		echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		echo.setSoTimeout(15000);
		// a remote-support tunnel (type 0: the agent adds 1024 to its port) with the user's prompt
		configuration.put("Tunnels\\rs\\Type", 0);
		configuration.put("Tunnels\\rs\\Port", echo.getLocalPort() - 1024);
		configuration.put("RSprompt", 1);
		startServer(remoteSupportRequest(), 0);
		startAgent();

		Intent prompt = null;
		for (int i = 0; i < 400 && prompt == null; i++, Thread.sleep(100)) {
			Intent next = shadowOf((Application) ctx).getNextStartedActivity();
			if (next != null && Dialogue.class.getName().equals(next.getComponent().getClassName())) {
				prompt = next;
			}
		}
		assertNotNull(serverOut.toString(), prompt);
		assertEquals("helpdesk", prompt.getStringExtra("user"));
		assertEquals(Dialogue.PROMPT_REMOTE, Dialogue.errorCode);
		// the user's yes, as the prompt's OK button gives it (Robolectric's showDialog prepares the
		// dialog before creating its content, so the prompt's text view is not there yet)
		ManagerTunnel.RESPONSE_DIALOGUE = ManagerTunnel.RESPONSE_DIALOGUE_OK;

		try (Socket local = echo.accept()) {
			assertTrue(local.isConnected());
		}
		assertTrue(serverOut.toString(), serverSaid("answer TUNNEL_MANAGEMENT 01 05"));
	}
}

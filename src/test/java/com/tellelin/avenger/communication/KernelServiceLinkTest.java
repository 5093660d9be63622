package com.tellelin.avenger.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.pelvaro.work.activities.ConnectionState;
import com.tellelin.avenger.R;
import com.tellelin.avenger.gui.NPNotification;
import com.tellelin.avenger.gui.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server link as the app runs it: KernelService, started by enrolment, logs in
 * to the management server stand-in through SHTP, pings it on its schedule, carries a tunnel and
 * shows what the server notifies.
 */
@RunWith(RobolectricTestRunner.class)
public class KernelServiceLinkTest extends AgentLinkTestBase {

	@Test
	public void logsInAndPings() throws Exception {
		startServer(null, 0);
		startAgent();

		assertTrue(serverOut.toString(), serverSaid("login accepted"));
		assertTrue(serverOut.toString(), serverSaid("answer PING"));
		assertEquals(ConnectionState.STATE_CONNECTED, KernelService.connectionState);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		startServer(null, 0);
		Intent agent = enrol();
		// the user's password changes at the server after enrolment
		server.password("changed");
		link(agent);

		assertTrue(serverOut.toString(), serverSaid("login refused"));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification error = null;
		for (int i = 0; i < 200 && error == null; i++, Thread.sleep(100)) {
			error = shadowOf(nm).getNotification(NPNotification.ERROR_ID);
		}
		assertNotNull(error);
		assertEquals(ctx.getString(R.string.connection_refused), shadowOf(error).getContentText());
		assertFalse(serverOut.toString().contains("answer PING"));
	}

	@Test
	public void tunnelCarriesTcpToTheServerSide() throws Exception {
		echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try (Socket s = echo.accept()) {
					InputStream in = s.getInputStream();
					for (int c; (c = in.read()) >= 0;) {
						s.getOutputStream().write(c);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		int tunnelPort;
		try (ServerSocket free = new ServerSocket(0)) {
			tunnelPort = free.getLocalPort();
		}
		startServer(null, tunnelPort);
		startAgent();
		assertTrue(serverOut.toString(), serverSaid("login accepted"));

		try (Socket app = new Socket(LOOPBACK, tunnelPort)) {
			app.setSoTimeout(10000);
			app.getOutputStream().write("hello\n".getBytes("US-ASCII"));
			byte[] back = new byte[6];
			for (int n = 0; n < 6;) {
				n += app.getInputStream().read(back, n, 6 - n);
			}
			assertEquals("hello\n", new String(back, "US-ASCII"));
		}
		assertTrue(serverOut.toString(), serverSaid("tunnel 1 freed"));
	}

	@Test
	public void serverNotificationOpensTheNotificationScreen() throws Exception {
		SimpleRequestCommand cmd = new SimpleRequestCommand(SimpleRequestServiceHandler.CMD_REQ);
		cmd.setFunctionCode(SimpleRequestServiceHandler.FUNC_NOTIFICATION);
		cmd.setId(7);
		cmd.setBuffer(";Device check at noon".getBytes("UTF-8"));
		startServer("WAIT 500\nSIMPLE_REQUEST " + hex(new SimpleRequestServiceHandler(cmd)) + "\n", 0);
		startAgent();
		assertTrue(serverOut.toString(), serverSaid("sent SIMPLE_REQUEST"));

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = null;
		for (int i = 0; i < 400 && shown == null; i++, Thread.sleep(100)) {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if ("Device check at noon".equals(String.valueOf(shadowOf(n).getContentText()))) {
					shown = n;
				}
			}
		}
		assertNotNull(shown);
		// the agent acknowledges the notification to the server
		assertTrue(serverOut.toString(), serverSaid("answer SIMPLE_REQUEST 01 05 00 00 00 07"));

		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		assertEquals("Device check at noon", ((TextView) screen.findViewById(R.id.notification_text)).getText().toString());
	}
}

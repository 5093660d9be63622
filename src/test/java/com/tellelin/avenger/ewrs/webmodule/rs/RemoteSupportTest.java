package com.tellelin.avenger.ewrs.webmodule.rs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tellelin.avenger.communication.AgentLinkTestBase;
import com.tellelin.avenger.configuration.ReadConfig;
import com.tellelin.avenger.ewrs.RemoteSupportService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The remote-support server that the agent starts for the management server's remote-support
 * tunnel, used on loopback as a technician uses it: "/<command>.req" requests taken over by
 * RemoteSupportModule.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSupportTest extends AgentLinkTestBase {
	private Application app;
	private ServiceController<RemoteSupportService> rs;
	private int port;
	private File dir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		rs = remoteSupport(port);
		dir = Files.createTempDirectory("rs").toFile();
	}

	@After
	public void tearDown() {
		rs.destroy();
	}

	@Test
	public void webServerAnswersPagesAndRefusesDotDot() throws Exception {
		try (Tech t = new Tech(port)) {
			t.send("GET /index.htm HTTP/1.1", null);
			Map<String, String> h = t.headers();
			assertEquals("HTTP/1.1 200 OK", h.get(""));
			assertEquals("chunked", h.get("Transfer-Encoding"));
			assertTrue(t.chunkedBody().contains("Remote Support Web Server"));

			// same connection (keep-alive)
			t.send("GET /a/../b.htm HTTP/1.1", null);
			h = t.headers();
			assertEquals("HTTP/1.1 403 Forbidden", h.get(""));
			assertTrue(t.chunkedBody().contains("Forbidden"));

			// a body over limit_post_length is refused and ends the connection
			t.send("POST /form.htm HTTP/1.1\r\nContent-Length: 20000", null);
			h = t.headers();
			assertEquals("HTTP/1.1 500 Internal Server Error", h.get(""));
			assertEquals("close", h.get("Connection"));
		}
	}

	@Test
	public void fileManagerListsGetsAndPutsFiles() throws Exception {
		Files.write(new File(dir, "a.txt").toPath(), "first file".getBytes());
		Files.write(new File(dir, "b.txt").toPath(), "second".getBytes());
		try (Tech t = new Tech(port)) {
			t.send("POST /3001.req HTTP/1.1", (dir + "\r\n").getBytes());
			assertEquals("HTTP/1.1 200 OK", t.headers().get(""));
			Map<String, Integer> list = new HashMap<String, Integer>();
			for (String name; !(name = t.cstr()).isEmpty();) {
				int type = t.i32();
				long size = ((long) t.i32() << 32) | (t.i32() & 0xffffffffL);
				t.i32();
				t.i32();
				list.put(name, type == 3 ? (int) size : -1);
			}
			assertEquals(2, list.size());
			assertEquals(10, (int) list.get("a.txt"));

			for (String name : new String[] { "a.txt", "b.txt" }) {
				t.send("POST /3005.req HTTP/1.1", (dir + "/" + name + "\r\n").getBytes());
				Map<String, String> h = t.headers();
				int size = Integer.parseInt(h.get("Content-Length")) - 4;
				assertEquals(1, t.i32());
				assertArrayEquals(Files.readAllBytes(new File(dir, name).toPath()), t.bytes(size));
			}

			for (String name : new String[] { "c.txt", "d.txt" }) {
				byte[] line = (dir + "/" + name + "\r\n").getBytes();
				byte[] data = ("put " + name).getBytes();
				t.send("POST /3006.req HTTP/1.1\r\nContent-Length: " + (line.length + data.length), line);
				assertEquals('B', t.b());
				t.out.write(data);
				assertEquals("HTTP/1.1 200 OK", t.headers().get(""));
				assertEquals(1, t.i32());
				assertEquals("put " + name, new String(Files.readAllBytes(new File(dir, name).toPath())));
			}

			// a file copied onto itself keeps its data
			ByteBuffer copy = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
			byte[] names = (dir + "/a.txt\r\n" + dir + "/a.txt\r\n").getBytes();
			t.send("POST /3031.req HTTP/1.1", ByteBuffer.allocate(names.length + 4).put(names).put(copy.array()).array());
			assertEquals("HTTP/1.1 200 OK", t.headers().get(""));
			t.i32();
			while (t.i32() != 2) { // progress records until the end one
				t.i32();
				t.i32();
				t.str2();
			}
			t.i32();
			assertEquals("first file", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));

			// deleting a folder removes a link in it, not what the link points at
			File other = Files.createTempDirectory("rs").toFile();
			Files.write(new File(other, "kept.txt").toPath(), "kept".getBytes());
			File sub = new File(dir, "sub");
			sub.mkdir();
			Files.createSymbolicLink(new File(sub, "link").toPath(), other.toPath());
			t.send("POST /3010.req HTTP/1.1", (sub + "\r\n").getBytes());
			assertEquals("HTTP/1.1 200 OK", t.headers().get(""));
			assertEquals(FileHandler.ERROR_NOERROR, t.i32());
			assertFalse(sub.exists());
			assertTrue(new File(other, "kept.txt").exists());
		}

		// an upload cut short by the technician's side is not kept
		try (Tech t = new Tech(port)) {
			byte[] line = (dir + "/e.txt\r\n").getBytes();
			t.send("POST /3006.req HTTP/1.1\r\nContent-Length: " + (line.length + 100), line);
			assertEquals('B', t.b());
			t.out.write("only part".getBytes());
			t.s.shutdownOutput();
			assertEquals(-1, t.in.read());
			assertFalse(new File(dir, "e.txt").exists());
		}
	}

	@Test
	public void askingPolicyRefusesAFileToAPeerThatIsNoTunnelUser() throws Exception {
		Files.write(new File(dir, "a.txt").toPath(), "first file".getBytes());
		Field configField = ReadConfig.class.getDeclaredField("preference");
		configField.setAccessible(true);
		Object before = configField.get(null); // ReadConfig keeps its settings in a static field
		app.getSharedPreferences("FileConfig", 0).edit().putInt("fileGetAction", 2).commit(); // ask first
		new ReadConfig(app);
		try (Tech t = new Tech(port)) {
			t.send("POST /3005.req HTTP/1.1", (dir + "/a.txt\r\n").getBytes());
			assertEquals("1", t.headers().get("Reason"));
			assertEquals(0, t.i32());
		} finally {
			configField.set(null, before);
		}
	}

	@Test
	public void systemInfoTellsPlatformAndModel() throws Exception {
		try (Tech t = new Tech(port)) {
			t.send("POST /1001.req HTTP/1.1", null);
			assertEquals("HTTP/1.1 200 OK", t.headers().get(""));
			assertEquals(0x7F, t.b());
			t.bytes(24 + 8 + 32); // power, store, memory
			t.str2(); // serial
			assertEquals("Android", t.str2());
			assertEquals(SystemInfoHandler.getDeviceModel(), t.str2());
			assertEquals(Build.VERSION.RELEASE.split("[.,-]")[0], String.valueOf(t.i32()));
		}
	}

	@Test
	public void chatExchangesLinesWithTheTechnician() throws Exception {
		try (Tech t = new Tech(port)) {
			t.send("POST /2001.req HTTP/1.1", null);
			t.pdu(5, "tech\0\1".getBytes()); // CHATINIT, active mode
			assertEquals(5, t.readPdu()[0][1]);

			Intent started = null;
			for (int i = 0; i < 800 && started == null; i++) {
				Thread.sleep(10);
				started = shadowOf(app).getNextStartedActivity();
			}
			assertNotNull(started);
			ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, started).setup();
			ChatActivity chat = screen.get();
			for (int i = 0; i < 1200 && !chat.isConnected(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(chat.isConnected());

			int notified = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
			screen.pause().stop(); // in the background, a line from the technician is notified
			t.pdu(6, "hello device\0".getBytes()); // CHATDATA
			for (int i = 0; i < 1200 && chat.chatAdapter.getCount() == 0; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(1, chat.chatAdapter.getCount());
			assertTrue(chat.chatAdapter.getItem(0).toString().contains("hello device"));
			assertEquals(notified + 1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
			screen.start().resume();

			ViewGroup root = (ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
			ViewGroup bottom = (ViewGroup) root.getChildAt(2);
			((EditText) bottom.getChildAt(0)).setText("hello technician");
			bottom.getChildAt(1).performClick();
			byte[][] answer = t.readPdu();
			assertEquals(9, answer[0][1]); // unicode chat data, the technician speaks version 2
			assertEquals("hello technician\0", new String(answer[1], "UTF-16LE"));

			t.pdu(8, new byte[] { 0 }); // CHATEND
			assertEquals(-1, t.in.read());
			shadowOf(Looper.getMainLooper()).idle();
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void userJoinsAPassiveChatFromTheDevice() throws Exception {
		try (Tech t = new Tech(port)) {
			t.send("POST /2001.req HTTP/1.1", null);
			t.pdu(5, "tech\0\0".getBytes()); // CHATINIT, passive: no screen until asked
			assertEquals(5, t.readPdu()[0][1]);
			for (int i = 0; i < 400 && !SyncSession.isChatStarted(); i++)
				Thread.sleep(10);
			assertEquals(null, shadowOf(app).getNextStartedActivity());

			// the user asks to chat (RemoteSupportService's "chat" action: no code of the app sends it)
			Intent ask = new Intent(app, RemoteSupportService.class).putExtra("Action", "chat");
			Robolectric.buildService(RemoteSupportService.class, ask).create().startCommand(0, 2);
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
			ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, started).setup();

			t.pdu(6, "are you there?\0".getBytes()); // the first line joins the screen to the session
			for (int i = 0; i < 1200 && screen.get().chatAdapter.getCount() == 0; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(screen.get().isConnected());
			assertTrue(screen.get().chatAdapter.getItem(0).toString().contains("are you there?"));
			t.pdu(8, new byte[] { 0 });
			assertEquals(-1, t.in.read());
			shadowOf(Looper.getMainLooper()).idle();
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void apkIsReceivedAndHandedToTheInstaller() throws Exception {
		// the store's signed APK of its Notes app; on this enrolled device (Samsung's firmware, the agent as
		// device admin) the received APK goes to the firmware's installer, not to Android's (FileInstallActivity)
		byte[] apk = Files.readAllBytes(new File("stubs/storeserver/data/managed/com.example.notes.apk").toPath());
		try (Tech t = new Tech(port)) {
			t.send("POST /4001.req HTTP/1.1\r\nFile: tool\r\nContent-Length: " + apk.length, null);
			assertEquals('B', t.b());
			t.out.write(apk);
			assertEquals("HTTP/1.1 200 OK", t.headers().get(""));
			assertEquals(0, t.i32());
		}
		assertTrue(((EnterpriseDeviceManager) app.getSystemService("enterprise_policy")).getApplicationPolicy().isApplicationInstalled("com.example.notes"));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/** A technician's end of the connection (little-endian like the server). */
	static class Tech implements Closeable {
		final Socket s;
		final InputStream in;
		final OutputStream out;

		Tech(int port) throws IOException {
			s = new Socket("127.0.0.1", port);
			s.setSoTimeout(10000);
			in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
		}

		void send(String head, byte[] body) throws IOException {
			if (body != null && !head.contains("Content-Length"))
				head += "\r\nContent-Length: " + body.length;
			out.write((head + "\r\nConnection: Keep-Alive\r\n\r\n").getBytes());
			if (body != null)
				out.write(body);
			out.flush();
		}

		String line() throws IOException {
			StringBuilder sb = new StringBuilder();
			for (int c; (c = in.read()) != '\n';) {
				if (c < 0)
					throw new EOFException();
				if (c != '\r')
					sb.append((char) c);
			}
			return sb.toString();
		}

		Map<String, String> headers() throws IOException {
			Map<String, String> h = new HashMap<String, String>();
			h.put("", line());
			for (String l; !(l = line()).isEmpty();)
				h.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 1).trim());
			return h;
		}

		String chunkedBody() throws IOException {
			StringBuilder sb = new StringBuilder();
			for (int n; (n = Integer.parseInt(line(), 16)) > 0; line())
				sb.append(new String(bytes(n)));
			line();
			return sb.toString();
		}

		byte[] bytes(int n) throws IOException {
			byte[] b = new byte[n];
			for (int off = 0, r; off < n; off += r)
				if ((r = in.read(b, off, n - off)) < 0)
					throw new EOFException();
			return b;
		}

		int b() throws IOException {
			return bytes(1)[0];
		}

		int i32() throws IOException {
			return ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}

		String cstr() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = b()) != 0;)
				b.write(c);
			return b.toString();
		}

		String str2() throws IOException {
			return new String(bytes(i32()), "ISO-8859-1");
		}

		void pdu(int type, byte[] data) throws IOException {
			ByteBuffer bb = ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN);
			bb.put((byte) 2).put((byte) type).putShort((short) data.length).put(data);
			out.write(bb.array());
			out.flush();
		}

		/** { {version, type}, data } */
		byte[][] readPdu() throws IOException {
			byte[] head = bytes(4);
			int len = ByteBuffer.wrap(head, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
			return new byte[][] { head, bytes(len) };
		}

		public void close() throws IOException {
			s.close();
		}
	}
}

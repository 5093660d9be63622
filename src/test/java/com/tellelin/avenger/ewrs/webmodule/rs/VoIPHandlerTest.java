package com.tellelin.avenger.ewrs.webmodule.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tellelin.avenger.communication.AgentLinkTestBase;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A VoIP session with a technician: format negotiation, voice both ways, end. The Speex natives
 * are replaced by a 16-bit PCM pass-through (the native stand-in is a C library: stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellelin.avenger.ewrs.webmodule.rs",
		shadows = { VoIPHandlerTest.PcmEncoder.class, VoIPHandlerTest.PcmDecoder.class })
public class VoIPHandlerTest extends AgentLinkTestBase {
	static short[] decoded;

	@Implements(AudioEncoderSpeexNative.class)
	public static class PcmEncoder {
		@Implementation
		protected boolean initEncoder(int param, int channels) {
			return channels == 1;
		}

		@Implementation
		protected void uninitEncoder() {
		}

		@Implementation
		protected int getEncoderFrameSizeInShort() {
			return 160;
		}

		@Implementation
		protected int encode(short[] in, int off, int size, byte[] out, int outOff) {
			ByteBuffer.wrap(out, outOff, size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(in, off, size);
			return size * 2;
		}
	}

	@Implements(AudioDecoderSpeexNative.class)
	public static class PcmDecoder {
		@Implementation
		protected boolean initDecoder(int param, int channels) {
			return channels == 1;
		}

		@Implementation
		protected void uninitDecoder() {
		}

		@Implementation
		protected int getDecoderFrameSizeInShort() {
			return 160;
		}

		@Implementation
		protected int decode(byte[] in, int off, int size, short[] out, int outOff, int frames) {
			ByteBuffer.wrap(in, off, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out, outOff, size / 2);
			decoded = Arrays.copyOfRange(out, outOff, outOff + size / 2);
			return size / 2;
		}
	}

	private Application app;
	private ServiceController<RemoteSupportService> rs;
	private int port;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		rs = remoteSupport(port);
	}

	@After
	public void tearDown() {
		rs.destroy();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void voiceGoesBothWays() throws Exception {
		final boolean[] spoken = { false };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				if (spoken[0])
					return 0;
				spoken[0] = true;
				Arrays.fill(a, off, off + size, (short) 12000); // loud: not skipped as silence
				return size;
			}
		});
		try (RemoteSupportTest.Tech t = new RemoteSupportTest.Tech(port)) {
			t.send("POST /2002.req HTTP/1.1", null);
			ByteBuffer fmt = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
			fmt.putShort((short) 20).put((byte) 3).put((byte) 1).putInt(1).putInt(8000).putInt(16).putInt(8);
			t.pdu(1, fmt.array());

			Intent started = null;
			for (int i = 0; i < 800 && started == null; i++) {
				Thread.sleep(10);
				started = shadowOf(app).getNextStartedActivity();
			}
			assertNotNull(started);
			ActivityController<VoIPActivity> screen = Robolectric.buildActivity(VoIPActivity.class, started).setup();
			byte[][] reply = t.readPdu();
			assertEquals(1, reply[0][1]);
			ByteBuffer r = ByteBuffer.wrap(reply[1]).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(20, r.getShort());
			assertEquals(3, r.get()); // Speex
			assertEquals(2, r.get()); // reply
			for (int i = 0; i < 1200 && !screen.get().isConnected(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(screen.get().isConnected());

			// the technician speaks
			ByteBuffer voice = ByteBuffer.allocate(1920).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < 960; i++)
				voice.putShort((short) i);
			t.pdu(2, voice.array());
			for (int i = 0; i < 1200 && decoded == null; i++)
				Thread.sleep(10);
			assertEquals(960, decoded.length);
			assertEquals(959, decoded[959]);

			// the user turns the phone on and speaks
			screen.get().findViewById(VoIPActivity.ID_BUTTON_PHONE).performClick();
			byte[][] heard = t.readPdu();
			assertEquals(2, heard[0][1]);
			assertEquals(6, heard[0][0]); // frames in the packet
			assertEquals(12000, ByteBuffer.wrap(heard[1]).order(ByteOrder.LITTLE_ENDIAN).getShort());

			t.pdu(3, new byte[0]); // end
			for (int n = 0; n < 10000 && t.in.read() >= 0; n++)
				;
			assertEquals(-1, t.in.read());
			for (int i = 0; i < 1200 && screen.get().isConnected(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			screen.pause().stop().destroy();
		}
	}
}

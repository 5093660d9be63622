package com.tellelin.avenger.manager;

import android.content.Context;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.SHTP;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's end of the agent link in tests: a command goes through the wire format into the
 * handler the agent reads, and what the agent sends back is read as the server reads it.
 */
public class ServerLink extends SHTP {
	public final List<IPacketDataHandler> answers = new ArrayList<IPacketDataHandler>();

	public ServerLink(Context ctx) {
		super(ctx);
		Robolectric.buildService(KernelService.class).create(); // the agent's service, which commands run in
		KernelService.shtp = this;
		ServiceDataHandler.isClient = true;
	}

	@Override
	public synchronized long send(ByteBuffer bb, boolean store) {
		answers.add(read(bb.array(), false));
		notifyAll();
		return 0;
	}

	@Override
	public void postPacket(ByteBuffer bb) {
		send(bb, true);
	}

	/** The last answer, waiting up to 30 s for it when the agent answers from another thread. */
	public synchronized IPacketDataHandler last() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (answers.isEmpty() && System.currentTimeMillis() < end) {
			wait(100);
		}
		return answers.isEmpty() ? null : answers.get(answers.size() - 1);
	}

	/**
	 * Runs a command's handling on a thread of its own, as the agent's communication thread does,
	 * while the main thread goes on serving the app (broadcasts, bindings).
	 */
	public static void dispatch(Runnable handling) throws InterruptedException {
		Thread t = new Thread(handling, "communication");
		t.start();
		for (long end = System.currentTimeMillis() + 20000; t.isAlive() && System.currentTimeMillis() < end; t.join(10)) {
			ShadowLooper.idleMainLooper();
		}
	}

	/** The command as the agent reads it off the wire. */
	public static DynamicDataHandler command(IPacketDataHandler serverSide) throws Exception {
		ServiceDataHandler.isClient = false;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new Packet(serverSide).writeUncounted(os, null);
		return (DynamicDataHandler) read(os.toByteArray(), true);
	}

	private static IPacketDataHandler read(byte[] bytes, boolean asAgent) {
		ServiceDataHandler.isClient = asAgent;
		try {
			Packet p = new Packet(new DynamicDataHandler());
			p.read(new ByteArrayInputStream(bytes));
			DynamicDataHandler ddh = (DynamicDataHandler) p.getDataHandler();
			return asAgent ? ddh : ddh.getDataHandler();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			ServiceDataHandler.isClient = true;
		}
	}
}

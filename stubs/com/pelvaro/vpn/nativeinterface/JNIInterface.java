/*
 * Stand-in for the VPN's native library "jniinterface" (absent here): reads IP packets from the
 * tun interface's file descriptor. It reaches the descriptor through /proc/self/fd (Linux) and
 * hands back one IP packet per call, as a tun device does.
 */
package com.pelvaro.vpn.nativeinterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class JNIInterface {
	/** Per descriptor number: what it was open on, and the stream reading it. */
	private static final Map<Integer, Object[]> sStreams = new HashMap<Integer, Object[]>();

	/**
	 * Reads the next IP packet (at most len bytes) into buf.
	 *
	 * @return its length, 0 when none came within timeoutMicros, -1 on an error
	 */
	public static int readFromInterface(int fd, byte[] buf, int len, int timeoutMicros) {
		try {
			InputStream in = stream(fd);
			synchronized (in) {
				long end = System.nanoTime() + timeoutMicros * 1000L;
				while (in.available() < 4) {
					if (System.nanoTime() > end) return 0;
					Thread.sleep(5);
				}
				readFully(in, buf, 0, 4);
				// the IPv4 total length, bytes 2 and 3
				int total = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
				if (total < 4 || total > len) return -1;
				readFully(in, buf, 4, total - 4);
				return total;
			}
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
	}

	/** The stream on the descriptor; a number reused for another file gets a new one. */
	private static InputStream stream(int fd) throws IOException {
		Path link = Paths.get("/proc/self/fd/" + fd);
		Path target = Files.readSymbolicLink(link);
		synchronized (sStreams) {
			Object[] open = sStreams.get(fd);
			if (open == null || !open[0].equals(target)) {
				if (open != null) ((InputStream) open[1]).close();
				open = new Object[] { target, new FileInputStream(link.toFile()) };
				sStreams.put(fd, open);
			}
			return (InputStream) open[1];
		}
	}

	private static void readFully(InputStream in, byte[] buf, int off, int n) throws IOException {
		while (n > 0) {
			int r = in.read(buf, off, n);
			if (r < 0) throw new IOException("interface closed");
			off += r;
			n -= r;
		}
	}
}

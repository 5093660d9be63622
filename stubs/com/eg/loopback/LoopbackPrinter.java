package com.eg.loopback;

import com.eg.android.NetSearch.SNMP;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a network printer: its raw print port (9100 on a real printer) on the loopback
 * address. Each connection is one job; the printer keeps the bytes of every job (and writes each
 * to a file when given a folder). It puts itself in the SNMP stand-in's table as 127.0.0.1, a
 * printer that speaks PCL XL.
 * Run: java -cp target/classes com.eg.loopback.LoopbackPrinter [port] [folder]
 */
public class LoopbackPrinter implements Runnable, Closeable {
	private final ServerSocket server;
	private final File folder;
	private final List<byte[]> jobs = new ArrayList<byte[]>();

	public LoopbackPrinter(int port, File folder) throws IOException {
		this.folder = folder;
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		SNMP.putAgent(new SNMP().new EGPRINTERINFO("127.0.0.1", "loopback-printer",
				"Loopback printer", "Loopback Printer", "MFG:Loopback;MDL:Loopback Printer;CMD:PCLXL,PJL;",
				"this machine"), 0, 4, 1, 1, getPort());
		Thread t = new Thread(this, "LoopbackPrinter");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The jobs received so far, waiting up to timeoutMs for at least count of them. */
	public synchronized List<byte[]> awaitJobs(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (jobs.size() < count && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return new ArrayList<byte[]>(jobs);
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread job = new Thread("LoopbackPrinter job") {
					public void run() {
						receive(s);
					}
				};
				job.setDaemon(true);
				job.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** One connection is one job; a connection that sends nothing is none. */
	private void receive(Socket s) {
		try (Socket c = s; InputStream is = c.getInputStream()) {
			ByteArrayOutputStream job = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = is.read(b)) > 0;)
				job.write(b, 0, n);
			if (job.size() > 0)
				keep(job.toByteArray());
		} catch (IOException e) {
			// the connection broke
		}
	}

	private synchronized void keep(byte[] job) throws IOException {
		jobs.add(job);
		if (folder != null) {
			File f = new File(folder, "job-" + jobs.size() + ".prn");
			try (FileOutputStream os = new FileOutputStream(f)) {
				os.write(job);
			}
			System.out.println("job " + jobs.size() + ": " + job.length + " bytes -> " + f);
		}
		notifyAll();
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
		File folder = new File(args.length > 1 ? args[1] : ".");
		folder.mkdirs();
		LoopbackPrinter p = new LoopbackPrinter(port, folder);
		System.out.println("loopback printer on 127.0.0.1:" + p.getPort());
		Thread.currentThread().join();
	}
}

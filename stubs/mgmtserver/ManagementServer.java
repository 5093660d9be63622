// Stand-in for the management server that the agent's SHTP link talks to (plain): it accepts the
// agent's HTTP start request, checks its user and password, then speaks the npcommon packets,
// answers pings, carries the tunnels that the agent asks for to the targets it is given, sends the
// commands listed in a file and prints every packet the agent sends.
//
// usage: ManagementServer PORT USER PASSWORD [COMMANDS_FILE] [TUNNEL=HOST:PORT ...]
// The commands file has one command a line: "SERVICE_NAME HEXDATA" (the service data of one
// packet, e.g. "PING"), "WAIT MILLISECONDS", "CLOSE" (drop the connection); '#' starts a comment.
package mgmtserver;

import com.melveren.npcommon.Dumper;
import com.melveren.npcommon.Header;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.RawDataHandler;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.TunnelDataHandler;
import com.melveren.npcommon.TunnelRequestType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagementServer implements Runnable {

	private final ServerSocket server;
	private final String user;
	private final String password;
	private final List<String> commands = new ArrayList<String>();
	private final Map<String, String> tunnelTargets = new HashMap<String, String>();
	private final Map<Integer, Socket> tunnels = new HashMap<Integer, Socket>();
	private final PrintStream out;
	private volatile Socket agent;
	private OutputStream agentOut;
	private int nextTunnelId = 1;

	public ManagementServer(int port, String user, String password, File commandsFile, Map<String, String> tunnelTargets, PrintStream out) throws Exception {
		this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.user = user;
		this.password = password;
		this.out = out;
		if (commandsFile != null) {
			for (String line : Files.readAllLines(commandsFile.toPath())) {
				line = line.replaceAll("#.*", "").trim();
				if (!line.isEmpty()) {
					commands.add(line);
				}
			}
		}
		if (tunnelTargets != null) {
			this.tunnelTargets.putAll(tunnelTargets);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> targets = new HashMap<String, String>();
		for (int i = 4; i < args.length; i++) {
			targets.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		ManagementServer s = new ManagementServer(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? new File(args[3]) : null, targets, System.out);
		s.out.println("management server on 127.0.0.1:" + s.getPort());
		s.run();
	}

	/** Serves one agent connection after the other, until close(). */
	public void run() {
		while (!server.isClosed()) {
			try {
				agent = server.accept();
				serve(agent);
			} catch (Exception e) {
				if (!server.isClosed()) {
					out.println("connection ended: " + e);
				}
			} finally {
				closeAll();
			}
		}
	}

	public void close() throws Exception {
		server.close();
		closeAll();
	}

	private synchronized void closeAll() {
		try {
			if (agent != null) {
				agent.close();
			}
			for (Socket t : tunnels.values()) {
				t.close();
			}
		} catch (Exception e) {
		}
		tunnels.clear();
	}

	private void serve(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		agentOut = s.getOutputStream();
		String request = readLine(in);
		while (!readLine(in).isEmpty()) {
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String kv : request.split(" ")[1].replaceFirst("^[^?]*\\?", "").split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				params.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
		out.println("login: user=" + params.get("u") + " device=" + params.get("s"));
		if (!user.equals(params.get("u")) || !password.equals(params.get("p"))) {
			out.println("login refused");
			agentOut.write("HTTP/1.1 401 SHTP0004 credentials refused\r\n\r\n".getBytes("US-ASCII"));
			agentOut.flush();
			return;
		}
		agentOut.write("HTTP/1.1 200 OK\r\n\r\n".getBytes("US-ASCII"));
		agentOut.flush();
		out.println("login accepted");
		Thread sender = new Thread(new Runnable() {
			public void run() {
				sendCommands();
			}
		});
		sender.start();
		while (true) {
			Packet p = new Packet(new RawDataHandler(null));
			p.read(in);
			handle(p.getHeader(), ((RawDataHandler) p.getDataHandler()).toByteArray());
		}
	}

	private void sendCommands() {
		try {
			for (String line : commands) {
				String[] f = line.split("\\s+", 2);
				if (f[0].equals("WAIT")) {
					Thread.sleep(Long.parseLong(f[1]));
				} else if (f[0].equals("CLOSE")) {
					out.println("closing the connection");
					agent.close();
					return;
				} else {
					sendService(ServicesEnumeration.valueOf(f[0]), f.length > 1 ? hex(f[1]) : new byte[0]);
					out.println("sent " + line);
				}
			}
		} catch (Exception e) {
			out.println("commands stopped: " + e);
		}
	}

	private void handle(Header h, byte[] data) throws Exception {
		if (!h.isServiceHeader()) {
			Socket t = tunnels.get(h.getTunnelId());
			if (t != null && data != null) {
				t.getOutputStream().write(data);
			}
			return;
		}
		ServicesEnumeration service = ServicesEnumeration.fromId(h.getServiceId());
		out.println("answer " + service.name() + " " + Dumper.dump(data));
		if (service == ServicesEnumeration.PING) {
			sendService(ServicesEnumeration.PING, new byte[0]);
		} else if (service == ServicesEnumeration.TUNNEL_MANAGEMENT && data != null) {
			tunnelRequest(data);
		}
	}

	/** A tunnel asked by the agent is connected to its target; a tunnel it frees is closed. */
	private void tunnelRequest(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		TunnelRequestType type = TunnelRequestType.fromId(bais.read());
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (type == TunnelRequestType.ASK_REQ) {
			String name = Serializer.readString(bais);
			String target = tunnelTargets.get(name);
			int id = -1;
			if (target != null) {
				final Socket t = new Socket(target.substring(0, target.lastIndexOf(':')), Integer.parseInt(target.substring(target.lastIndexOf(':') + 1)));
				final int tid = id = nextTunnelId++;
				synchronized (this) {
					tunnels.put(tid, t);
				}
				new Thread(new Runnable() {
					public void run() {
						relay(t, tid);
					}
				}).start();
			}
			out.println("tunnel " + name + " -> " + target + " id " + id);
			reply.write(TunnelRequestType.ASK_RESP.getId());
			reply.write(id & 0xFF);
			Serializer.writeString(reply, name);
			sendService(ServicesEnumeration.TUNNEL_MANAGEMENT, reply.toByteArray());
		} else if (type == TunnelRequestType.FREE_REQ) {
			int id = bais.read();
			Socket t;
			synchronized (this) {
				t = tunnels.remove(id);
			}
			if (t != null) {
				t.close();
			}
			out.println("tunnel " + id + " freed");
			reply.write(TunnelRequestType.FREE_RESP.getId());
			reply.write(id & 0xFF);
			reply.write(0);
			sendService(ServicesEnumeration.TUNNEL_MANAGEMENT, reply.toByteArray());
		}
	}

	private void relay(Socket t, int id) {
		byte[] buf = new byte[4000];
		try {
			InputStream in = t.getInputStream();
			for (int n; (n = in.read(buf)) > 0;) {
				byte[] d = new byte[n];
				System.arraycopy(buf, 0, d, 0, n);
				send(new Packet(new TunnelDataHandler(id, d)));
			}
		} catch (Exception e) {
		}
	}

	private void sendService(ServicesEnumeration service, byte[] data) throws Exception {
		Header h = new Header();
		h.setServiceId(service.getId());
		send(new Packet(h, new RawDataHandler(data)));
	}

	private synchronized void send(Packet p) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		p.writeUncounted(os, null);
		agentOut.write(os.toByteArray());
		agentOut.flush();
	}

	private static String readLine(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new java.io.EOFException();
			}
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static byte[] hex(String s) {
		s = s.replaceAll("\\s", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}

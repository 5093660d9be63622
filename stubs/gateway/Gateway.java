// Stand-in for the access gateway, on loopback, plain HTTP (or TLS with a given key). It serves the login form
// (/vpn/index.html), checks the user and password posted to /cgi/login and hands out a session cookie
// (NSC_AAAC) that the other paths ask for, redirecting to /cgi/setclient?andr (the full-VPN client) when
// it has a VPN configuration, else to /cgi/setclient?wica: /cgi/setclient, /cgi/logout (ends the session), the
// agent logout page, /AGServices/rewriteMode (the session's SB prefix), /cfg (the VPN configuration
// bytes, from a file), /dns (the address of the name in header SERVER, from a hosts file or this
// machine's resolver; 0.0.0.0 for an unknown name), /cvpn/http/HOST:PORT/path (relayed there, loopback
// only) and the tunnels of the VPN stack on /cs: PRTCL TCP relays the bytes to loopback at the backend PORT,
// PRTCL UDP (the mux) relays each datagram to loopback at its port.
// A backend port can be pointed at another loopback port (relay). Every request head is kept in
// requests and printed.
// Tunnels answer with TunnelType tunnelType (gzip when the configuration's VPN flags have GZIP
// 0x00100000, else nocmp; mix may be set) and undo and do that compression on their data.
// With a passcode set, a right password first gets a dialogue page (cookie NSC_DLGE) whose answer,
// posted to /cgi/dlge, must be the passcode; or the login form carries both (passcode in passwd,
// password in passwd1). With a store (its account service URL) set, the session
// is given /AGServices/discover (that URL) and /Citrix/* relayed to the store (X-Forwarded-Host naming
// the gateway). /AGServices/device_check reports the state kept for the device ID in deviceStates (none:
// OK). /AGServices/ticketing turns the base64 url= into a one-time URL /ticket/ID that redirects there once.
// Without a session /cs and /dns are redirected to the login page, the other paths get 403 with
// X-Citrix-Session-Expired: true.
//
// usage: Gateway PORT CONFIG_FILE USER PASSWORD [HOSTS_FILE [STORE_ACCOUNT_SERVICE_URL]]   (USER as DOMAIN\name; PORT 0 picks one)
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class Gateway implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Session cookie value -> its rewrite (SB) prefix. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> hosts = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> relays = new ConcurrentHashMap<>();
    /** The compression of the tunnels: nocmp, gzip or mix. */
    public volatile String tunnelType;
    /** Device ID -> the state the device check reports (Lock, Wipe). */
    public final Map<String, String> deviceStates = new ConcurrentHashMap<>();
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final Map<String, Boolean> dialogues = new ConcurrentHashMap<>();
    private volatile URL store;
    private volatile String passcode;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final byte[] config;
    private final String user;
    private final String password;

    public Gateway(int port, byte[] config, String user, String password) throws IOException {
        this(port, config, user, password, null);
    }

    /** Over TLS with the context's key (its certificate is what the app is shown). */
    public Gateway(int port, byte[] config, String user, String password, SSLContext tls) throws IOException {
        this.config = config;
        tunnelType = config.length >= 8 && (ByteBuffer.wrap(config).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0x00100000) != 0 ? "gzip" : "nocmp";
        this.user = user;
        this.password = password;
        server = tls == null ? new ServerSocket(port, 50, InetAddress.getLoopbackAddress())
                : tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    Thread c = new Thread(() -> serve(s));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        Gateway gw = new Gateway(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])), args[2], args[3]);
        if (args.length > 4) {
            for (String line : Files.readAllLines(Paths.get(args[4]))) {
                String[] f = line.trim().split("\\s+");
                for (int i = 1; i < f.length && !f[0].startsWith("#"); i++) gw.host(f[i], f[0]);
            }
        }
        if (args.length > 5) gw.store(args[5]);
        System.out.println("gateway on http://127.0.0.1:" + gw.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The address /dns gives for the name. */
    public void host(String name, String address) {
        hosts.put(name.toLowerCase(), address);
    }

    /** Tunnels to the backend port go to this loopback port instead. */
    public void relay(int backendPort, int loopbackPort) {
        relays.put(backendPort, loopbackPort);
    }

    /** The store behind the gateway: its account service URL. */
    public void store(String accountServiceUrl) throws IOException {
        store = new URL(accountServiceUrl);
    }

    /** A second factor: sign-in then asks for this on a dialogue page. */
    public void passcode(String passcode) {
        this.passcode = passcode;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : open) s.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String head;
            while (!(head = readHead(in)).isEmpty()) {
                requests.add(head);
                System.out.println(head.trim() + "\n");
                byte[] body = new byte[header(head, "Content-Length") == null ? 0 : Integer.parseInt(header(head, "Content-Length"))];
                new DataInputStream(in).readFully(body);
                String target = head.substring(head.indexOf(' ') + 1, head.indexOf(' ', head.indexOf(' ') + 1));
                String path = target.split("\\?")[0];
                String session = cookie(head, "NSC_AAAC");
                boolean signedIn = session != null && sessions.containsKey(session);
                if (path.equals("/vpn/index.html")) {
                    reply(out, "200 OK", "Set-Cookie: NSC_TEMP=" + UUID.randomUUID() + "; path=/\r\nContent-Type: text/html\r\n",
                            "<html><body><form method=\"post\" action=\"/cgi/login\"><input name=\"login\">"
                                    + "<input type=\"password\" name=\"passwd\"><input type=\"submit\"></form></body></html>");
                } else if (path.equals("/cgi/login")) {
                    Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                    if (form.containsKey("passwd1")) {
                        // both factors in one form: the passcode in passwd, the password in passwd1
                        signIn(out, user.equals(form.get("login")) && passcode != null && passcode.equals(form.get("passwd"))
                                && password.equals(form.get("passwd1")));
                    } else if (user.equals(form.get("login")) && password.equals(form.get("passwd")) && passcode != null) {
                        String id = UUID.randomUUID().toString().replace("-", "");
                        dialogues.put(id, true);
                        reply(out, "200 OK", "Set-Cookie: NSC_DLGE=" + id + "; path=/\r\nContent-Type: text/html\r\n",
                                "<html><body><div id=\"dialogueStr\">Enter passcode:</div><form method=\"post\" action=\"/cgi/dlge\">"
                                        + "<input type=\"password\" name=\"response\"><input type=\"submit\"></form></body></html>");
                    } else {
                        signIn(out, user.equals(form.get("login")) && password.equals(form.get("passwd")));
                    }
                } else if (path.equals("/cgi/dlge")) {
                    String dialogue = cookie(head, "NSC_DLGE");
                    signIn(out, dialogue != null && dialogues.remove(dialogue) != null
                            && passcode.equals(form(new String(body, StandardCharsets.UTF_8)).get("response")));
                } else if (path.equals("/AGServices/device_check")) {
                    // asked without the session (the app sends only the device's headers)
                    String state = deviceStates.get(String.valueOf(header(head, "X-Citrix-Device-ID")));
                    reply(out, "200 OK", state == null ? "" : "X-Citrix-Device-State: " + state + "\r\n", "");
                } else if (path.startsWith("/ticket/")) {
                    String url = tickets.remove(path.substring(8));
                    reply(out, url == null ? "404 Not Found" : "302 Found", url == null ? "" : "Location: " + url + "\r\n", "");
                } else if (!signedIn && (path.equals("/cs") || path.equals("/dns"))) {
                    // the VPN's requests are sent to the login page, which the VPN reads as an ended session
                    reply(out, "302 Found", "Location: /vpn/index.html\r\n", "");
                } else if (!signedIn) {
                    reply(out, "403 Forbidden", "X-Citrix-Session-Expired: true\r\n", "");
                } else if (path.equals("/cgi/logout")) {
                    sessions.remove(session);
                    reply(out, "200 OK", "", "");
                } else if (path.equals("/cgi/setclient") || path.endsWith("/logout.aspx")) {
                    reply(out, "200 OK", "", "");
                } else if (path.equals("/AGServices/discover") && store != null) {
                    reply(out, "200 OK", "", store.toExternalForm());
                } else if (path.equals("/AGServices/ticketing") && target.contains("url=")) {
                    String id = UUID.randomUUID().toString().replace("-", "");
                    tickets.put(id, new String(Base64.getDecoder().decode(URLDecoder.decode(target.substring(target.indexOf("url=") + 4).split("&")[0], "UTF-8")), StandardCharsets.UTF_8));
                    reply(out, "200 OK", "", "Y:" + (server instanceof SSLServerSocket ? "https" : "http") + "://" + header(head, "Host") + "/ticket/" + id);
                } else if (path.startsWith("/Citrix/") && store != null) {
                    forward(head, new URL(store, target), body, out);
                } else if (path.startsWith("/cvpn/http/") && loopback(target.substring(11).split("[:/]")[0])) {
                    forward(head, new URL("http://" + target.substring(11)), body, out);
                } else if (path.equalsIgnoreCase("/AGServices/rewriteMode")) {
                    reply(out, "200 OK", "", "SB:" + sessions.get(session) + "\n");
                } else if (path.equals("/cfg")) {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + config.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(config);
                    out.flush();
                } else if (path.equals("/dns")) {
                    // a name not known: the address 0.0.0.0, which the VPN answers as no such name
                    String address = resolve(header(head, "SERVER"));
                    reply(out, "200 OK", "CSIP: " + (address == null ? "0.0.0.0" : address) + "\r\n", "");
                } else if (path.equals("/cs") && "TCP".equals(header(head, "PRTCL"))) {
                    int port = Integer.parseInt(header(head, "PORT"));
                    String type = tunnelType;
                    try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), relays.getOrDefault(port, port))) {
                        out.write(("HTTP/1.1 200 OK\r\nTunnelType: " + type + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                        Thread back = pump(backend.getInputStream(), encoded(type, out));
                        pump(decoded(type, in), backend.getOutputStream()).join();
                        back.join(5000);
                    } catch (IOException e) {
                        reply(out, "503 Service Unavailable", "", "");
                    }
                    return;
                } else if (path.equals("/cs") && "UDP".equals(header(head, "PRTCL"))) {
                    String type = tunnelType;
                    out.write(("HTTP/1.1 200 OK\r\nTunnelType: " + type + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    mux(new DataInputStream(decoded(type, in)), encoded(type, out));
                    return;
                } else {
                    reply(out, "404 Not Found", "", "");
                }
            }
        } catch (IOException | InterruptedException e) {
            // the connection closed
        } finally {
            open.remove(s);
        }
    }

    private void signIn(OutputStream out, boolean ok) throws IOException {
        if (ok) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, UUID.randomUUID().toString());
            // with a VPN configuration the full-VPN client (andr), otherwise the clientless one (wica)
            reply(out, "302 Found", "Set-Cookie: NSC_AAAC=" + id + "; path=/\r\nLocation: /cgi/setclient?" + (config.length > 0 ? "andr" : "wica") + "\r\n", "");
        } else {
            reply(out, "302 Found", "Set-Cookie: NSC_VPNERR=4001; path=/\r\nLocation: /vpn/index.html\r\n", "");
        }
    }

    /** Relays the request to the store behind the gateway and its answer back. */
    private void forward(String head, URL to, byte[] body, OutputStream out) throws IOException {
        HttpURLConnection c = (HttpURLConnection) to.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(head.substring(0, head.indexOf(' ')));
        for (String line : head.substring(head.indexOf("\r\n") + 2).split("\r\n")) { // the headers, after the request line
            int colon = line.indexOf(':');
            String name = colon > 0 ? line.substring(0, colon).trim() : "";
            if (colon > 0 && !name.equalsIgnoreCase("Cookie") && !name.equalsIgnoreCase("Host")) c.addRequestProperty(name, line.substring(colon + 1).trim());
        }
        c.setRequestProperty("X-Forwarded-Host", header(head, "Host"));
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (h.getKey() == null || h.getKey().equalsIgnoreCase("Content-Length") || h.getKey().equalsIgnoreCase("Transfer-Encoding")
                    || h.getKey().equalsIgnoreCase("Connection")) continue;
            for (String v : h.getValue()) headers.append(h.getKey()).append(": ").append(v).append("\r\n");
        }
        reply(out, code + " " + c.getResponseMessage(), headers.toString(), answer);
    }

    /** The mux: each frame (20-byte header, then the data) not fragmented goes as one datagram; answers come back framed. */
    private void mux(DataInputStream in, OutputStream out) throws IOException {
        Map<String, DatagramSocket> flows = new ConcurrentHashMap<>();
        try {
            byte[] header = new byte[20];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header);
                byte[] data = new byte[h.getShort(2) & 0xffff];
                in.readFully(data);
                if ((header[1] & 0xf0) != 0x10) continue; // fragments are not joined here
                int port = h.getShort(12) & 0xffff;
                String flow = h.getInt(8) + ":" + h.getShort(14) + ">" + h.getInt(4) + ":" + port;
                DatagramSocket udp = flows.get(flow);
                if (udp == null) {
                    udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                    flows.put(flow, udp);
                    final DatagramSocket socket = udp;
                    final byte[] first = header.clone();
                    Thread t = new Thread(() -> {
                        byte[] buf = new byte[65535];
                        try {
                            while (true) {
                                DatagramPacket p = new DatagramPacket(buf, buf.length);
                                socket.receive(p);
                                ByteBuffer frame = ByteBuffer.allocate(20 + p.getLength()).put(first);
                                frame.putShort(2, (short) p.getLength()).putShort(16, (short) 0);
                                frame.position(20);
                                frame.put(buf, 0, p.getLength());
                                synchronized (out) {
                                    out.write(frame.array());
                                    out.flush();
                                }
                            }
                        } catch (IOException e) {
                            // the mux closed
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                }
                udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), relays.getOrDefault(port, port)));
            }
        } finally {
            for (DatagramSocket udp : flows.values()) udp.close();
        }
    }

    /**
     * The client's data with the tunnel's compression undone. gzip: blocks of the size compressed and
     * the size plain (each 1 byte, or 2 with the top bit set), then a gzip member; mix: blocks of a
     * type, a 2-byte size and the data, a gzip member when the type is 2.
     */
    private static InputStream decoded(String type, InputStream raw) {
        if (!type.equals("gzip") && !type.equals("mix")) return raw;
        DataInputStream in = new DataInputStream(raw);
        return new InputStream() {
            private InputStream block = InputStream.nullInputStream();

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (block.available() == 0) {
                    int first = in.read();
                    if (first < 0) return -1;
                    byte[] data = new byte[type.equals("gzip") ? size(in, first) : in.readUnsignedShort()];
                    if (type.equals("gzip")) size(in, in.readUnsignedByte());
                    in.readFully(data);
                    block = new ByteArrayInputStream(type.equals("gzip") || first == 2
                            ? new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes() : data);
                }
                return block.read(b, off, len);
            }
        };
    }

    private static int size(DataInputStream in, int first) throws IOException {
        return (first & 0x80) == 0 ? first : (first & 0x7f) << 8 | in.readUnsignedByte();
    }

    /** The stream to the client: each write goes as one gzip member after its 2-byte size (gzip), and type 2 before (mix). */
    private static OutputStream encoded(String type, OutputStream raw) {
        if (!type.equals("gzip") && !type.equals("mix")) return raw;
        return new FilterOutputStream(raw) {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(z)) {
                    gzip.write(b, off, len);
                }
                ByteBuffer block = ByteBuffer.allocate(3 + z.size());
                if (type.equals("mix")) block.put((byte) 2);
                block.putShort((short) z.size()).put(z.toByteArray());
                out.write(block.array(), 0, block.position());
                out.flush();
            }
        };
    }

    private String resolve(String name) {
        if (name == null) return null;
        String address = hosts.get(name.toLowerCase());
        if (address != null) return address;
        try {
            return InetAddress.getByName(name).getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean loopback(String host) {
        try {
            return !host.isEmpty() && InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    private static Thread pump(InputStream from, OutputStream to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = from.read(buf)) > 0; ) {
                    to.write(buf, 0, n);
                    to.flush();
                }
            } catch (IOException e) {
                // one side closed
            }
            try {
                to.close();
            } catch (IOException e) {
                // closed already
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void reply(OutputStream out, String status, String headers, String body) throws IOException {
        reply(out, status, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(OutputStream out, String status, String headers, byte[] b) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + b.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) return "";
            head.write(c);
        }
        return head.toString("ISO-8859-1");
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    private static String cookie(String head, String name) {
        for (String line : head.split("\r\n")) {
            if (!line.regionMatches(true, 0, "Cookie:", 0, 7)) continue;
            for (String c : line.substring(7).split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }
}

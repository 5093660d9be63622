package com.pelvaro.vpn.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.pelvaro.vpn.commands.ICMPPacket;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.config.ConfigBytes;

import gateway.Gateway;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** Job 3: an app's packets read from the tun go through the pipeline to the gateway, and the answers come back through the tun. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunSupport.ShadowTunBuilder.class, TunSupport.ShadowTunFd.class})
public class PacketPipelineTest {
    private static final int TRUNCATE_FIX_OFF = 0x80;
    private static final int[][] ROUTES = {{0x0A140000, 0x0A14FFFF}};
    /** Where the app's TCP connections go: a loopback address, so that a socket can wait there in SYN_SENT. */
    private static final int SERVER_IP = 0x7F000005;

    /** The gateway stand-in on loopback, with the test's session; the name intranet.corp.example is 10.20.1.5. */
    private static Gateway gateway() throws IOException {
        Gateway gw = new Gateway(0, new byte[0], "CORP\\alice", "s3cret");
        gw.sessions.put("abc", "sb");
        gw.host("intranet.corp.example", "10.20.1.5");
        return gw;
    }

    @Test
    public void dnsQueryForAnInternalNameIsAnsweredThroughTheGateway() throws Exception {
        try (Gateway gw = gateway()) {
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON | TRUNCATE_FIX_OFF, ROUTES, "corp.example");
            vpn.awaitEvent("established");

            assertEquals("10.20.1.5", lookUp(vpn, "intranet.corp.example"));
            assertTrue(gw.requests.toString(), gw.requests.stream().anyMatch(
                    r -> r.startsWith("GET /dns ") && r.contains("SERVER: intranet.corp.example\r\n")
                            && r.contains("Cookie: NSC_AAAC=abc\r\n")));
            assertEquals("NXDOMAIN", lookUp(vpn, "nosuch.corp.example"));
            // A query carrying an EDNS record: the answer follows the question, not that record.
            assertEquals("10.20.1.5", lookUp(vpn, "intranet.corp.example", new OPTRecord(1232, 0, 0)));

            vpn.stop();
        }
    }

    @Test
    public void aLogoutAtTheGatewayReachesTheAppAsAnEndedSession() throws Exception {
        try (Gateway gw = gateway()) {
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON | TRUNCATE_FIX_OFF, ROUTES, "corp.example");
            vpn.awaitEvent("established");

            // the session is logged out at the gateway; the app's next lookup finds it ended, and the app stops the VPN
            HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:" + gw.getPort() + "/cgi/logout").openConnection();
            logout.setRequestProperty("Cookie", "NSC_AAAC=abc");
            assertEquals(200, logout.getResponseCode());
            assertEquals("the VPN process exits", Integer.valueOf(0), vpn.exitStatus(() -> {
                ask(vpn, "intranet.corp.example", nextPort++);
                vpn.awaitEvent("timeout");
                vpn.awaitEvent("disconnected");
            }));
        }
    }

    @Test
    public void tcpToTheDnsPortGoesThroughTheGatewayTunnelAndBack() throws Exception {
        try (Gateway gw = gateway(); ServerSocket backend = echoServer(); Socket app = new Socket()) {
            gw.relay(53, backend.getLocalPort());
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON, ROUTES, "corp.example");
            vpn.awaitEvent("established");

            // the app's SYN, read from the tun, comes back redirected to the service's listener
            app.bind(new InetSocketAddress("127.0.0.2", 0));
            int port = app.getLocalPort();
            vpn.tunIn.write(syn(TunSupport.TUN_IP, 0x0A140035, port, 53));
            vpn.tunIn.flush();
            ByteBuffer redirected = awaitPacket(vpn, 6, 3128);
            assertEquals(port, redirected.getShort(20) & 0xffff);

            // as the kernel would, the app's connection reaches the listener; its data goes through the tunnel
            app.connect(new InetSocketAddress("127.0.0.2", 3128));
            app.setSoTimeout(5000);
            app.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            byte[] echoed = new byte[4];
            new DataInputStream(app.getInputStream()).readFully(echoed);
            assertEquals("ping", new String(echoed, StandardCharsets.US_ASCII));
            assertTrue(gw.requests.toString(), gw.requests.stream().anyMatch(r -> r.startsWith("GET /cs ")
                    && r.contains("PRTCL: TCP\r\n") && r.contains("PORT: 53\r\n") && r.contains("SPORT: " + port + "\r\n")));

            vpn.stop();
        }
    }

    @Test
    public void allowedAppsTcpReachesAnEchoServerThroughTheTunnelAndBack() throws Exception {
        try (Gateway gw = gateway(); ServerSocket backend = echoServer(); AppConnection app = new AppConnection()) {
            gw.relay(app.server.getPort(), backend.getLocalPort());
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON, ROUTES, "corp.example");
            vpn.awaitEvent("established");

            assertEquals("ping", app.exchange(vpn, "ping"));
            assertTrue(gw.requests.toString(), gw.requests.stream().anyMatch(r -> r.startsWith("GET /cs ")
                    && r.contains("PRTCL: TCP\r\n") && r.contains("CSIP: 127.0.0.5\r\n")
                    && r.contains("PORT: " + app.server.getPort() + "\r\n") && r.contains("SPORT: " + app.port + "\r\n")));
            vpn.stop();
        }
    }

    @Test
    public void allowedAppsUdpGoesThroughTheMuxToAnEchoServerAndBack() throws Exception {
        try (Gateway gw = gateway(); DatagramSocket backend = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                DatagramSocket app = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            gw.relay(7, backend.getLocalPort());
            new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    backend.receive(p);
                    backend.send(p); // the backend: an echo server
                } catch (IOException e) {
                    // closed
                }
            }).start();
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON, ROUTES, "corp.example");
            vpn.awaitEvent("established");
            vpn.ownByApp("udp", app.getLocalPort());

            vpn.tunIn.write(udp(TunSupport.TUN_IP, 0x0A140007, app.getLocalPort(), 7, "ping".getBytes(StandardCharsets.US_ASCII)));
            vpn.tunIn.flush();
            ByteBuffer reply = awaitPacket(vpn, 17, app.getLocalPort());
            assertEquals("from the server", 0x0A140007, reply.getInt(12));
            assertEquals("from its port", 7, reply.getShort(20) & 0xffff);
            assertEquals("to the app", TunSupport.TUN_IP, reply.getInt(16));
            assertEquals("ping", new String(reply.array(), 28, reply.limit() - 28, StandardCharsets.US_ASCII));
            vpn.stop();
        }
    }

    @Test
    public void tunnelTrafficIsCompressedAsTheGatewayAsks() throws Exception {
        try (Gateway gw = gateway(); ServerSocket backend = echoServer()) {
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON, ROUTES, "corp.example");
            vpn.awaitEvent("established");

            for (String type : new String[] {"gzip", "mix"}) {
                gw.tunnelType = type;
                try (AppConnection app = new AppConnection()) {
                    gw.relay(app.server.getPort(), backend.getLocalPort());
                    String text = type + " " + "ping ".repeat(200);
                    assertEquals(type, text, app.exchange(vpn, text));
                }
            }
            vpn.stop();
        }
    }

    /** Guards "Mend MixMode.java": gzip blocks read together from the tunnel all come back, in order. */
    @Test
    public void aLargeDownloadComesBackWholeThroughAGzipTunnel() throws Exception {
        try (Gateway gw = gateway(); ServerSocket backend = echoServer(); AppConnection app = new AppConnection()) {
            gw.tunnelType = "mix";
            gw.relay(app.server.getPort(), backend.getLocalPort());
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON, ROUTES, "corp.example");
            vpn.awaitEvent("established");

            StringBuilder text = new StringBuilder();
            for (int i = 0; text.length() < 100000; i++) text.append(i).append(' ');
            assertEquals(text.toString(), app.exchange(vpn, text.toString()));
            vpn.stop();
        }
    }

    @Test
    public void packetsAreTracedToAPcapFileWhenDebugIsOn() throws Exception {
        try (Gateway gw = gateway()) {
            TunSupport vpn = new TunSupport();
            vpn.debug = true;
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON | TRUNCATE_FIX_OFF, ROUTES, "corp.example");
            vpn.awaitEvent("established");
            lookUp(vpn, "intranet.corp.example");

            byte[] query = Files.readAllBytes(new File(vpn.ctx.getFilesDir(), "tun-in").toPath());
            byte[] answer = Files.readAllBytes(vpn.tunOut.toPath());
            File file = new File(vpn.ctx.getDir("CtxLogs", 0), "vpntrace.txt");
            for (int i = 0; i < 800 && file.length() < 24 + 2 * 30 + query.length + answer.length; i++) Thread.sleep(25);
            ByteBuffer trace = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
            assertEquals("pcap", 0xa1b2c3d4, trace.getInt(0));
            assertEquals("Ethernet", 1, trace.getInt(20));
            int at = 24;
            for (byte[] packet : new byte[][] {query, answer}) { // read from the tun, then written to it
                assertEquals(14 + packet.length, trace.getInt(at + 8));
                assertArrayEquals(packet, Arrays.copyOfRange(trace.array(), at + 30, at + 30 + packet.length));
                at += 16 + 14 + packet.length;
            }
            vpn.stop();
        }
    }

    @Test
    public void tunnelsToAnAddressTheGatewayNamedCarryTheName() throws Exception {
        try (Gateway gw = gateway(); ServerSocket backend = echoServer(); AppConnection app = new AppConnection()) {
            gw.host("echo.corp.example", "127.0.0.5");
            gw.relay(app.server.getPort(), backend.getLocalPort());
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON | TRUNCATE_FIX_OFF, ROUTES, "corp.example");
            vpn.awaitEvent("established");
            lookUp(vpn, "echo.corp.example");

            app.open(vpn).close();
            assertTrue(gw.requests.toString(), gw.requests.stream().anyMatch(r -> r.startsWith("GET /cs ")
                    && r.contains("PRTCL: TCP\r\n") && r.contains("CSHOST: echo.corp.example\r\n")));
            vpn.stop();
        }
    }

    @Test
    public void aTcpPacketFurtherInTheBufferHasTheSameChecksum() {
        byte[] p = Arrays.copyOf(syn(TunSupport.TUN_IP, SERVER_IP, 40000, 80), 41); // one data byte
        p[3] = 41;
        p[40] = 'x';
        byte[] moved = new byte[3 + p.length];
        System.arraycopy(p, 0, moved, 3, p.length);
        assertEquals(new TCPPacket(ByteBuffer.wrap(p)).computeTCPChecksum(false),
                new TCPPacket(ByteBuffer.wrap(moved), 3).computeTCPChecksum(false));
    }

    @Test
    public void anIcmpPacketFurtherInTheBufferIsReadFromItsStart() {
        ByteBuffer b = ByteBuffer.allocate(4 + 28);
        b.position(4);
        b.put((byte) 0x45).put((byte) 0).putShort((short) 28).putShort((short) 3).putShort((short) 0);
        b.put((byte) 64).put((byte) 1).putShort((short) 0).putInt(TunSupport.TUN_IP).putInt(SERVER_IP);
        b.put((byte) 8).put((byte) 0).putShort((short) 0).putInt(0x00010001); // echo request
        ICMPPacket icmp = new ICMPPacket(ByteBuffer.wrap(b.array()), 4);
        assertEquals(1, icmp.getProtocol());
        assertEquals(TunSupport.TUN_IP, icmp.getSourceIPAddress());
        assertEquals(8, icmp.getICMPType());
    }

    /**
     * An app's TCP connection to a server, as the kernel holds it while its SYN is in the tun: in
     * SYN_SENT (the server's queue is full, so it never answers), its socket owned by the app.
     */
    private static final class AppConnection implements AutoCloseable {
        final ServerSocketChannel listening = ServerSocketChannel.open();
        final InetSocketAddress server;
        final List<AutoCloseable> sockets = new ArrayList<>();
        final int port;

        AppConnection() throws Exception {
            listening.bind(new InetSocketAddress("127.0.0.5", 0), 1);
            server = (InetSocketAddress) listening.getLocalAddress();
            SocketChannel waiting = null;
            for (int i = 0; i < 10 && waiting == null; i++) {
                SocketChannel s = SocketChannel.open();
                sockets.add(s);
                s.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                s.configureBlocking(false);
                s.bind(new InetSocketAddress("127.0.0.2", 0));
                s.connect(server);
                Thread.sleep(50);
                if (!s.finishConnect()) waiting = s;
            }
            assertNotNull("no connection left waiting", waiting);
            port = ((InetSocketAddress) waiting.getLocalAddress()).getPort();
        }

        /** The SYN goes through the VPN; as the kernel would, the connection it redirects is made from the app's port. */
        Socket open(TunSupport vpn) throws Exception {
            vpn.ownByApp("tcp", port);
            vpn.tunIn.write(syn(TunSupport.TUN_IP, SERVER_IP, port, server.getPort()));
            vpn.tunIn.flush();
            assertEquals("redirected to the listener", 3128, awaitPacket(vpn, 6, port).getShort(22) & 0xffff);
            Socket s = new Socket();
            sockets.add(s);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress("127.0.0.2", port));
            s.connect(new InetSocketAddress("127.0.0.2", 3128));
            s.setSoTimeout(5000);
            return s;
        }

        /** Sends the text and returns as many bytes read back. */
        String exchange(TunSupport vpn, String text) throws Exception {
            Socket s = open(vpn);
            s.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
            byte[] back = new byte[text.length()];
            new DataInputStream(s.getInputStream()).readFully(back);
            return new String(back, StandardCharsets.US_ASCII);
        }

        @Override
        public void close() throws Exception {
            for (AutoCloseable s : sockets) s.close();
            listening.close();
        }
    }

    /** An echo server on loopback, for any number of connections. */
    private static ServerSocket echoServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s) {
                            c.getInputStream().transferTo(c.getOutputStream());
                        } catch (IOException e) {
                            // the tunnel closed
                        }
                    }).start();
                } catch (IOException e) {
                    return; // closed
                }
            }
        }).start();
        return server;
    }

    /** The app asks the tun's DNS server for the name's address; returns the address answered. */
    private static String lookUp(TunSupport vpn, String name, Record... additional) throws Exception {
        int port = nextPort++;
        org.xbill.DNS.Message query = ask(vpn, name, port, additional);
        ByteBuffer reply = awaitPacket(vpn, 17, port);
        assertEquals("to the app's address", TunSupport.TUN_IP, reply.getInt(16));
        assertEquals("from the DNS port", 53, reply.getShort(20) & 0xffff);
        org.xbill.DNS.Message answer = new org.xbill.DNS.Message(Arrays.copyOfRange(reply.array(), 28, reply.limit()));
        assertEquals(query.getHeader().getID(), answer.getHeader().getID());
        Record[] found = answer.getSectionArray(Section.ANSWER);
        return found.length == 0 ? Rcode.string(answer.getRcode()) : ((ARecord) found[0]).getAddress().getHostAddress();
    }

    /** The app's port for its next query. */
    private static int nextPort = 40000;

    /** The app's query for the name, sent from its port to the tun's DNS server. */
    private static org.xbill.DNS.Message ask(TunSupport vpn, String name, int port, Record... additional) throws Exception {
        org.xbill.DNS.Message query = org.xbill.DNS.Message.newQuery(
                Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN));
        for (Record r : additional) query.addRecord(r, Section.ADDITIONAL);
        vpn.tunIn.write(udp(TunSupport.TUN_IP, CitrixVpnService.dnsip, port, 53, query.toWire()));
        vpn.tunIn.flush();
        return query;
    }

    /** A TCP SYN as an app would send it. */
    private static byte[] syn(int src, int dst, int sport, int dport) {
        ByteBuffer b = ByteBuffer.allocate(40);
        b.put((byte) 0x45).put((byte) 0).putShort((short) 40).putShort((short) 2).putShort((short) 0);
        b.put((byte) 64).put((byte) 6).putShort((short) 0).putInt(src).putInt(dst);
        b.putShort((short) sport).putShort((short) dport).putInt(1000).putInt(0);
        b.put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0);
        return b.array();
    }

    /** An IPv4/UDP packet as an app would send it. */
    private static byte[] udp(int src, int dst, int sport, int dport, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(28 + payload.length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) b.capacity()).putShort((short) 1).putShort((short) 0);
        b.put((byte) 64).put((byte) 17).putShort((short) 0).putInt(src).putInt(dst);
        b.putShort((short) sport).putShort((short) dport).putShort((short) (8 + payload.length)).putShort((short) 0);
        b.put(payload);
        byte[] p = b.array();
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        b.putShort(10, (short) ~sum);
        return p;
    }

    /** The first packet of the protocol, from or to the port, that the service wrote to the tun. */
    private static ByteBuffer awaitPacket(TunSupport vpn, int protocol, int port) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(vpn.tunOut, "r")) {
            long pos = 0;
            for (int i = 0; i < 200; i++) {
                while (out.length() >= pos + 20) {
                    byte[] head = new byte[4];
                    out.seek(pos);
                    out.readFully(head);
                    int len = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
                    if (out.length() < pos + len) break;
                    byte[] packet = new byte[len];
                    out.seek(pos);
                    out.readFully(packet);
                    pos += len;
                    ByteBuffer b = ByteBuffer.wrap(packet);
                    if (packet[9] == protocol && ((b.getShort(20) & 0xffff) == port || (b.getShort(22) & 0xffff) == port)) {
                        return b;
                    }
                }
                Thread.sleep(25);
            }
        }
        throw new AssertionError("no packet for port " + port + " written to the tun");
    }
}

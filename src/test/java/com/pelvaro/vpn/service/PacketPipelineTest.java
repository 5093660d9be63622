package com.pelvaro.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.pelvaro.vpn.config.ConfigBytes;

import gateway.Gateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/** Job 3: an app's packets read from the tun go through the pipeline to the gateway, and the answers come back through the tun. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunSupport.ShadowTunBuilder.class, TunSupport.ShadowTunFd.class})
public class PacketPipelineTest {
    private static final int TRUNCATE_FIX_OFF = 0x80;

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
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON | TRUNCATE_FIX_OFF,
                    new int[][] {{0x0A140000, 0x0A14FFFF}}, "corp.example");
            vpn.awaitEvent("established");

            org.xbill.DNS.Message query = org.xbill.DNS.Message.newQuery(
                    Record.newRecord(Name.fromString("intranet.corp.example."), Type.A, DClass.IN));
            vpn.tunIn.write(udp(TunSupport.TUN_IP, CitrixVpnService.dnsip, 40000, 53, query.toWire()));
            vpn.tunIn.flush();

            ByteBuffer reply = awaitPacket(vpn, 17, 53);
            assertEquals("to the app's address", TunSupport.TUN_IP, reply.getInt(16));
            assertEquals("to the app's port", 40000, reply.getShort(22) & 0xffff);
            byte[] dns = new byte[reply.limit() - 28];
            reply.position(28);
            reply.get(dns);
            org.xbill.DNS.Message answer = new org.xbill.DNS.Message(dns);
            assertEquals(query.getHeader().getID(), answer.getHeader().getID());
            Record[] records = answer.getSectionArray(Section.ANSWER);
            assertEquals("10.20.1.5", ((ARecord) records[0]).getAddress().getHostAddress());
            assertTrue(gw.requests.toString(), gw.requests.stream().anyMatch(
                    r -> r.startsWith("GET /dns ") && r.contains("SERVER: intranet.corp.example\r\n")
                            && r.contains("Cookie: NSC_AAAC=abc\r\n")));

            vpn.stop();
        }
    }

    @Test
    public void tcpToTheDnsPortGoesThroughTheGatewayTunnelAndBack() throws Exception {
        try (Gateway gw = gateway(); ServerSocket backend = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket app = new Socket()) {
            gw.relay(53, backend.getLocalPort());
            new Thread(() -> {
                try (Socket s = backend.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream()); // the backend: an echo server
                } catch (IOException e) {
                    // the tunnel closed
                }
            }).start();
            TunSupport vpn = new TunSupport();
            vpn.start("http://127.0.0.1:" + gw.getPort(), ConfigBytes.SPLIT_TUNNEL_ON,
                    new int[][] {{0x0A140000, 0x0A14FFFF}}, "corp.example");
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

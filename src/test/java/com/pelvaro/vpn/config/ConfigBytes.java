package com.pelvaro.vpn.config;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Builds a gateway VPN configuration in the binary layout VPNConfigCommandV16 reads (little-endian). */
public final class ConfigBytes {
    public static final int SPLIT_TUNNEL_ON = 0x10000;

    /** intranetIp: the tun address (0 lets the service pick one); routes: {first, last} addresses as ints. */
    public static byte[] build(int vpnFlag, int splitDns, int intranetIp, int[][] routes, String... suffixes) {
        ByteBuffer head = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN);
        head.putShort(0, (short) 1).putShort(2, (short) 6).putInt(4, vpnFlag);
        head.order(ByteOrder.BIG_ENDIAN).putInt(16, intranetIp).order(ByteOrder.LITTLE_ENDIAN);
        head.put(23, (byte) splitDns).putShort(24, (short) routes.length).putShort(28, (short) suffixes.length);
        head.putShort(39, (short) 0); // no HTTP ports
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array(), 0, 41);
        for (String s : new String[] {"", "", "", "1.0", "user", "", ""}) {
            put(out, s);
        }
        for (int[] r : routes) {
            ByteBuffer e = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            e.putInt(4, r[0]).putInt(8, r[1]);
            out.write(e.array(), 0, 20);
        }
        for (String s : suffixes) {
            put(out, s);
        }
        put(out, ""); // home page
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
        out.write(0);
    }

    private ConfigBytes() {
    }
}

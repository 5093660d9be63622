/*
 * Remembers which hostname an address came from by reading DNS replies. The update overloads copy
 * UDP payloads out of one packet or a multi-packet datagram, parse them as a DNS message, and
 * store each A record address under the question name. One static cache holds at most 1000
 * entries, each expiring a set time after it is written.
 */
package com.pelvaro.vpn.dns;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.mux.AppLayerUdpDriver;
import com.pelvaro.vpn.service.VpnConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ReverseDnsCache {
    private static final Logger Log = Logger.getLogger(AppLayerUdpDriver.class.getName());

    private static Cache<String, String> mReverseDNSCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(300, TimeUnit.SECONDS)
            .build();

    /**
     * Returns null when the address was never cached or its entry has expired.
     */
    public static String getHostName(String ipAddress) throws UnknownHostException {
        Map<String, String> asMap = mReverseDNSCache.asMap();
        return asMap.get(ipAddress);
    }

    /**
     * Builds a new cache instead of changing the old one, so every existing entry is dropped,
     * while the 1000-entry limit stays.
     */
    public static void setTimeout(int seconds) {
        mReverseDNSCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .expireAfterWrite(seconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Only the first packet's source port is checked. All payloads are then joined in order, so
     * UDP lengths 1208 and 808 give 1200 and 800 bytes, ending at offset 2000.
     */
    public static void update(final UDPDatagram datagram) {
        Iterator<Command> it = datagram.createIterator();
        if (it.hasNext()) {
            UDPPacket packet = (UDPPacket) it.next();
            if (packet.getSourcePort() != VpnConstants.DNS_PORT) return;
        }
        it = datagram.createIterator();
        byte[] bytes = new byte[5000];
        int offset = 0;
        while (it.hasNext()) {
            UDPPacket packet = (UDPPacket) it.next();
            int len = packet.getUDPPacketByteLength() - hdrSize;
            // A length below the header size, or one that would overrun the 5000-byte buffer,
            // abandons the whole update.
            if (len < 0 || len > bytes.length - offset) return;
            System.arraycopy(packet.getData(), packet.getUdpDataoffset(), bytes, offset, len);
            offset += len;
        }
        update(bytes);
    }

    public static void update(final UDPPacket packet) {
        int port = packet.getSourcePort();
        Log.warning(port + "");
        if (packet.getSourcePort() != VpnConstants.DNS_PORT) return;
        // The UDP length minus the header, so 520 gives 512 bytes.
        int len = packet.getUDPPacketByteLength() - hdrSize;
        if (len < 0) return;
        byte[] bytes = new byte[len];
        System.arraycopy(packet.getData(), packet.getUdpDataoffset(), bytes, 0, len);
        update(bytes);
    }

    private static final int hdrSize = 8; // UDP header size

    public static void update(final byte[] bytes) {
        Message response;
        try {
            // Bytes that do not parse as a DNS message are ignored.
            response = new Message(bytes);
        } catch (IOException e) {
            return;
        }
        Record question = response.getQuestion();
        Record[] records = response.getSectionArray(Section.ANSWER);
        Map<Name, ARecord> map = new HashMap<>();
        for (Record record : records) {
            if (record instanceof ARecord) {
                InetAddress ip = ((ARecord) record).getAddress();
                map.put(record.getName(), (ARecord) record);

                String ipAddr = ip.getHostAddress();
                // Addresses are keyed to the asked name, not the record's own name, so an alias's
                // address maps to the requested host. A later reply for the same address
                // overwrites it.
                Name host = question.getName();
                updateCache(ipAddr, host);
            }
        }
    }

    private static void updateCache(String ipAddr, Name host) {
        String hostName = host.toString();
        // Only names ending in the root dot are stored, with the dot removed, so "host.example."
        // becomes "host.example".
        if (!hostName.isEmpty() && hostName.endsWith(".")) {
            hostName = hostName.substring(0, hostName.length() - 1);
            mReverseDNSCache.put(ipAddr, hostName);
        }
    }

}

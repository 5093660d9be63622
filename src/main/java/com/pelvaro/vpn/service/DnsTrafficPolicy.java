/*
 * Chooses the tunnel mode of DNS traffic. classify hands each command to an adapter, which routes
 * UDP and TCP packets to processUDP and processTCP. Both ignore packets whose destination port
 * isn't the DNS port, and they act only through setTunMode. UDP queries are split first by the
 * split-DNS flag and then by the parsed domain: dotless names and names ending in a listed suffix
 * go to the gateway, and the rest go directly.
 */
package com.pelvaro.vpn.service;

import android.text.TextUtils;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.config.VPNConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class DnsTrafficPolicy extends TrafficPolicy {

    private static final Logger Log = Logger.getLogger(DnsTrafficPolicy.class
            .getName());
    private boolean isTruncateFlagSet;
    private List<String> mSuffixList;
    private CommandAdapter adapter = new DnsTrafficPolicyCommandAdapter();
    private int mSplitDns;
    /**
     * Static, so transaction IDs recorded for both paths are shared by every instance and survive
     * when the engine rebuilds this policy.
     */
    public static ConcurrentHashMap<Integer, Integer> DNSTransactionIDMap = new ConcurrentHashMap<Integer, Integer>(
            10);

    private class DnsTrafficPolicyCommandAdapter extends CommandAdapter {

        @Override
        public Command processUDPPacket(UDPPacket udp) {
            return processUDP(udp);
        }

        @Override
        public Command processTCPPacket(TCPPacket tcp) {
            return processTCP(tcp);
        }
    }

    DnsTrafficPolicy(boolean truncateFlag, List<String> mList, int flags) {
        isTruncateFlagSet = truncateFlag;
        mSuffixList = mList;
        mSplitDns = flags;
    }

    /**
     * Returns false, meaning the query must be tunnelled, when the domain ends with any listed
     * suffix, and true when nothing matches or the list is null. Example: suffix "intra" with
     * domain "host.intra" gives false.
     */
    private boolean checkExceptionList(String domain) {
        if (mSuffixList != null) {
            Iterator<String> iter = mSuffixList.iterator();
            while (iter.hasNext()) {
                if (domain.endsWith(iter.next())) {
                    return false;
                }
            }
        }
        return true;
    }

    private Command processTCP(TCPPacket packet) {
        if (VpnConstants.DNS_PORT != packet.getDestPort()) {
            return null;
        }

        // With the truncate flag set, DNS over TCP is tunnelled to the gateway; otherwise it goes
        // directly.
        if (isTruncateFlagSet) {
            packet.setTunMode(VpnConstants.TUNNEL_TO_AG);
        } else {
            packet.setTunMode(VpnConstants.TUNNEL_DIRECTLY);
        }
        return null;
    }

    private Command processUDP(UDPPacket packet) {
        if (VpnConstants.DNS_PORT != packet.getDestPort()) {
            return null;
        }
        // The cast holds because PacketProducer takes UDP packets bound for the DNS port from its
        // DNSPacket pool.
        DNSPacket dnsPacket = (DNSPacket) packet;

        /* Check for split dns start */

        if (mSplitDns == VPNConfiguration.VPN_FLAG_DNS_SPLIT_LOCAL ) {
            // Local split DNS sends every query directly, before any domain is parsed.
            dnsPacket.setTunMode(VpnConstants.TUNNEL_DIRECTLY);
            return null;
        }

        String domain = dnsPacket.parseDomain();
        // An empty or null domain marks the query as non-A. Remote mode tunnels it, both mode
        // sends it both ways and records its transaction ID in the shared map, and any other mode
        // only logs.
        if (TextUtils.isEmpty(domain)) {
            /* No domain parsed: not an A record query */
            dnsPacket.setDNSTYPE(false);
        
            if(mSplitDns == VPNConfiguration.VPN_FLAG_DNS_SPLIT_REMOTE){
                dnsPacket.setTunMode(VpnConstants.TUNNEL_TO_AG);
            }else if(mSplitDns == VPNConfiguration.VPN_FLAG_DNS_SPLIT_BOTH){
                /* Send hybrid Dest */
                dnsPacket.setTunMode(VpnConstants.TUNNEL_BOTH);
                DNSTransactionIDMap.put(dnsPacket.getTransactionID(),VpnConstants.TUNNEL_BOTH);
            }else{
                Log.info("split dns local non a record, shouldn't be here");
            }
            return null;
        }

        dnsPacket.setDNSTYPE(true);
     dnsPacket.setARecordQuery(domain);
        if (!domain.contains(".")) {
            /* Queries without a dot need to go inside.to avoid name resolution using OW */
            dnsPacket.setTunMode(VpnConstants.TUNNEL_TO_AG);
        }else if(!checkExceptionList(domain)){
            dnsPacket.setTunMode(VpnConstants.TUNNEL_TO_AG);
        }else{
            dnsPacket.setTunMode(VpnConstants.TUNNEL_DIRECTLY);
        }
        return null;
    }

    @Override
    void classify(Command command) {
        // The adapter's return value is not used; the policy acts only through the tunnel mode set
        // on the command.
        command.dispatch(adapter);
    }

}

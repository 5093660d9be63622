/*
 * Turns a resolved DNS message into a UDP reply packet, passes it to the reverse DNS cache when
 * the answer holds addresses, and hands it to the stage adapter. The endpoint values and the
 * adapter are fixed per query at construction.
 */
package com.pelvaro.vpn.dns;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.service.CitrixVpnService;

import java.nio.ByteBuffer;

public class DnsResolverListener implements ResolverListener {

    int mDestIP;
    int mSrcIP;
    int mSrcPort;
    int mDestPort;
    StageAdapter mAdapter;

    public DnsResolverListener(int srcIP,int destIP,int srcPort, int destPort, StageAdapter adapter){
        mDestIP= destIP;
        mSrcIP=srcIP;
        mSrcPort = srcPort;
        mDestPort = destPort;
        mAdapter=adapter;
    }

    @Override
    public void handleException(Object o, Exception e) {

    }

    @Override
    public void receiveMessage(Object o, Message message) {
        UDPPacket response = new UDPPacket();
        byte[] responseData = message.toWire();
        // The packet is built from the service's dnsip, then mDestIP, mSrcPort and mDestPort in
        // that order, with the length taken from the message's wire form. Both checksums are
        // computed only after the data is set.
        response.initUDPPacket(CitrixVpnService.dnsip, mDestIP, mSrcPort, mDestPort,responseData.length);
        response.setData(ByteBuffer.wrap(responseData),0,responseData.length);
        response.computeUDPChecksum(true);
        response.computeIPChecksum(true);
        Record[] records = message.getSectionArray(Section.ANSWER);
        // Each A record in the answer section hands the whole reply packet to the cache, which
        // parses it again from the packet bytes.
        for (Record r : records){
            if(r instanceof ARecord){
                ReverseDnsCache.update(response);
            }
        }
        // An interrupted send is retried until it completes, and the interrupt flag is then
        // restored so callers still see it.
        boolean interrupted = false;
        while (true) {
            try {
                mAdapter.send(response);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}

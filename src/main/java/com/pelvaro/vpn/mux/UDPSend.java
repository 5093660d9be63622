package com.pelvaro.vpn.mux;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import com.pelvaro.vpn.commandprocessor.SISOCommandProcessor;
import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.dns.ReverseDnsCache;
import com.pelvaro.vpn.dns.SimpleResolver;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.service.DnsTrafficPolicy;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Routes UDP packets from the tunnel locally, to the AG, or both, depending on each packet's tun
 * mode.
 */
public class UDPSend extends SISOCommandProcessor  {
	private static final Logger Log = Logger.getLogger(UDPSend.class.getName());

	/**
	 * Local DNS server the resolver was last set up for.
	 */
    private static int sLocalDnsServer = 0;

	private ConnectionParameters mConnParams;
	
	// when set, DNS A-record queries are not resolved through DNSConnectionThread
	private boolean mTruncateFlag;

	/*
	 * The map to store excluded DNS name/IPaddress pairs, used to construct fake DNS response
	 * 
	 */
	private HashMap<String, Integer> mExcludeHash;
	 private SimpleResolver mDnsResolver;

    /**
     * Static, so all instances share it. It is keyed by IP identification and holds datagrams
     * whose fragments are still arriving.
     */
    final private static ConcurrentHashMap <Integer, UDPDatagram> hms 
    				= new ConcurrentHashMap <Integer, UDPDatagram> (32);

	// UDP datagram pool
	ObjectPool<UDPDatagram> udpDatagramPool = null;
	final private CommandAdapter adapter;
	
	private class UDPSendCommandAdapter extends CommandAdapter {
		@Override
		public Command processUDPPacket (UDPPacket udp) {
			return processUDP(udp);
		}
	}

    /* Stage adapter that sets the outport of each command it is given
     * and hands it on through postProcess.
     */
    private CommandStageAdapter mAdapter;
    private class CommandStageAdapter extends StageAdapter {
    	private final int port;
    	public CommandStageAdapter(int port) { this.port = port;}

    	/**
    	 * Synchronized because DnsResponder tasks and ProtectUdpConnection both send through this
    	 * one adapter.
    	 */
    	@Override public synchronized void send(Command command) throws InterruptedException {
    		command.setOutport(port);
    		postProcess(command);
    	}
    }

    public UDPSend(ConnectionParameters params, boolean truncateFlag, HashMap<String, Integer> excludeHash) {
    	super();

    	// onAcquire and onRelease do nothing, so callers must clear an acquired datagram
    	// themselves.
    	udpDatagramPool =  new ObjectPool<UDPDatagram>(100, true) {
    		@Override
    		public PoolableObject create() {
    			return new UDPDatagram();
    		}

    		@Override
    		public void onAcquire(PoolableObject obj) {
    		}

    		@Override
    		public void onRelease(PoolableObject obj) {
    		}
    	};

    	adapter = new UDPSendCommandAdapter();
    	mAdapter = new CommandStageAdapter(1);

		mConnParams = params;
		mTruncateFlag = truncateFlag;
		
		// store excluded DNS hash map
		mExcludeHash = excludeHash;
    }

	@Override
	protected Command process(Command cs, int inport) {
		return cs.dispatch(adapter);
	}

	private int getLocalDns() {
		CitrixVpnService vpnService = CitrixVpnService.getInstance();
		if(vpnService != null) {
			return vpnService.getRealDnsServer();
		}
		return 0;
	}
 
    private Command tunnelBoth(UDPPacket up) {
    	/* 
    	 * only DNS requests are handled here, other
    	 * UDP packets are not forwarded
    	 */
    	Log.info("Tunnel both");
    	Command rc = null;
        if (up.getDestPort() == VpnConstants.DNS_PORT) {
            if (getLocalDns() == 0) {
                rc = tunnelToAG(up);
                // Without a local DNS server no local lookup will consult this transaction ID, so
                // it is dropped from the map.
                DnsTrafficPolicy.DNSTransactionIDMap.remove(((DNSPacket) up).getTransactionID());
            } else {
                int destIP = up.getDestIPAddress();
                tunnelLocal(up);
                up.setDestIPAddress(destIP);
                rc = tunnelToAG(up);
            }
        }
        return rc;
    }

    private Command tunnelLocal(UDPPacket up) {
    	Log.info("Tunnel local");
    	
        if (up.getDestPort() == VpnConstants.DNS_PORT) {
        	//dns query
        	// change destination to the local DNS server
            up.setDestIPAddress(getLocalDns());
            
            // 8 bytes of UDP header
            int dnsPacketLen = up.getUDPPacketByteLength() - 8;
            byte [] upData = up.getData();  
            int offset = up.getUdpDataoffset();
            // Written as offset > length - len rather than offset + len > length, so a large
            // offset cannot overflow int.
            if (upData == null || dnsPacketLen < 0 || offset < 0 || offset > upData.length - dnsPacketLen) {
                Log.warning("Invalid DNS packet length " + dnsPacketLen);
                return null;
            }
            byte [] dnsPacket = new byte[dnsPacketLen];
            System.arraycopy(upData, offset, dnsPacket, 0, dnsPacketLen);
            
            Message query;
            try {
                query = new Message(dnsPacket);
                // Ports are passed swapped, so the reply goes from port 53 back to the client's
                // port. The lookup runs as a separate task.
                processTask(new DnsResponder(query, up.getSourceIPAddress(), up.getDestPort(), up.getSourcePort(), mAdapter));
            } catch (IOException e) {
                e.printStackTrace();
            }            
        }
        else {
        	//common udp packet, sent out through a protected direct connection
    		int offset = up.getUdpDataoffset();
    		int destIP = up.getDestIPAddress();
    		
    		DataPacket datap = new DataPacket(); 
    		// For example, an offset of 28 and an IP length of 60 give a 32-byte payload.
    		datap.setData(up.getData(), offset, up.getIPPacketLength() - offset, DataPacket.DATA_UNCOMP);
    		ProtectUdpConnection protConn = ProtectUdpConnection.CheckUdpProtectedConnection(up.getSourcePort());
    		if(protConn == null) {
        		ConnectionStack pc = ConnectionStack.getConnectionStack(ConnectionStack.ConnectionType.DIRECTUDP, 
        				null, destIP, 
        				up.getSourcePort(false), up.getDestPort(false));
        		
        		if(pc != null) {
        			Log.info("Protected connection mode udp");
    	    	    // The constructor registers the connection by source port, so later packets
    	    	    // from that port reuse it.
    	    	    protConn = new ProtectUdpConnection(mAdapter, up.getSourcePort(), up.getDestPort(), destIP);
    	    		// Both directions are attached before start, and data is written only once the
    	    		// stack runs.
    	    		pc.attachToDownDriver(protConn);
    	    		pc.attachToUpDriver(protConn);
    	    		pc.start();
    	    		try {
						protConn.writeData(datap);
					} catch (Exception e) {
						e.printStackTrace();
					}
        		} else {
        			Log.warning("Failed - Protected connection mode udp");
        		}
			} else {
				try {
					protConn.writeData(datap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
        return null;
    }
 
    /* Sends the packet to the AG: DNS A-record queries go through DNSConnectionThread,
     * other UDP packets are collected into datagrams. */
    private Command tunnelToAG(UDPPacket up) {
    	Log.info("Tunnel to ag");
    	
    	Command rc = null;
    	
        // The cast assumes every port-53 packet is a DNSPacket. Queries handed to
        // DNSConnectionThread return null here, because that thread produces the reply.
        if ((up.getDestPort() == VpnConstants.DNS_PORT) && ((DNSPacket)up).isARecord() && !this.mTruncateFlag) { // DNS query
            processTask(new DNSConnectionThread(up, mConnParams, 1)); 
        }
        else { // udp datagram
        	UDPDatagram dg = hms.get(up.getIPId());
        	// bit 0 of the fragment flag clear: the datagram is sent on
        	if((up.getFragmentFlag() & 1) == 0) {
        		if (dg == null) { //not in the map yet
        			// Pooled datagrams may keep earlier contents, hence clear.
        			dg = udpDatagramPool.acquire();
        			dg.clear();
        			dg.add(up);
            		dg.setOutport(1);
            		// An unfragmented packet is returned directly and never enters the map.
            		rc = dg;
        		} else { //there is fragments in map
        			hms.remove(up.getIPId());
        			dg.add(up);
            		dg.setOutport(1);
            		rc = dg;
        		}  		
        	} else { // more fragments to come
        		if (dg == null) { // keep it in the map
        			dg = udpDatagramPool.acquire();
        			dg.clear();
        			dg.add(up);
            		// The first fragment stores the datagram under its IP id, and later fragments
            		// are added to it.
            		hms.put(up.getIPId(), dg);
        		} else {
        			dg.add(up);
        		}
        	}
        }
        return rc;
    }

    /**
     * Process UDP packet
     *
     * @param up UDP packet to process
     * @return the command to pass on, or null
     */
	Command processUDP(UDPPacket up) {
		Command dg = null;

		if ((up.getDestPort() == VpnConstants.DNS_PORT) && ((DNSPacket) up).isARecord()) {
			// DNS query, check if this is the excluded DNS request
			String queryName = ((DNSPacket) up).getARecordQuery();
			byte [] serverArray = null;
			// Requires serverFQDN to be non-null.
			if(mConnParams.serverFQDN.equals(queryName)) {
				// if it's the AG DNS query, return server IP array. 
				// otherwise, may return loop in split DNS enviroment
				serverArray = RouteHelper.ipTobyte(mConnParams.server);
			} else if (mExcludeHash != null) {
				Integer intIp = mExcludeHash.get(queryName);
				if(intIp != null) {
					// found in the exclude list
					serverArray = RouteHelper.intToInet(RouteHelper.intTolong(intIp)).getAddress();
				}
			}
			if(serverArray != null) {
				Log.info("DNS replay " + queryName);
				// send back the DNS result
				// Construct fake DNS response
				DNSPacket response = new DNSPacket();
				byte [] dnsdata = DNSPacket.createDnsResponseOK(up, serverArray);

				// The reply is sent from the original destination to the tunnel address, with the
				// ports swapped.
				response.formDNSResponse(up.getDestIPAddress(), (int) RouteHelper.ipToLong(CitrixVpnService.iip.getHostAddress()), 
						up.getDestPort(), up.getSourcePort(), dnsdata.length, dnsdata);
				response.setOutport(1);

				// Released only after createDnsResponseOK has read the request.
				up.release();
				
				return response;
			}
		}		

		if (up.isTunMode() == VpnConstants.TUNNEL_DIRECTLY) {
			// tunnelLocal never passes the packet on, so it is released here.
			tunnelLocal(up);
			up.release();
		} else if (VpnConstants.TUNNEL_TO_AG == up.isTunMode()) {
			dg = tunnelToAG(up);
		} else if (VpnConstants.TUNNEL_BOTH == up.isTunMode()) {
			dg = tunnelBoth(up);					
		} else {
			// udp packet may be with other tunnel modes, just drop them
			Log.info("Unknown udp packet tun mode " + up.isTunMode());
			dg = null;
		}

		return dg;
	}

	public synchronized void setupResolver() {

        int dns = getLocalDns();
        // The resolver is static state, and it is rebuilt only when the local DNS server changes.
        // While that value stays 0, the default resolver is never set.
        if (dns == sLocalDnsServer) return; // No change

        sLocalDnsServer = dns;

        String ds = String.format("%d.%d.%d.%d", (dns >> 24) & 0xff,
                 (dns >> 16) & 0xff, (dns >> 8) & 0xff, (dns) & 0xff);

        try {
            mDnsResolver = new SimpleResolver(ds);
            // The default resolver is process-wide and affects every Lookup.
            Lookup.setDefaultResolver(mDnsResolver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}

    class DnsResponder implements Runnable {
        private Message mQuery;
        private int mSrcIP;
        private int mSrcPort;
        private int mDestPort;
        private CommandStageAdapter mNextStage;

        public DnsResponder(Message q, int srcIP, int srcPort, int destPort, CommandStageAdapter next) {
            mQuery = q;
            mSrcIP = srcIP;
            mSrcPort = srcPort;
            mDestPort = destPort;
            mNextStage = next;
            // Runs on the calling thread, so the resolver is set up before the task is queued.
            setupResolver();
        }

        private int toRcode(int result) {
            switch (result) {
                case Lookup.SUCCESSFUL:
                case Lookup.TYPE_NOT_FOUND:
                    return Rcode.NOERROR;
                case Lookup.HOST_NOT_FOUND:
                    return Rcode.NXDOMAIN;
                default:
                    return Rcode.SERVFAIL;
            }
        }

        public void run() {
            Record rr = mQuery.getQuestion();
            int id = mQuery.getHeader().getID();

            Name qn = rr.getName();
            Lookup rs = new Lookup(qn, rr.getType());
            Record[] response = rs.run();
            Message m = new Message(id);

            Header h = m.getHeader();
            h.setRcode(toRcode(rs.getResult()));

            Header queryHeader = mQuery.getHeader();

            h.setOpcode(Opcode.QUERY);
            h.setFlag(Flags.QR); // its a response
            h.setFlag(Flags.RA);

            // copy over the RD bit
            if (queryHeader.getFlag(Flags.RD))
                h.setFlag(Flags.RD);

            // add the query record
            m.addRecord(rr, Section.QUESTION); // question
            // A failed lookup whose ID is tracked sends nothing. An untracked one still gets a
            // reply that has no answers.
            if(response == null) {
            	// when the query fails and its transaction ID is tracked,
            	// send no response
                if (DnsTrafficPolicy.DNSTransactionIDMap.get(id) != null) {
                	return;
                }
            } else {
	            // for each answer in the response
	            for (Record rec : response) {
	                // Answers are renamed to the question name, so records reached through aliases
	                // appear under the name that was asked.
	                rec = rec.withName(rr.getName());
	                m.addRecord(rec, Section.ANSWER);
	            }
            }

            UDPPacket udp = new UDPPacket();
            byte [] val = m.toWire();
            
            // The reply's source is the DNS address the client used.
            udp.initUDPPacket(CitrixVpnService.dnsip, mSrcIP, mSrcPort, mDestPort, val.length);
            udp.setData(ByteBuffer.wrap(val), 0, val.length);
            // compute checksum
            udp.computeUDPChecksum(true);
            udp.computeIPChecksum(true);

            // store fqdn/ip pair into ReverseDnsCache
            ReverseDnsCache.update(udp);

            try {
                mNextStage.send(udp);
            } catch (InterruptedException e) {}
        }
    }
}

/*
 * Redirects intercepted TCP packets between apps and a local listener port, keeping per-connection
 * state in the shared PortMap singleton keyed by the app's source port. A first pure SYN for an
 * unknown port creates an entry and leaves on AppDetectorOutChannel. When a packet arrives on
 * AppDetectorInPort, a TcpConnectionThread opens a ConnectionStack, stores it in the entry and
 * forwards the SYN to the listener. All other packets have their FIN, RST and ACK state tracked,
 * then their addresses swapped toward the listener or back to the app.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.commandprocessor.DIDOCommandProcessor;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * The Class TcpHandler.
 */
public class TcpHandler extends DIDOCommandProcessor {
	/**
	 * Packets tagged 2 on input are SYNs needing a connection; output channel 1 carries rewritten
	 * packets and channel 2 carries first SYNs out for connection setup.
	 */
	static final int AppDetectorInPort = 2;
	static final int AppDetectorOutChannel = 2;
	static final int PacketProduceOutChannel = 1;

	static final int PacketWriterInPort = 1;
	/**
	 * Bit masks tested against getFlags(), matching the standard TCP header flag bits.
	 */
	public static final byte _TCP_ACK = 0x10;
	public static final byte _TCP_FIN = 0x01;
	public static final byte _TCP_RST = 0x04;

	public static final byte _TCP_SYN = 0x02;

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger.getLogger(TcpHandler.class
			.getName());

	/** The listener port. */
	private static short listenerPort = 3128;

	/** The portmap. */
	private static PortMap portmap = PortMap.instance();

	/**
	 * Passed by TcpConnectionThread to ConnectionStack.getConnectionStack.
	 */
	private ConnectionParameters connParams;

	/**
	 * Instantiates a new tcp handler.
	 * 
	 * @param connParams
	 *            the conn params
	 */
	public TcpHandler(ConnectionParameters connParams) {
		this.connParams = connParams;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelvaro.vpn.commandprocessor.DIDOCommandProcessor#process(com.pelvaro
	 * .vpn.commands.Command, int)
	 */
	@Override
	protected Command process(Command c, int firstTag) {
		Command retCommand = null;
		TCPPacket tcpPkt;
		if (c instanceof TCPPacket) {
			tcpPkt = (TCPPacket) c;
			retCommand = tcpPkt;
		} else {
			LOGGER.info("Not a tcp packet ignoring");
			c.release();
			return retCommand;
		}
		short srcPort = tcpPkt.getSourcePort();
		// Clears earlier routing so that only the channel set below applies.
		tcpPkt.clearOutports();
		if (firstTag == AppDetectorInPort) {
			// The SYN is returned later by the task's call(), so nothing is forwarded now.
			processTask(new TcpConnectionThread(tcpPkt, c.isTunMode()));
			retCommand = null;
		} else {
			byte flags = tcpPkt.getFlags();
			int srcIP = tcpPkt.getSourceIPAddress();
			int destIP = tcpPkt.getDestIPAddress();
			short destPort = tcpPkt.getDestPort();
			PortMapObj pMObj = null;
			int i = 0;
			// packets coming from the listener are keyed by their destination port
			if (srcPort == listenerPort) {
				// For example, if an app's source port is 40000, the listener's reply arrives with
				// destination port 40000, so both directions use key 40000.
				i = tcpPkt.getDestPort();
			} else {
				i = srcPort;
			}
			pMObj = portmap.get((short) i);
			short mappedDestPort = 0;
			// mappedDestPort stays 0 without an entry, so an entry with destination port 0 is
			// handled as unknown.
			if (pMObj != null) {
				mappedDestPort = pMObj.getDestPort();
			}
			c.setOutport(PacketProduceOutChannel);
			if (mappedDestPort != 0) {
				// Handle the connection for which source port already exists.
				if ((flags & _TCP_FIN) == _TCP_FIN) {
					// The first FIN moves the entry to FIN_WAIT_1 and a second one moves it to
					// FIN_WAIT_2; the packet is still forwarded.
					byte newState = pMObj.initiateFin();
					LOGGER.info("FIN for SP :" + (srcPort & 0xFFFF) + " DP :"
							+ (destPort & 0xFFFF) + " NewState: " + newState);
				} else if ((flags & _TCP_RST) == _TCP_RST) {
					LOGGER.info("RST for sp :" + (srcPort & 0xFFFF) + " DP :"
							+ (destPort & 0xFFFF));
					// The entry is removed, but the RST is still redirected below using the
					// mappedDestPort read earlier.
					portmap.delete((short) i);
				} else {
					byte currState = 0;
					// Masking with SYN|ACK isolates a pure SYN: flags 0x02 give 0x02 and match,
					// while a SYN-ACK (0x12) gives 0x12 and does not.
					if ((flags & (_TCP_SYN | _TCP_ACK)) == _TCP_SYN) {
						currState = pMObj.getConnectionState();
						if (currState != PortMapObj.CLOSED) {
							LOGGER.warning("Duplicate SYN FROM SP :"
									+ (srcPort & 0xFFFF) + " PrevState = "
									+ currState);
							tcpPkt.release();
							return null;

						}
					} else if ((flags & _TCP_ACK) == _TCP_ACK) {
						currState = pMObj.getConnectionState();
					}
					// An ACK after both FINs closes the connection, so the entry goes but the ACK
					// is still forwarded.
					if (currState == PortMapObj.FIN_WAIT_2) {
						LOGGER.fine("FINAL ACK removing portmap for sp :"
								+ (0xffff & i));
						portmap.delete((short) i);
					}
				}
				// A packet from the listener goes back to the app with its original destination
				// port restored as the source; any other packet goes to the listener.
				if (srcPort == listenerPort) {
					redirectToApp(tcpPkt, mappedDestPort);
				} else {
					redirectToListener(tcpPkt);
				}
			} else // Handle the connection for which source port does not exists
			{
				if ((flags & (_TCP_SYN | _TCP_ACK)) == _TCP_SYN) {

					// The new entry starts in SYN_SENT with no descriptor until
					// TcpConnectionThread stores one.
					portmap.put(new PortMapObj(srcIP, destIP, srcPort, destPort,
							null, true));
					LOGGER.info("NEW SYN SP :" + (srcPort & 0xFFFF));
					c.clearOutports();
					c.setOutport(AppDetectorOutChannel);
					retCommand = c;
				} else if ((flags & _TCP_RST) != _TCP_RST) {
					LOGGER.info("NOT IN PORTMAP SPORT :" + (0xFFFF & i));
					// An unknown non-RST packet from an app gets a fresh entry and is sent to the
					// listener.
					if (srcPort != listenerPort) {
						portmap
								.put(new PortMapObj(srcIP, destIP, srcPort,
										destPort, null, true));
						redirectToListener(tcpPkt);
					} else {
						// A listener packet without an entry has no original destination port to
						// restore.
						LOGGER.fine("From listner NOT IN PORTMAP Dropping");
						tcpPkt.release();
						retCommand = null;
					}
				} else {
					LOGGER.fine("NOT IN PORTMAP Dropping :" + (0xFFFF & i));
					tcpPkt.release();
					retCommand = null;
				}
			}
		}
		return retCommand;

	}

	/**
	 * Swaps source and destination addresses and sets the source port to the
	 * original destination port, so the packet goes back to the application.
	 * 
	 * @param tcpPkt
	 * @param port
	 */
	void redirectToApp(TCPPacket tcpPkt, short port) {
		// Swap src and dest and set the source port to the original dest port.
		int destIp = tcpPkt.getDestIPAddress();
		tcpPkt.setDestIPAddress(tcpPkt.getSourceIPAddress());
		tcpPkt.setSourceIPAddress(destIp);
		tcpPkt.setSourcePort(port);
		// Recomputed because the TCP checksum covers the IP addresses and ports just changed.
		tcpPkt.computeTCPChecksum(true);

	}

	void redirectToListener(TCPPacket tcpPkt) {
		// Swap src and dest and set destport as the listener port.
		int destIp = tcpPkt.getDestIPAddress();
		tcpPkt.setDestIPAddress(tcpPkt.getSourceIPAddress());
		tcpPkt.setSourceIPAddress(destIp);
		// The source port is kept, so the listener sees the app's source port as the remote port
		// and TcpListener finds the descriptor by it.
		tcpPkt.setDestPort(listenerPort);
		tcpPkt.computeTCPChecksum(true);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelvaro.vpn.commandprocessor.DIDOCommandProcessor#shutDown()
	 */
	@Override
	public void shutDown() {
		portmap.clear();
		super.shutDown();
	}

	/**
	 * The Class TcpConnectionThread.
	 */
	class TcpConnectionThread implements Callable<Command> {

		/** The synpacket. */
		TCPPacket synpacket;
		int tunMode;

		/**
		 * Instantiates a new tcp connection thread.
		 * 
		 * @param tpkt
		 *            the syn packet
		 * @param tunMode
		 *            the tun mode
		 */
		TcpConnectionThread(TCPPacket tpkt, int tunMode) {
			super();
			synpacket = tpkt;
			this.tunMode = tunMode;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public Command call() throws Exception {
			ConnectionStack conn;
			TCPPacket ret = null;
			short srcport = synpacket.getSourcePort();
			short destport = synpacket.getDestPort();

			int destip = synpacket.getDestIPAddress();
			// DNS traffic is sent to the real DNS server when the service instance exists.
			if ((destport & 0xFFFF) == VpnConstants.DNS_PORT) {
				CitrixVpnService cVpnService = CitrixVpnService.getInstance();
				if (cVpnService != null) {
					destip = cVpnService.getRealDnsServer();
				}
			}
			// A tunMode of 0 selects DIRECTTCP; any other value selects TCP.
			ConnectionStack.ConnectionType connType = ConnectionStack.ConnectionType.DIRECTTCP;
			if (0 == tunMode) {
				connType = ConnectionStack.ConnectionType.DIRECTTCP;

			} else if (1 == tunMode) {
				connType = ConnectionStack.ConnectionType.TCP;
			} else {
				connType = ConnectionStack.ConnectionType.TCP;
			}

			// Ports are passed as unsigned decimal strings; for example, a short of -25536 &
			// 0xFFFF gives "40000".
			conn = ConnectionStack.getConnectionStack(connType, connParams,
					destip, Integer.valueOf((srcport & 0xFFFF)).toString(),
					Integer.valueOf((destport & 0xFFFF)).toString());
			// Storing the descriptor before the SYN reaches the listener lets TcpListener find it
			// when it accepts the connection.
			if (null != conn) {
				portmap.setDescriptor(srcport, conn);
				portmap.setConnectionState(srcport, PortMapObj.ESTABLISHED);
				redirectToListener(synpacket);
				LOGGER.info("get /cs returns OK for" + (srcport & 0xFFFF));
				synpacket.setOutport(PacketProduceOutChannel);
				ret = synpacket;
			} else {
				LOGGER.info("get /cs returns null for " + (srcport & 0xFFFF));
				// On failure the entry is dropped and the SYN released, so call() returns null.
				portmap.delete(srcport);
				synpacket.release();
			}
			return ret;
		}

	}

}

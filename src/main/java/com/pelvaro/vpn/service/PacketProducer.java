/*
 * Reads one raw IP packet per produce call from the TUN descriptor into a pooled 1500-byte buffer.
 * It then picks a packet object from a per-protocol pool by the IP protocol byte, attaches the
 * buffer and returns it as a Command for routing. UDP and TCP packets start out as TUNNEL_TO_AG,
 * which later traffic policies may change, and get outports 1 and 2. Each pool holds at most 100
 * objects and, being built with poolable true, hands back the pooled objects themselves.
 */
package com.pelvaro.vpn.service;

import android.os.ParcelFileDescriptor;

import com.pelvaro.vpn.commandprocessor.Producer;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.ICMPPacket;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.WiresharkTrace;
import com.pelvaro.vpn.nativeinterface.JNIInterface;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.pool.PooledByteBuffer;
import com.pelvaro.vpn.tcphandler.TcpHandler;

import java.nio.ByteBuffer;

/**
 * This class is a Producer in the Command Processor framework. This gets
 * packets from a TUN interface and dispatches them for routing.
 */
public class PacketProducer extends Producer
{
	private final ObjectPool<TCPPacket> tcpPool;
	private final ObjectPool<UDPPacket> udpPool;
	private final ObjectPool<DNSPacket> dnsPool;
	private final ObjectPool<ICMPPacket> icmpPool;
	private final ObjectPool<PooledByteBuffer> bufferPool;
	/**
	 * Raw descriptor number, taken once from the ParcelFileDescriptor for the native read.
	 */
	private final int fd;
	WiresharkTrace wt;

	protected ParcelFileDescriptor Interface;

	public PacketProducer(ParcelFileDescriptor interf) {
		this.Interface = interf;

		this.fd = interf.getFd();
		tcpPool = new ObjectPool<TCPPacket>(100, true) {
			@Override
			public PoolableObject create() {
				return new TCPPacket();
			}

			@Override
			public void onAcquire(PoolableObject tcp) {}

			@Override
			public void onRelease(PoolableObject tcp) {}
		};
		udpPool = new ObjectPool<UDPPacket>(100, true) {
			@Override
			public PoolableObject create() {
				return new UDPPacket();
			}

			@Override
			public void onAcquire(PoolableObject udp) {}

			@Override
			public void onRelease(PoolableObject udp) {}
		};
        dnsPool = new ObjectPool<DNSPacket>(100, true) {
			@Override
			public PoolableObject create() {
				return new DNSPacket();
			}

			@Override
			public void onAcquire(PoolableObject udp) {}

			@Override
			public void onRelease(PoolableObject udp) {}
		};
		icmpPool = new ObjectPool<ICMPPacket>(100, true) {
			@Override
			public PoolableObject create() {
				return new ICMPPacket();
			}

			@Override
			public void onAcquire(PoolableObject icmpPool) {}

			@Override
			public void onRelease(PoolableObject icmpPool) {}
		};
		// 1500 bytes matches the read length passed to the native call in produce, so a read fits
		// the backing array.
		bufferPool = new ObjectPool<PooledByteBuffer>(100, true) {
			@Override
			public PoolableObject create() {
				return new PooledByteBuffer(ByteBuffer.allocate(1500));
			}

			@Override
			public void onAcquire(PoolableObject bufferPool) {
			}

			@Override
			public void onRelease(PoolableObject bufferPool) {
			}
		};
	}

	@Override
	public Command produce() {
		// Get a buffer from memory pool
		PooledByteBuffer poolBuffer = bufferPool.acquire();
		ByteBuffer buffer = poolBuffer.getBuf();
		// Reads straight into the buffer's backing array; a length of zero or less means no
		// packet, and produce returns null.
		int length = JNIInterface.readFromInterface(this.fd, buffer.array(), 1500, 5000000);
		try {
			// When length is greater than 0 we have a legitimate packet
			if (length > 0)
			{
				// Limits the buffer to the bytes read, so later accesses stay within this packet.
				buffer.limit(length);
				// IP protocol field
				byte type = buffer.get(9);

				Command cmd;
				switch (type)
				{
				// UDP
				case 17:
					// Offset 22 is a 20-byte IPv4 header plus two bytes into the UDP header, which
					// is the destination port. DNS-port datagrams come from the DNSPacket pool so
					// that DnsTrafficPolicy can cast them.
					short dstPort = buffer.getShort(22);
					if (dstPort == VpnConstants.DNS_PORT){
						cmd = dnsPool.acquire();
					}else{
						cmd = udpPool.acquire();
					}
					cmd.setTunMode(VpnConstants.TUNNEL_TO_AG);
					// Outports are cleared because a pooled object keeps what was set on its
					// earlier use.
					cmd.clearOutports();
					UDPPacket udp_packet = (UDPPacket) cmd;

					udp_packet.setData(poolBuffer);
					cmd.setOutport(1);
					WiresharkTrace.dump(udp_packet);
					break;

				case 6:
					cmd = tcpPool.acquire();
					cmd.setTunMode(VpnConstants.TUNNEL_TO_AG);
					cmd.clearOutports();
					TCPPacket tcp_packet = (TCPPacket) cmd;
					tcp_packet.setData(poolBuffer);
					tcp_packet.getIPPacketLength();
					cmd.setOutport(2);
					int Flags = tcp_packet.getFlags();
					// SYN without ACK
					if ((Flags & (TcpHandler._TCP_SYN | TcpHandler._TCP_ACK)) == TcpHandler._TCP_SYN){
						cmd.setTimeStamp(System.currentTimeMillis());
					}

					WiresharkTrace.dump(tcp_packet);
					break;
				case 1:
					cmd = icmpPool.acquire();
					// ICMP packets get no tunnel mode or outport set here.
					cmd.clearOutports();
					ICMPPacket icmp = (ICMPPacket) cmd;
					icmp.setData(poolBuffer);
					WiresharkTrace.dump(icmp);
					break;
				default:
					// Other protocols yield null, as does any exception caught below.
					cmd = null;
					break;
				}
				return cmd;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
}

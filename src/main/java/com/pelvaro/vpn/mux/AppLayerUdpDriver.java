/*
 * Rebuilds a byte stream of mux records, each a 20-byte header plus payload, arriving from the
 * tunnel connection, and turns UDP records into UDPPacket commands sent through the stage adapter.
 * consumeData appends each chunk to a 64 KiB buffer in which start marks the first unparsed byte
 * and offset marks the end of earlier data. It parses every complete record and hands UDP ones to
 * udp_handler_svr_clt. That handler takes packets from a pool and either sends a single packet at
 * once or gathers fragments per port in a static map until an end fragment, then sends them all.
 * Outgoing data passes straight to the write stream, and the end of consuming asks the service to
 * disconnect.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.stackdriver.AppDriver;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class AppLayerUdpDriver extends AppDriver
{
	/**
	 * 2 * 32 * 1024 = 65536 bytes. This caps each incoming chunk, the buffered data and any single
	 * record with its header.
	 */
	final static int MAX_SSLRECORDSIZE = 2 * 32 * 1024;
	private static final Logger Log = Logger.getLogger(AppLayerUdpDriver.class.getName());
	/**
	 * Static, so it is shared by every driver instance. The key is the port read from header bytes
	 * 14-15.
	 */
	private static ConcurrentHashMap<Integer, Frag> fragments = new ConcurrentHashMap<Integer, Frag>(32);// keyed by port number

	/**
	 * During consumeData, unparsed bytes run from start to offset + dataLen, because each new
	 * chunk is copied at offset before offset is advanced.
	 */
	byte[] udpData = null;
	ObjectPool<UDPPacket> udpPool = null;
	int offset = 0;
	int start = 0;
	private final StageAdapter adapter;
	/**
	 * Substituted as the packet's client address whenever a header carries 0 there.
	 */
	int tunnelIp;

	public AppLayerUdpDriver(StageAdapter adapter, int tunnelIp)
	{
		super(true);
		this.adapter = adapter;
		this.tunnelIp = tunnelIp;
		udpData = new byte[MAX_SSLRECORDSIZE];
		// Pooled packets need no per-acquire or per-release setup, so both hooks are empty.
		udpPool = new ObjectPool<UDPPacket>(100, true)
		{

			@Override
			public PoolableObject create()
			{
				return new UDPPacket();
			}

			@Override
			public void onAcquire(PoolableObject o)
			{
			}

			@Override
			public void onRelease(PoolableObject o)
			{
			}
		};
	}

	private void icmp_handler_svr_clt(ByteBuffer buf)
	{
	}

	/**
	 * Returns true once a fragment is stored, a fragment set is flushed or a single packet is
	 * sent. It returns false for a bad version, an unsupported type or a record that yields no
	 * packet.
	 */
	private boolean udp_handler_svr_clt(ByteBuffer buf)
	{
		Boolean checksumpresent = false;
		UDPPacket udp = null;
		short ipid = 0;
		int sip, cip;
		char sport, cport;
		byte typpro, ver;
		short len;
		boolean passed = true;

		// consumeData wraps the buffer with position at the record start, so the absolute reads
		// below are offsets from that start.
		int base = buf.position();
		ver = buf.get();
		typpro = buf.get(base + 1);
		len = buf.getShort(base + 2);
		sip = buf.getInt(base + 4);
		cip = buf.getInt(base + 8);
		sport = buf.getChar(base + 12);
		cport = buf.getChar(base + 14);
		ipid = buf.getShort(base + 16);

		// Only version 1 headers are handled.
		if (ver != 1)
		{
			return false;
		}

		switch (typpro & MuxHeader.UMH_TYP_MASK)
		{
			case MuxHeader.UMH_TYP_NOFRAG:
				udp = udpPool.acquire();
				if (cip == 0)
					cip = tunnelIp;
				udp.initUDPPacket(sip, cip, sport, cport, len);
				udp.setData(buf, base + 20, len);
				checksumpresent = false;
				break;

			// No packet is built for an error record, so udp stays null and the method returns
			// false below.
			case MuxHeader.UMH_TYP_ERROR:
				checksumpresent = true;
				break;

			case MuxHeader.UMH_TYP_CSECQ:
				Log.info("CSECQ not supported");
				return false;

			case MuxHeader.UMH_TYP_FRAG:
				// An absent entry marks the first fragment of a new datagram on this port.
				Frag frag = fragments.get((int) cport);
				if (frag == null)
				{
					frag = new Frag();
					frag.ipid = ipid;
					// IP fragment offsets count 8-byte units, and the first fragment also carries
					// the 8-byte UDP header. For a 1472-byte payload, (1472 + 8) / 8 = 185.
					frag.ipOffset = (short) ((len + 8) / 8);
					frag.len = len;
					frag.udpData = new UDPDatagram();
					udp = udpPool.acquire();
					if (cip == 0)
						cip = tunnelIp;
					udp.initUDPPacket(sip, cip, sport, cport, len);
					udp.setFragmentOffset((short) 0);
					udp.setData(buf, base + 20, len);
					frag.udpData.add(udp);
					fragments.put((int) cport, frag);
					// The checksum is zeroed because the full payload is not yet known when this
					// fragment is built.
					udp.setChecksum((short) 0);
				}
				else
				{
					udp = udpPool.acquire();
					if (cip == 0)
						cip = tunnelIp;
					// Later fragments are built without ports, since only the first fragment
					// carries the UDP header.
					udp.initUDPPacket(sip, cip, len);
					udp.setFragmentOffset(frag.ipOffset);
					// For example, a 1480-byte middle fragment moves the next offset from 185 to
					// 370.
					frag.ipOffset += len / 8;
					frag.len += len;
					udp.setData(buf, base + 20, len, 0);
					frag.udpData.add(udp);
				}
				// Sets the more-fragments flag. Fragments are held in the map and nothing is sent
				// until the end fragment arrives.
				udp.setFragmentFlag(1);
				udp.setIPId(ipid);
				udp.computeIPChecksum(true);
				return true;

			case MuxHeader.UMH_TYP_ENDFRAG:
				frag = fragments.get((int) cport);
				if (frag != null)
				{
					frag.len += len;
					udp = udpPool.acquire();
					if (cip == 0)
						cip = tunnelIp;
					udp.initUDPPacket(sip, cip, len);
					udp.setFragmentOffset(frag.ipOffset);
					udp.setFragmentFlag((short) 0); // last fragment
					udp.setIPId(ipid);
					udp.setData(buf, base + 20, len, 0);
					udp.computeIPChecksum(true);
					frag.udpData.add(udp);
					// The first fragment's UDP length becomes the total payload plus 8. Fragments
					// of 1472, 1480 and 300 bytes give 3252 + 8 = 3260.
					udp = (UDPPacket) frag.udpData.get(0);
					udp.setUDPPacketByteLength((short) (frag.len + 8));
					// Fragments are sent in the order they arrived.
					for (Iterator<Command> i = frag.udpData.createIterator(); i.hasNext();)
					{
						udp = (UDPPacket) i.next();
						try
						{
							adapter.send(udp);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
							// Restores the interrupt status and abandons the remaining fragments.
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
				// Runs even when no entry existed, so an end fragment without a first fragment
				// sends nothing but still returns true.
				fragments.remove(Integer.valueOf(cport));
				return true;

			default:
				Log.warning("***ERROR*** NetScaler returns Wrong type");
				return false;
		}
		// Only the unfragmented and error cases reach this point.
		if (udp != null)
		{
			if (checksumpresent == true)
			{
				udp.setChecksum((short) 0);
				udp.setIPChecksum((short) 0);
			}
			else
			{
				// Unfragmented packets get fresh UDP and IP checksums, because their addresses may
				// have been replaced.
				udp.computeUDPChecksum(true);
				udp.computeIPChecksum(true);
			}
			try
			{
				adapter.send(udp);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			passed = false;
		}
		return passed;
	}

	@Override
	public void consumeData(DataPacket dp)
	{
		int recordLength = 0;
		int dataLen = dp.getLength();
		// A chunk larger than the whole buffer can never fit, so it is dropped together with any
		// pending data.
		if (dataLen < 0 || dataLen > MAX_SSLRECORDSIZE)
		{
			Log.warning("mux data length out of range " + dataLen);
			start = 0;
			offset = 0;
			return;
		}
		// Resets indices that are out of range so that the array copies below stay in bounds.
		if (start < 0 || offset < start || offset > MAX_SSLRECORDSIZE)
		{
			start = 0;
			offset = 0;
		}
		// Compacts the pending bytes to the front. For example, start 60000, offset 62000 and a
		// 5000-byte chunk give 67000 > 65536, so 2000 bytes move to 0 and the chunk then fits at
		// 2000.
		if (offset + dataLen > MAX_SSLRECORDSIZE)
		{
			System.arraycopy(udpData, start, udpData, 0, offset - start);
			offset -= start;
			start = 0;
			// Reached only if compaction did not free enough room; pending data is then dropped
			// and the chunk is placed at 0.
			if (offset + dataLen > MAX_SSLRECORDSIZE)
			{
				Log.warning("mux buffer full, discarding pending data");
				offset = 0;
			}
		}

		System.arraycopy(dp.getData(), 0, udpData, offset, dataLen);

		// Loops while unparsed bytes remain, handling as many complete records as the buffer
		// holds.
		while (offset - start + dataLen > 0)
		{
			// check for protocol
			if (udpData[start] != 1)
			{
				// Each record must start with version byte 1. Anything else is treated as lost
				// framing, and everything is discarded.
				Log.warning("no mux header");
				start = 0;
				offset = 0;
				break;
			}
			// is minimum header present
			if ((offset + dataLen - start) <= 20)
			{
				// A header-only record whose type is logout means the server ended the session.
				if ((offset + dataLen - start) == 20
						&& (udpData[start + 1] & MuxHeader.UMH_TYP_MASK) == MuxHeader.UMH_TYP_LOGOUT)
				{
					Log.info("Session timeout on server");
					CitrixVpnService svc = CitrixVpnService.getInstance();
					if (svc != null)
					{
						svc.sendMessageToReceiver(VpnConstants.MSG_SESSION_TIMEOUT);
					}
				}
				else
				{
					Log.info("partial data received" + (offset + dataLen - start));
					if (dataLen != 0)
					{
						// A short tail is kept by folding the chunk into offset, so the next chunk
						// completes it.
						offset = offset + dataLen;
					}
				}
				break;
			}
			// minimum length header + data available
			recordLength = ((udpData[start + 2] & 0xff) << 8) | (udpData[start + 3] & 0xff);
			// The payload length is read big-endian from bytes 2-3. At most 65535 + 20 is
			// possible, which can exceed the buffer, hence the check.
			if (recordLength + 20 > MAX_SSLRECORDSIZE)
			{
				Log.warning("mux record length out of range " + recordLength);
				start = 0;
				offset = 0;
				break;
			}
			// is mux record available
			if (offset + dataLen - start >= recordLength + 20)
			{
				// received a full packet
				ByteBuffer bb = ByteBuffer.wrap(udpData, start, recordLength + 20);
				// The low-nibble protocol picks a handler. TCP and DNS records are passed over
				// without action here, and unknown protocols are only logged.
				switch ((bb.get(1) & MuxHeader.UMH_PRO_MASK))
				{
					case MuxHeader.UMH_PRO_TCP:
					case MuxHeader.UMH_PRO_DNS:
						break;
					case MuxHeader.UMH_PRO_UDP:
						udp_handler_svr_clt(bb);
						break;
					case MuxHeader.UMH_PRO_ICMP:
						icmp_handler_svr_clt(bb);
						break;
					default:
						Log.info("Unsupported protocol in mux header");
						break;
				}
				// The data ended exactly at a record boundary, so the buffer is empty again.
				if ((offset + dataLen - start) == (recordLength + 20))
				{
					start = 0;
					offset = 0;
					break;
				}
				else
				{
					// Skips past the record and folds the chunk into offset once; zeroing dataLen
					// stops it being counted twice. For example, a 100-byte chunk holding a
					// 40-byte record leaves start 40, offset 100 and dataLen 0.
					start = start + recordLength + 20;
					offset = offset + dataLen;
					dataLen = 0; // already copied data
					continue;
				}
			}
			else
			{
				// The record is still incomplete, so the chunk is kept for the next call.
				offset = offset + dataLen;
				break;
			}
		}
	}

	@Override
	public void endConsuming(int streamid, Throwable th)
	{
		super.endConsuming(streamid, th);
		// After passing the end downstream, the whole VPN is stopped, because this connection
		// carries the mux traffic.
		gConsumer.endConsuming(streamid, th);
		CitrixVpnService svc = CitrixVpnService.getInstance();
		if (svc != null)
		{
			svc.disconnectVPN(VpnConstants.MSG_STOP_VPN_SERVICE);
		}
	}

	@Override
	public void endWriting(Throwable th)
	{
		super.endWriting(th);
		gWriteStream.endWriting(th);
	}

	@Override
	public void writeData(DataPacket dp) throws Exception
	{
		// Data is passed through unchanged. Callers must supply bytes that already include the mux
		// headers.
		this.gWriteStream.writeData(dp);
	}

	/**
	 * Reassembly state for one port: the IP id, the next fragment offset in 8-byte units, the
	 * payload length so far, and the packets collected.
	 */
	class Frag
	{
		short ipid;
		short ipOffset;
		short len;
		UDPDatagram udpData;

		Frag()
		{
			ipid = 0;
			ipOffset = 0;
			len = 0;
			udpData = null;
		}
	}

}

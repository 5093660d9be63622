package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.DISOCommandProcessor;
import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.ICMPPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * VPN class for Data or Control MuxHeader has 20 bytes<br>
 * Bytes range interpretation<br>
 * 0 0x01<br>
 * 1 message type in first 4 bits and protocol type in last 4 bits<br>
 * 2-3 length of the data exclusive of header and padding contained<br>
 * 4-7 source ipaddress or netmask<br>
 * 8-11 destination ipaddress<br>
 * 12-13 source port<br>
 * 14-15 destination port<br>
 * 16-17 IP identifier<br>
 * 18-19 Padding<br>
 */
public class MuxHeader extends DISOCommandProcessor
{
	public static final byte muxSize = 20;
	public static final byte UMH_PRO_MASK = 0x0f;
	public static final byte UMH_PRO_TCP = 0x01;
	public static final byte UMH_PRO_UDP = 0x02;
	public static final byte UMH_PRO_ICMP = 0x03;
	public static final byte UMH_PRO_WINS = 0x04;
	public static final byte UMH_PRO_DNS = 0x05;
	public static final byte UMH_PRO_LOGOUT = 0x0a;

	public static final byte UMH_TYP_MASK = (byte) 0xf0;
	public static final byte UMH_TYP_NOFRAG = 0x10;
	public static final byte UMH_TYP_FRAG = 0x20;
	public static final byte UMH_TYP_ENDFRAG = 0x30;
	public static final byte UMH_TYP_ERROR = (byte) 0x90;
	public static final byte UMH_TYP_CSECQ = 0x70;
	public static final byte UMH_TYP_LOGOUT = (byte) 0xa0;

	// MUX header fields
	byte ver;
	byte typpro;
	short len;
	int sip;
	int cip;
	short sport;
	short cport;
	short ipid;
	short padding;
	byte[] data = null;
	private static final Logger Log = Logger.getLogger(MuxHeader.class.getName());

	private ConnectionStack udpConnStack = null;
	private AppLayerUdpDriver udpDriver;

	private final CommandAdapter adapter;
	private int tunIpInt;
	private ConnectionParameters connParams;

	public MuxHeader()
	{
		ver = 1;
		padding = 0;
		typpro = 0;
		adapter = new MuxHeaderCommandAdapter();
	}

	public MuxHeader(int tunIpInt, ConnectionParameters connParams)
	{
		this.tunIpInt = tunIpInt;
		this.connParams = connParams;
		adapter = new MuxHeaderCommandAdapter();
	}

	// Connects to the /cs URL and attaches a UDP driver to the resulting
	// connection stack used to receive udp data.
	@Override
	public void activate()
	{
		super.activate();
		udpConnStack = ConnectionStack.getConnectionStack(ConnectionStack.ConnectionType.MUX, connParams, 0, "", "");
		if (udpConnStack != null)
		{
			Log.info("/cs returned 200 for UDP");
			udpDriver = new AppLayerUdpDriver(new CommandStageAdapter(1), this.tunIpInt);
			udpConnStack.attachToDownDriver(udpDriver);
			udpConnStack.attachToUpDriver(udpDriver);
			udpConnStack.start();
		}
		else
		{
			Log.info("/cs returned null");
		}
	}

	/**
	 * Overide process function of DISOCommandProcessor this will be the protocol specific handler base class takes care
	 * of setting the outport
	 * 
	 * @param cmd
	 * @return command <br>
	 */
	@Override
	protected Command process(Command cmd, int inport)
	{
		return cmd.dispatch(adapter);
	}

	/**
	 * Process icmp or encapsulate icmp <br>
	 * 
	 * @param icmpPacket
	 * 
	 * @return the a command. null if the data is partial and need more data <br>
	 */

	Command processICMP(ICMPPacket icmpPacket)
	{
		MuxHeader mh = new MuxHeader();
		mh.typpro = UMH_TYP_NOFRAG | UMH_PRO_ICMP;
		mh.cport = 0;
		mh.sport = 0;
		mh.sip = icmpPacket.getDestIPAddress();
		mh.cip = icmpPacket.getSourceIPAddress();
		mh.ipid = 0;
		mh.len = (short) icmpPacket.getIPPacketLength();

		return null;

	}

	/**
	 * Process udp or encapsulate udp <br>
	 * 
	 * @param udpDatagram
	 * @return the a command. null if the data is partial and need more data <br>
	 */
	Command processUDP(UDPDatagram udpDatagram)
	{
		if (udpDriver != null)
		{
			int offset = 0;

			MuxHeader mh = new MuxHeader();
			UDPPacket udpPacket = null;

			udpPacket = (UDPPacket) udpDatagram.get(0);
			mh.cport = udpPacket.getSourcePort();
			mh.sport = udpPacket.getDestPort();
			mh.sip = udpPacket.getDestIPAddress();
			mh.cip = udpPacket.getSourceIPAddress();
			mh.ipid = 0;
			mh.len = (short) (udpPacket.getUDPPacketByteLength() - 8);

			if (mh.sport != VpnConstants.DNS_PORT)
				mh.typpro = UMH_TYP_NOFRAG | UMH_PRO_UDP;
			else
				mh.typpro = UMH_TYP_NOFRAG | UMH_PRO_DNS;

			DataPacket dataPacket = new DataPacket();
			offset = udpPacket.getUdpDataoffset();
			int udpSize = udpPacket.getIPPacketLength() - offset;
			byte[] mux = mh.tobyte(udpSize);
			System.arraycopy(udpPacket.getData(), offset, mux, 20, udpSize);
			dataPacket.setData(mux, 0, udpSize + 20, DataPacket.DATA_UNCOMP);
			try
			{
				udpDriver.writeData(dataPacket);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			Iterator<Command> it = udpDatagram.createIterator();
			UDPPacket udp;
			if (it.hasNext())// skip the first packet of the datagram since it was sent above with the mux header
				it.next();
			while (it.hasNext())
			{
				udp = (UDPPacket) it.next();
				try
				{
					dataPacket.setData(udp.getData(), udp.getUdpDataoffset(),
							udp.getIPPacketLength() - udp.getUdpDataoffset(), DataPacket.DATA_UNCOMP);
					udpDriver.writeData(dataPacket);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				udp.release();
			}
			udpDatagram.release();
		}
		return null;
	}

	byte[] tobyte(int length)
	{
		ByteBuffer bb = ByteBuffer.allocate(length + 20);
		bb.put(0, ver);
		bb.put(1, typpro);
		bb.putShort(2, len);
		bb.putInt(4, sip);
		bb.putInt(8, cip);
		bb.putShort(12, sport);
		bb.putShort(14, cport);
		bb.putShort(16, ipid);
		bb.putShort(18, padding);
		return bb.array();
	}

	private class MuxHeaderCommandAdapter extends CommandAdapter
	{
		@Override
		public Command processICMPPacket(ICMPPacket icmpPacket)
		{
			return MuxHeader.this.processICMP(icmpPacket);
		}

		@Override
		public Command processUDPPacket(UDPPacket udpPacket)
		{
			udpPacket.setOutport(1);// this should go to App
			return udpPacket;
		}

		@Override
		public Command processUDPDatagram(UDPDatagram udpDatagram)
		{
			return MuxHeader.this.processUDP(udpDatagram);
		}
	}

	private class CommandStageAdapter extends StageAdapter
	{

		private final int port;

		public CommandStageAdapter(int port)
		{
			this.port = port;
		}

		@Override
		public void send(Command command)
		{
			command.setOutport(port);
			MuxHeader.this.postProcess(command);
		}
	}

}

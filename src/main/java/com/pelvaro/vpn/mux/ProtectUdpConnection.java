/*
 * Relays UDP traffic for one source port over a protected direct connection and feeds replies back
 * into the tunnel. Each instance registers itself by source port when it is constructed, so
 * CheckUdpProtectedConnection can find it for later packets. Outbound data goes to the inherited
 * write stream, and received data becomes a checksummed UDP packet sent through the stage adapter.
 */
package com.pelvaro.vpn.mux;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.stackdriver.AppDriver;
import com.pelvaro.vpn.util.RouteHelper;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ProtectUdpConnection extends AppDriver {
	private static final Logger Log = Logger.getLogger(ProtectUdpConnection.class.getName());
	private static ConcurrentHashMap<Integer, ProtectUdpConnection> udpMap = new ConcurrentHashMap<Integer, ProtectUdpConnection>(10);

	private short srcPort, destPort;
	private int destIp;
	private InetAddress tunIp;
	StageAdapter adapter;

	public ProtectUdpConnection(StageAdapter adapter, short srcPort, short destPort, int dip) {
		super(true);
		tunIp = null;
		this.adapter = null;
		this.srcPort = srcPort;
		this.destIp = dip;
		this.destPort = destPort;
		// The short port is widened with its sign, so lookups must pass the same value: port 50000
		// is stored under key -15536.
		udpMap.put((int)srcPort, this);
		tunIp = CitrixVpnService.iip;
		this.adapter = adapter;
	}

	public static ProtectUdpConnection CheckUdpProtectedConnection(
			int srcport) {
		return udpMap.get(srcport);
	}

	@Override
	public void consumeData(DataPacket buff) throws Exception{		
		UDPPacket pd = new UDPPacket();		
		// Addresses and ports are swapped so the reply appears to come from the remote host,
		// addressed to the tunnel IP and the original source port.
		pd.initUDPPacket(destIp, (int) RouteHelper.ipToLong(tunIp.getHostAddress()), destPort, srcPort, buff.getLength());
		pd.setData(ByteBuffer.wrap(buff.getData()), 0, buff.getLength());
		 
		pd.computeUDPChecksum(true);
		pd.computeIPChecksum(true);
		adapter.send(pd);
	}

	@Override
	public void endConsuming(int length, Throwable exp) {
		super.endConsuming(length, exp);
		gConsumer.endConsuming(length, exp);
	}

	@Override
	public void endWriting(Throwable exp) {
		super.endWriting(exp);
		gWriteStream.endWriting(exp);
	}

	@Override
	public void writeData(DataPacket data) throws Exception {
		gWriteStream.writeData(data);
	}
	
}

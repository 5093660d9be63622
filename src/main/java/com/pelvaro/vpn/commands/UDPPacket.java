/*
 * Reads and writes the four 16-bit UDP header fields in the buffer inherited from IPPacket, each
 * addressed relative to offset: source port at +0, destination port at +2, UDP length at +4 and
 * checksum at +6. Each constructor and re-initialising method sets offset, normally to the IP
 * header length, and every accessor relies on it matching the current buffer.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.ByteBuffer;

public class UDPPacket extends IPPacket {
	private int offset = 0; // The start of the UDP Packet
	
	public UDPPacket() {
		super();
		
		offset = 0; // There is no IP Header
	}
	
	public UDPPacket(ByteBuffer buffer) {
		super(buffer);
		
		offset = getIPHeaderByteLength();
	}
	
	public UDPPacket(ByteBuffer buffer, int adjustment) {
		super(buffer);
		
		offset = getIPHeaderByteLength() + adjustment;
	}
	
	public UDPPacket(byte[] buf) {
		super(buf);
		
		offset = getIPHeaderByteLength();
	}
	
	/**
	 * Sums the UDP pseudo-header as 16-bit words: bytes 12 to 19 are the IPv4 source and
	 * destination addresses, followed by the protocol number and the UDP length; the sum is left
	 * unfolded.
	 */
	private final int getVirtualHeaderTotal() {
		int result;
		
		result = ((buf.get(12) & 0xFF) << 8) | (buf.get(13) & 0xFF);
		result += ((buf.get(14) & 0xFF) << 8) | (buf.get(15) & 0xFF);
		result += ((buf.get(16) & 0xFF) << 8) | (buf.get(17) & 0xFF);
		result += ((buf.get(18) & 0xFF) << 8) | (buf.get(19) & 0xFF);
		result += getProtocol();
		result += getUDPPacketByteLength();
		
		return result;
	}
	
	public final int computeUDPChecksum(boolean convert) {
		return computeChecksum((offset), (offset+6), getIPPacketLength(), getVirtualHeaderTotal(), convert);
	}
	
	@Override
	public Command dispatch(CommandAdapter co) {
		return co.processUDPPacket(this);
	}
	
	public short getChecksum() {
		return buf.getShort(offset + 6);
	}
	
	public String getDestPort(boolean networkorder) {
		return ipOctetsToStringNetwork(offset + 2, 2, networkorder);
	}
	
	public short getDestPort() {
		return buf.getShort(offset + 2);
	}
	
	public String getSourcePort(boolean networkorder) {
		return ipOctetsToStringNetwork(offset, 2, networkorder);
	}

	public short getSourcePort() {
		return buf.getShort(offset);
	}
	
	public short getUDPPacketByteLength() {
		return buf.getShort(offset+4);
	}
	
	public int getUdpDataoffset() {
		// Only the first fragment (fragment offset 0) carries the 8-byte UDP header, so in later
		// fragments the data starts right after the IP header; offset and any adjustment are not
		// used here.
		if(getFragmentOffset() == 0) {
			return (getIPHeaderByteLength()+8);
		}
		else {
			return getIPHeaderByteLength();
		}
	}

	public void initUDPPacket(int source, int dest, int udplen) {
		initIPPacket(source, dest, (udplen+20), (short) 17);
		
		offset = getIPHeaderByteLength();
	}
	
	public void initUDPPacket(int source, int dest, int sport, int dport,int length) {
		// length counts payload only, and 28 adds a 20-byte IP header and the 8-byte UDP header,
		// e.g. 100 payload bytes give an IP total of 128 and a UDP length of 108.
		initIPPacket(source, dest, (length+28), (short) 17);
		
		offset = getIPHeaderByteLength();
		setDestPort((short) dport);
		setSourcePort((short) sport);
		setUDPPacketByteLength((short) (length + 8));
	}
	
	public void setChecksum(short value) {
		buf.putShort(offset + 6, value);
	}
	
	@Override
	public void setData(PooledByteBuffer pooledByteBuffer) {
		super.setData(pooledByteBuffer);
		
		offset = getIPHeaderByteLength();
	}
	
	/**
	 * Add NS Data.  Assumes UDP Header is 8 Bytes long.
	 */
	public void setData(ByteBuffer buf, int offset, int len) {
		setData(buf, offset, len, 8);
	}

	public void setData(ByteBuffer buf, int offset, int len, int headerlen) {
		// The parameters shadow the fields, so this.buf and this.offset name the packet; both
		// buffers must be array-backed, and the copy lands headerlen bytes past the UDP start.
		System.arraycopy(buf.array(), offset, this.buf.array(), this.offset + headerlen, len);
	}
	
	public void setDestPort(short value) {
		buf.putShort(offset + 2, value);
	}
	
	public void setSourcePort(short value) {
		buf.putShort(offset, value);
	}
	
	public void setUDPPacketByteLength(short value) {
		buf.putShort(offset + 4, value);
	}
}

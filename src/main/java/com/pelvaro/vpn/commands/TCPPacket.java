package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TCPPacket extends IPPacket
{
	private int offset = 0;

	public TCPPacket() {
		this.offset=0;
	}
	public TCPPacket(ByteBuffer buf)
	{
		super(buf);
		this.offset=super.getIPHeaderByteLength();
	}

	public TCPPacket(ByteBuffer buf, int ioffset)
	{
		super(buf,ioffset);
		this.offset=super.getIPHeaderByteLength()+ioffset;
	}

	
	public TCPPacket(byte[] data)
	{
		super(data);
		this.offset=super.getIPHeaderByteLength();
	}
	
	/*
	 * A flags helper class to represent tcp flags and 
	 * used with IsFlagSet method.
	 */
	public enum Flags {
		FIN((byte)0x01), 
		SYN((byte)0x02), 
		RST((byte)0x04), 
		PSH((byte)0x08), 
		ACK((byte)0x10), 
		URG((byte)0x20);
		
		private byte code;
		
		Flags(byte code) {
			this.code = code;
		}
		
		public byte getCode(){
			return code;
		}
		
	}

	/**
	 * It provides tcp header length in bytes.
	 * see <RFC793> 3.1 for header diagram
	 * @return tcp header length in bytes
	 */
	private int getDataOffset() {
		return ((buf.get(offset + 12) & 0xF0) >> 4) * 4;
	}
	
	//------------------- Getter and Setter Methods ------------
	// see <RFC793> 3.1 for header diagram 
	
	// Sum of the pseudo header: source and destination address, protocol and tcp length
	private final int getVirtualHeaderTotal()
	{
		int ip = offset - getIPHeaderByteLength(); // start of the IP header
		return ((buf.get(ip + 12) & 0xFF) << 8 | (buf.get(ip + 13) & 0xFF)) + ((buf.get(ip + 14) & 0xFF) << 8 | (buf.get(ip + 15) & 0xFF)) //1-2
		+ ((buf.get(ip + 16) & 0xFF) << 8 | (buf.get(ip + 17) & 0xFF)) + //3 
		((buf.get(ip + 18) & 0xFF) << 8 | (buf.get(ip + 19) & 0xFF)) +  //4
		 	getProtocol() + getTCPPacketByteLength(); //5
	}
	
	public final int computeTCPChecksum(boolean fillChecksum)
	{
		int virtualSum = getVirtualHeaderTotal();
		int checksumOffset = offset + 16;
		return computeChecksum(offset, checksumOffset, offset - getIPHeaderByteLength() + getIPPacketLength()
				, virtualSum,
				fillChecksum);
	}
	
	@Override
	public Command dispatch(CommandAdapter commandAdapter) {
		return commandAdapter.processTCPPacket(this);
	}

	/**
	 * get the  acknowledgment number
	 * @return acknowledgment number
	 */
	public int getAckNum() {
		return buf.getInt(offset + 8);
	}

	/**
	 * get the tcp checksum
	 * @return tcp checksum
	 */
	public short getChecksum() {
		return buf.getShort(offset + 16);
	}
	
	/**
	 * get the destination port as hex string
	 * @param bNetworkOrder if true reads the bytes in reverse order
	 * @return destination port
	 */
	public String getDestPort(boolean bNetworkOrder) {
		return ipOctetsToStringNetwork(offset + 2, 2, bNetworkOrder);
	}

	/**
	 *Returns the destination port in decimal short format.
	 */
	public short getDestPort() {
		return  buf.getShort(offset + 2);
	}

	/**
	 * get the flags
	 * @return flags
	 */
	public byte getFlags() {
		return buf.get(offset + 13);
	}

	/**
	 * get the sequence number
	 * @return sequence number 
	 */
	public int getSeqNum() {
		return buf.getInt(offset + 4);
	}

	/**
	 * get the source port
	 * @param bNetworkOrder
	 * @return
	 */
	public String getSourcePort(boolean bNetworkOrder) {
		return ipOctetsToStringNetwork(offset + 0, 2, bNetworkOrder);
	}
	
	/**
	 * get the source port in decimal short format / 
	 * @return
	 */
	public short getSourcePort() {
		return buf.getShort(offset + 0);
	}
	
	/**
	 * check if the flag is set
	 * @return returns true if the flag is set,otherwise false
	 */
	public boolean IsFlagSet(Flags flag) {
		return ((buf.get(offset + 13) & flag.getCode()) != 0) ? true : false;		
	}

	/**
	 * get the tcp data
	 * @return tcp data
	 */
	public byte[] getTCPData()
	{
		
		((Buffer) buf).position(getDataOffset() + offset); //skip until real data
		byte[] response = new byte[buf.remaining()];
		buf.get(response);
		return response;
	}
	
	/**
	 * wraps the whole packet data
	 * @return packet data
	 */
	public ByteBuffer getTCPDataAsBuffer()
	{
		return ByteBuffer.wrap(getData());
	}
	
	
	int getTCPHeaderLength() {
		return  ((buf.get(offset + 12) & 0xF0) >> 4);
	}
	
	/**
	 * Return the TCP packet length
	 * @return
	 */
	int getTCPPacketByteLength() {
		return getIPPacketLength() - getIPHeaderByteLength();
	}
	
	
	public short getUrgentPtr() {
		return buf.getShort(offset + 18);
	}
	
	
	
	/**
	 * get the window size
	 * @return window size
	 */
	public short getWindowSize() { 
		return  buf.getShort(offset + 14);
	}
	
	
	/**
	 * Set the acknowledgment number
	 */
	public void setAckNum(int ackNum) {
		buf.putInt(offset + 8, ackNum);
	}
	
	/**
	 * set the tcp checksum
	 */
	public void setChecksum(short checksum) { 
		buf.putShort(offset + 16, checksum);
	}
	
	/**
	 * set the data for the tcp packet. It sets offset to skip IP header
	 * @param bytebuf the byte buffer that contains data
	 */
	@Override
	public void setData(PooledByteBuffer bytebuf) {	
		super.setData(bytebuf);
		this.offset=super.getIPHeaderByteLength();
	}

	public void setData(ByteBuffer buffer) {
		this.buf = buffer;
		this.offset = super.getIPHeaderByteLength();
	}

	
	
	
	/**
	 * set the destination port
	 */
	public void setDestPort(short port) {
		buf.putShort(offset + 2, port);
	}

	/**
	 * set the flags
	 */
	public void setFlags(byte flags) { 
		 buf.put(offset + 13, flags);
	}
	
	/**
	 * set the sequence number
	 */
	public void setSeqNum(int seq) {
		buf.putInt(offset + 4, seq);
	}
	
	/**
	 * set the source port
	 * @param port
	 */
	public void setSourcePort(short port) {
		buf.putShort(offset, port);
	}
	
	
	/**
	 * Set the tcp data as byte stream to the given TCP packet 
	 * @param response
	 */
	public void setTCPData(byte[] response) {
		
		((Buffer) buf).position(getDataOffset() + offset); //skip until real data
		buf.put(response);
		
	}

	
	public void setUrgentPtr(short uptr) {
		buf.putShort(offset + 18, uptr);
	}

	/**
	 * Set the window size 
	 */
	public void setWindowSize(short ws) {
		buf.putShort(offset + 14, ws);
	}

}

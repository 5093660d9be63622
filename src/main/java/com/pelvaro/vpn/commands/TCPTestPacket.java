/*
 * Self-check that wraps a fixed packet in a TCPPacket and logs the parsed header length, total
 * length, TCP length and both checksums through Android's Log.d; each tag names the expected
 * value, so a run is judged by reading the log.
 */
package com.pelvaro.vpn.commands;

import android.util.Log;

import java.nio.ByteBuffer;

public class TCPTestPacket
{
	ByteBuffer packet = ByteBuffer.wrap(new byte[]
	{  0x45, 
		(byte) 0x00, 
		(byte) 0x00, 
		(byte) 0x34, 
		(byte) 0x32, 
		(byte) 0x34, 
		(byte) 0x40, 
		(byte) 0x00, 
		(byte) 0x40, 
		(byte) 0x06, 
		(byte) 0x92, 
		(byte) 0xAA, 
		(byte) 0x0A, 
		(byte) 0xFC, 
		(byte) 0xF1, 
		(byte) 0x09, 
		(byte) 0x4A, 
		(byte) 0x7D, 
		(byte) 0x2F, 
		(byte) 0x63, 
		(byte) 0xD0, 
		(byte) 0x7D, 
		(byte) 0x00, 
		(byte) 0x50, 
		(byte) 0x1B, 
		(byte) 0xDB, 
		(byte) 0x0E, 
		(byte) 0xE6, 
		(byte) 0x00, 
		(byte) 0x00, 
		(byte) 0x00, 
		(byte) 0x00, 
		(byte) 0x80, 
		(byte) 0x02, 
		(byte) 0x20, 
		(byte) 0x00, 
		(byte) 0xDD, 
		(byte) 0xA1, 
		(byte) 0x00, 
		(byte) 0x00, 
		(byte) 0x02, 
		(byte) 0x04, 
		(byte) 0x05, 
		(byte) 0xB4, 
		(byte) 0x01, 
		(byte) 0x03, 
		(byte) 0x03, 
		(byte) 0x02, 
		(byte) 0x01, 
		(byte) 0x01, 
		(byte) 0x04, 
		(byte) 0x02, });

	public void runTests()
	{
		TCPPacket tcpPacket1 = new TCPPacket(packet);
		Log.d("TCPTestPacket headerlength:20 parsed:", Integer.toString(tcpPacket1.getIPHeaderByteLength()));
		Log.d("TCPTestPacket packetlength:52 parsed:", Integer.toString(tcpPacket1.getIPPacketLength()));
		Log.d("tcp", Integer.toString(tcpPacket1.getTCPPacketByteLength()));
		// Passing true writes the checksum into the shared array; a repeat run still gives the
		// same value, because the checksum bytes are skipped when summing.
		int ipchecksum = tcpPacket1.computeIPChecksum(true);
		Log.d("TCPTestPacket checksum:37546 parsed:", Integer.toString(ipchecksum));
		// False keeps the stored checksum, so the logged stored value and the recomputed one can
		// be compared.
		ipchecksum = tcpPacket1.computeTCPChecksum(false);
		Log.d("TCPTestPacket checksum:56737 parsed:", Integer.toString(tcpPacket1.getChecksum()) + " "
				+ Integer.toString(ipchecksum));

	}

}

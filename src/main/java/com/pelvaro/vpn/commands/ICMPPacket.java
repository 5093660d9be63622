/*
 * Reads the ICMP type, code and checksum that follow the IP header, through its own offset
 * pointing just past that header.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.ByteBuffer;

public class ICMPPacket extends IPPacket
	{
		private int offset = 0;
		public ICMPPacket()
		{	
			this.offset=0;
		}
		
		public ICMPPacket(ByteBuffer buf)
		{
			super(buf);
			this.offset=super.getIPHeaderByteLength();
		}

		public ICMPPacket(ByteBuffer buf, int ioffset)
		{
			super(buf,ioffset);
			// The base constructor reads IHL at ioffset, so the ICMP header begins that many
			// header bytes after ioffset.
			this.offset=super.getIPHeaderByteLength()+ioffset;
		}
		
		
		public ICMPPacket(byte[] data)
		{
			super(data);
			this.offset=super.getIPHeaderByteLength();
		}
		
		public short getICMPChecksum()
		{
			return buf.getShort(offset + 2);
		}

		public byte getICMPCode()
		{
			return buf.get(offset + 1);
		}

		public byte getICMPType()
		{
			return buf.get(offset);
		}

		@Override
		public void setData(PooledByteBuffer bytebuf) {
            super.setData(bytebuf);
            // Recomputed because the base setData swaps the buffer but leaves offsets as they
            // were.
            this.offset=super.getIPHeaderByteLength();;
		}


	}

/*
 * Reads and writes IPv4 header fields directly in a ByteBuffer at positions relative to offset,
 * the index where the IP header begins, using absolute get and put so the buffer's position plays
 * no part. The buffer comes from a wrapped array, a given ByteBuffer or a PooledByteBuffer, and
 * release() hands a pooled one back. computeChecksum is the shared ones'-complement routine:
 * computeIPChecksum uses it here, and TCPPacket reuses it with a pseudo-header sum passed in as
 * initialSum.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.pool.PooledByteBuffer;

import java.nio.ByteBuffer;

public class IPPacket extends Command {
	protected ByteBuffer buf;
	/**
	 * Poolable buf.
	 */
	protected PooledByteBuffer poolBuf = null;

	/**
	 * Index in buf of the first IP header byte; each accessor adds its field position to it.
	 * Subclasses keep their own private offset, so this one is only what IPPacket methods see.
	 */
	private int offset = 0;

	IPPacket() {
		this.offset = 0;
	}

	IPPacket(int ioffset) {
		this.offset = 0;
	}

	/**
	 * Shares the pooled buffer's ByteBuffer; keeping poolBuf lets release() hand it back later.
	 */
	IPPacket(PooledByteBuffer bbuf) {
		this.offset = 0;
		this.poolBuf = bbuf;
		buf = bbuf.getBuf();
	}

	IPPacket(ByteBuffer buf) {
		this.buf = buf;
		this.offset = 0;
	}

	IPPacket(ByteBuffer buf, int ioffset) {
		this.buf = buf;
		this.offset = ioffset;
	}

	IPPacket(byte[] data) {
		this.buf = ByteBuffer.wrap(data);
		this.offset = 0;
	}

	/**
	 * Copies len bytes, starting ioffset past the header start, into a new array; buf.array()
	 * throws when the buffer has no accessible backing array.
	 */
	public byte[] DebugPrint(int ioffset, int len) {
		ByteBuffer buf2 = ByteBuffer.allocate(len);
		buf2.put(buf.array(), offset + ioffset, len);
		return buf2.array();
	}

	@Override
	protected Command _Copy() {
		return new IPPacket();
	}

	// Computes the ones' complement checksum over [start, totalLength),
	// skipping the two checksum bytes at end. The result is written
	// most significant byte first.
	protected int computeChecksum(int start, int end, int totalLength,
			int initialSum, boolean fillChecksum) {
		int sum = 0;

		// Words before the checksum field, each read high byte first, so this loop expects end -
		// start to be even.
		for (int i = start; i < end;) {
			sum += ((buf.get(i++) & 0xFF) << 8) | (buf.get(i++) & 0xFF);
		}

		// For example, start 0 and totalLength 21 give (21 - 0) % 2 = 1, so evenLength is 20 and
		// the byte at index 20 is added below as a high byte padded with zero.
		int evenLength = totalLength - (totalLength - start) % 2; // Handle odd length data, round
												// down
		int i;
		// Resumes two bytes after end, so whatever the checksum field holds never enters the sum;
		// the same call therefore works both to verify a packet and to refill its checksum.
		for (i = end + 2; i < evenLength;) {
			sum += ((buf.get(i++) & 0xFF) << 8) | (buf.get(i++) & 0xFF);

		}

		if (i < totalLength) { // Handle odd length data
			sum += (buf.get(i) & 0xFF) << 8;
		}

		sum += initialSum;
		// Folds carries back in, e.g. 0x2FFFD becomes 0x2 + 0xFFFD = 0xFFFF, which has no high
		// bits and ends the loop.
		while ((sum & 0xFFFF0000) != 0) { // keep folding high term (16) to low
											// term (16)
			sum = (sum >>> 16) + (sum & 0x0000FFFF);
		}
		// Ones' complement kept to 16 bits: a folded sum of 0xFFFF yields 0.
		sum = ~sum;
		sum = sum & 0x00FFFF;
		if (fillChecksum) {
			buf.put(end, (byte) (sum >> 8));
			buf.put(end + 1, (byte) (sum & 0xFF));
		}

		return sum;
	}

	/**
	 * The header spans IHL*4 bytes with its checksum 10 bytes in; e.g. IHL 5 sums bytes 0 to 19
	 * from offset while skipping bytes 10 and 11.
	 */
	public final int computeIPChecksum(boolean fillChecksum) {
		return computeChecksum(offset, offset + 10, offset + getIPHeaderByteLength(), 0,
				fillChecksum);
	}

	/**
	 * Returns the whole backing array, not only this packet's bytes, so callers must add offsets
	 * themselves.
	 */
	public byte[] getData() {
		return buf.array();
	}

	public int getDestIPAddress() {
		return buf.getInt(offset + 16);
	}

	public String getDestIPAddress(boolean bNetworkOrder) {
		return ipOctetsToStringNetwork(offset + 16, 4, bNetworkOrder);
	}

	/**
	 * Top three bits of byte 6, giving a value from 0 to 7.
	 */
	public int getFragmentFlag() {
		return (buf.get(offset + 6) & 0xE0) >> 5;
	}

	/**
	 * Low 13 bits of the big-endian short at byte 6, with the three flag bits masked out.
	 */
	public int getFragmentOffset() {
		return buf.getShort(offset + 6) & 0x1FFF;
	}

	/**
	 * IHL counts 32-bit words, so a shift by 2 gives bytes: IHL 5 gives 20.
	 */
	public final int getIPHeaderByteLength() {
		return getIPHeaderLength() << 2;
	}

	public final int getIPHeaderLength() {
		return buf.get(offset) & 0x0F;
	}

	public int getIPId() {
		return buf.getShort(offset + 4);
	}

	public final int getIPPacketLength() {
		return buf.getShort(offset + 2);
	}

	public final int getIPVersion() {
		return (buf.get(offset) & 0xF0) >> 4;
	}

	public final int getProtocol() {
		return buf.get(offset + 9);

	}

	public int getSourceIPAddress() {
		return buf.getInt(offset + 12);
	}

	public String getSourceIPAddress(boolean bNetworkOrder) {
		return ipOctetsToStringNetwork(offset + 12, 4, bNetworkOrder);

	}

	/**
	 * Replaces buf with a new zero-filled buffer of packetlen bytes and resets offset, so the
	 * header starts at index 0. The checksum stays zero; DNSPacket.formDNSResponse runs
	 * computeIPChecksum once the fields are filled.
	 */
	public void initIPPacket(int SourceIPAddress, int DestIPAddress,
			int packetlen, short protocol) {
		offset = 0;
		this.buf = ByteBuffer.allocate(packetlen);
		// Version and IHL share byte 0; each setter keeps the other nibble, so these two calls can
		// run in either order.
		this.setIPVersion(4);
		this.setIHL(5);
		this.setIPPacketLength((short) packetlen);
		this.setTTL(255);
		this.setProtocol(protocol);
		this.setSourceIPAddress(SourceIPAddress);
		this.setDestIPAddress(DestIPAddress);
	}

	/**
	 * Renders length bytes as uppercase hex, two characters per byte; with bNetworkOrder true it
	 * starts at the last byte and walks back, so bytes 0x0A 0x01 give "0A01" when false and "010A"
	 * when true.
	 */
	protected final String ipOctetsToStringNetwork(int start, int length,
			boolean bNetworkOrder) {

		char hex[] = new char[length * 2];

		int j = 0;
		if (bNetworkOrder) {
			start = start + length - 1;
		}
		for (int i = 0; i < length; i++) {

			byte upper = (byte) (buf.get(start) >> 4 & 0x0F);
			hex[j++] = (char) ((upper > 9) ? ('A' + upper - 10)
					: ('0' + upper));
			byte lower = (byte) (buf.get(start) & 0x0F);
			hex[j++] = (char) ((lower > 9) ? ('A' + lower - 10)
					: ('0' + lower));
			if (bNetworkOrder) {
				start--;
			} else {
				start++;
			}
		}

		return new String(hex);
	}

	/**
	 * Same hex rendering, placed after a fixed prefix string and followed by two newlines; the
	 * char array is sized exactly for prefix, digits and newlines.
	 */
	protected final String ipOctetsToStringNetworkTrace(int start, int length,
			boolean bNetworkOrder) {
		String str = "0202020202020202020202020800";
		char hex[] = new char[length * 2 + str.length() + 2];
		int j = 0;
		char[] tmp = str.toCharArray();
		System.arraycopy(tmp, 0, hex, 0, tmp.length);
		j = tmp.length;

		if (bNetworkOrder) {
			start = start + length - 1;
		}

		for (int i = 0; i < length; i++) {

			byte upper = (byte) (buf.get(start) >> 4 & 0x0F);
			hex[j++] = (char) ((upper > 9) ? ('A' + upper - 10)
					: ('0' + upper));
			byte lower = (byte) (buf.get(start) & 0x0F);
			hex[j++] = (char) ((lower > 9) ? ('A' + lower - 10)
					: ('0' + lower));
			if (bNetworkOrder) {
				start--;
			} else {
				start++;
			}
		}
		hex[j++] = '\n';
		hex[j++] = '\n';
		return new String(hex);
	}

	/**
	 * Hands a pooled buffer back only when one was set, then runs the base release.
	 */
	@Override
	public void release() {
		if (poolBuf != null) {
			poolBuf.release();
		}
		super.release();
	}

	/**
	 * Switches to the pooled buffer but leaves offset as it was; TCPPacket and ICMPPacket
	 * recompute their own offset after calling this.
	 */
	public void setData(PooledByteBuffer pooledBuf) {
		this.poolBuf = pooledBuf;
		this.buf = pooledBuf.getBuf();
	}

	public void setDestIPAddress(int addr) {
		buf.putInt(offset + 16, addr);
	}

	public void setFragmentFlag(int flag) { // Keeps the fragment offset bits
											// of the same byte
		buf.put(offset + 6, (byte) (flag << 5 | (buf.get(offset + 6) & 0x1F)));
	}

	/**
	 * Keeps the three flag bits (mask 0xE000) and stores only the low 13 bits of forig, so larger
	 * values wrap.
	 */
	public void setFragmentOffset(int forig) {
		buf.putShort(
				offset + 6,
				(short) ((buf.getShort(offset + 6) & 0xE000) | (forig & 0x1FFF)));
	}

	public void setIHL(int shifted) {
		byte mask = (byte) (buf.get(offset) & 0xF0);
		buf.put(offset, (byte) (mask | (shifted & 0x0F)));
	}

	public void setIPChecksum(short checksum) {
		buf.putShort(offset + 10, checksum);
	}

	public void setIPId(short id) {
		buf.putShort(offset + 4, id);
	}

	public void setIPPacketLength(short packetlen) {
		buf.putShort(offset + 2, packetlen);

	}

	public void setIPVersion(int shifted) {
		byte mask = (byte) (buf.get(offset) & 0x0F);
		buf.put(offset, (byte) (mask | ((shifted << 4) & 0xF0)));
	}

	public void setProtocol(short protocol) {
		buf.put(offset + 9, (byte) protocol);

	}

	public void setSourceIPAddress(int addr) {
		buf.putInt(offset + 12, addr);

	}

	public void setTOS(byte tos) {
		buf.put(1, tos);

	}

	public void setTTL(int len) {
		buf.put(offset + 8, (byte) len);

	}

}

package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.compress.GZipCompress;
import com.pelvaro.vpn.compress.GZipDecompress;

import java.io.IOException;
import java.nio.ByteBuffer;

public class GZipDriver extends ProtocolDriver {

	/**
	 * Modes are bit flags. GZIP (3) is GZIP_CLT|GZIP_NS. MIX_MODE (6) contains the GZIP_NS bit but
	 * not GZIP_CLT.
	 */
	static final byte NONE		= 0;
	static final byte GZIP_CLT	= 1;
	static final byte GZIP_NS 	= 2;
	static final byte GZIP 		= 3;
	static final byte MIX_MODE	= 6;

	static final byte	gZipHeaderLen		= 2;
	static final byte	mixModeHeaderLen	= 1;
	static final int	MAX_BUFFER_SIZE		= 73731;

	byte gZipMode = NONE;
	ByteBuffer byteBufServData = null;
	boolean needBuffering = false;
	private int dataStartIndex;	//data start index in byteBufServData
	private int dataEndIndex;//data end index in byteBufServData.

	public GZipDriver(boolean consumeWriteData, byte gZipMode) {
		super(consumeWriteData);
		this.gZipMode = gZipMode;
		// MIX_MODE carries the GZIP_NS bit, so it has to be excluded explicitly. Only GZIP_NS and
		// GZIP get the buffer.
		if (MIX_MODE != (gZipMode & MIX_MODE) && 
				(gZipMode & GZIP_NS) != NONE) {
			//there will be multiple gZip compress blocks in a single packet.
			//so, we need some buffering capability.
			byteBufServData = ByteBuffer.wrap(new byte[MAX_BUFFER_SIZE]);
			needBuffering = true;
		} else {
			//if the needed gZip is NONE or GZIP_CLT or MIX, we
			//need to decompress data at a single shot. So, no extra
			//buffering is needed.
			byteBufServData = null;
			needBuffering = false;
		}
	}

	@Override
	public void consumeData(DataPacket packet) throws Exception {
		// MIX_MODE also enters this branch because of its GZIP_NS bit. Already uncompressed
		// packets pass through unchanged.
		if ((gZipMode & GZIP_NS) != 0 && packet.getType() != DataPacket.DATA_UNCOMP) {
			if(!needBuffering) {
				byte[] decompressed = GZipDecompress.decompress(packet.getData() , packet.getOffset() + gZipHeaderLen, packet.getLength() - gZipHeaderLen);
				packet.setData(decompressed, 0, decompressed.length, DataPacket.DATA_UNCOMP);
				gConsumer.consumeData(packet);
				return;
			}

			int dataLen = packet.getLength();
			int recVsh = dataLen;

			//Check if there is sufficient space for shifting
			if((dataEndIndex + recVsh) > MAX_BUFFER_SIZE) {
				byte[] buffered = byteBufServData.array();
				int delta = dataEndIndex - dataStartIndex;
				System.arraycopy(buffered, dataStartIndex, buffered, 0, delta);
				byteBufServData.position(delta);
				dataStartIndex = 0;
				dataEndIndex = delta;
			}

			byteBufServData.position(dataEndIndex - 0);
			byteBufServData.put(packet.getData(), packet.getOffset(), recVsh);
			dataEndIndex += recVsh;
			
			// Wait until at least the 2-byte length prefix has arrived.
			if (dataEndIndex < gZipHeaderLen) {
				return;
			}

			// Each block is a 2-byte unsigned big-endian length followed by that many compressed
			// bytes. For example, 00 10 plus 16 bytes makes one 18-byte block. A partial block
			// stays buffered until the next packet completes it.
			for (;dataEndIndex > dataStartIndex;) {
				byteBufServData.position(dataStartIndex);
				int gZipLength = byteBufServData.getChar() & 0xFFFF;// gzipCompressLen
				if (dataEndIndex < dataStartIndex + gZipLength + gZipHeaderLen) {
					return;
				}
				byte[] decompressed = null;
				try {
					dataStartIndex += gZipHeaderLen;//dataStartIndex at compression data
					decompressed = GZipDecompress.decompress(byteBufServData.array(), 0+dataStartIndex, gZipLength);
					dataStartIndex+=gZipLength;
					// dataStartIndex has already moved past this block, so a null result drops it
					// and stops processing this packet.
					if (decompressed == null) {
						return;
					}
					// The same packet object is reused for every block. The consumer must be done
					// with the data before it returns.
					packet.setData(decompressed, 0, decompressed.length, DataPacket.DATA_UNCOMP);
					gConsumer.consumeData(packet);
				} catch(IOException ioe) {
					throw ioe;
				}
			}

			//All data in the Buffer is processed
			if(dataEndIndex == dataStartIndex) {
				dataEndIndex = 0;
				dataStartIndex = 0;
				byteBufServData.position(0);
			}

		} else {
			gConsumer.consumeData(packet);
		}
	}

	@Override
	public void writeData(DataPacket packet) throws Exception {
		// Only modes with the GZIP_CLT bit compress outgoing data: GZIP_CLT and GZIP, never
		// MIX_MODE.
		if((gZipMode & GZIP_CLT) != 0) {
			//Perform Compression and update the packet
			byte[] dataToSend = GZipCompress.compress(packet.getData(), packet.getLength());
			packet.setData(dataToSend, 0, dataToSend.length, DataPacket.DATA_GZIP);
		}
		
		gWriteStream.writeData(packet);
	}
}

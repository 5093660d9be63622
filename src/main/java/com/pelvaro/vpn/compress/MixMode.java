/*
 * Frames a byte stream into multiplexed blocks, each made of a type byte and a two-byte big-endian
 * length followed by that many payload bytes. consumeData buffers incoming chunks, cuts out every
 * complete block and passes each to gConsumer tagged as uncompressed or GZIP, while writeData
 * wraps each outgoing packet in one uncompressed block for gWriteStream. Any exception ends both
 * directions and is then rethrown.
 */
package com.pelvaro.vpn.compress;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.stackdriver.ProtocolDriver;

import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

/**
 * MixMode Compression Protocol.
 *
 */
public class MixMode extends ProtocolDriver {
	private static final byte NS_DTYP_GZIP = 2;

	private static final byte NS_DTYP_NOCMP = 1;
	// Compression header MUX types
	private static final byte NS_DTYP_UNKNOWN = 0;
	private static final byte NS_DTYP_UNUSED = 14;

	private static final Logger Log = Logger.getLogger(MixMode.class.getName());

	int blocklen;
	/**
	 * offset marks the end of the buffered bytes and start the first unconsumed byte; a block
	 * still being read lies between them.
	 */
	int offset = 0;
	int start = 0;

	private byte[] buffer = null;
	char muxlen = 0x03;
	/**
	 * Leaves room for the largest block, a 0xFFFF length plus the 3-byte header.
	 */
	int MAX_SSLRECORDSIZE = (1024 * 64) + muxlen;
	char muxTypeLen = 0x01;
	/**
	 * NS_DTYP_UNUSED means no block header has been read yet, and muxtype is set back to it after
	 * each block is delivered.
	 */
	byte muxtype = NS_DTYP_UNUSED;

	public MixMode(boolean clientMode) {
		super(clientMode);
		buffer = new byte[MAX_SSLRECORDSIZE];
	}

	int dataLen = -1;

	byte[] tmp = null;

	@Override
	public void consumeData(DataPacket ndp) throws Exception {
		try {
			dataLen = ndp.getLength();
			tmp = ndp.getData();

			// When the chunk would not fit, the unconsumed bytes are moved to the front first.
			if ((dataLen + offset) > MAX_SSLRECORDSIZE) {
				System.arraycopy(buffer, start, buffer, 0, offset - start);

				offset = offset - start;
				start = 0;
			}
			System.arraycopy(tmp, 0, buffer, offset, dataLen);
			offset += dataLen;

			while ((offset - start) > muxlen) {
				if (muxtype == NS_DTYP_UNUSED) {
					muxtype = buffer[start];
					blocklen = ((buffer[start + 1] & 0xFF) << 8)
							| (buffer[start + 2] & 0xFF);
				}

				// Example: a chunk of 01 00 05 plus 5 bytes gives offset 8 and blocklen 5; since 8
				// >= 5 + 3, the 5 payload bytes from index 3 are delivered, and with nothing left
				// both start and offset return to 0.
				if ((offset - start) >= (blocklen + muxlen)) {
					switch (muxtype) {
					case NS_DTYP_UNKNOWN:
						Log.info("Received NS_DTYP_UNKNOWN block\n");
						ndp.setData(buffer, start + muxlen, blocklen,
								DataPacket.DATA_UNCOMP);
						gConsumer.consumeData(ndp);
						break;
					case NS_DTYP_NOCMP:
						Log.info("Received NOCMP block\n");
						ndp.setData(buffer, start + muxlen, blocklen,
								DataPacket.DATA_UNCOMP);
						gConsumer.consumeData(ndp);
						break;
					case NS_DTYP_GZIP:
						Log.info("Received GZIP block\n");
						// GZIP blocks keep their two length bytes: the data begins after the type
						// byte and spans blocklen + 2 bytes.
						ndp.setData(buffer, start + muxTypeLen, blocklen + muxlen
								- muxTypeLen, DataPacket.DATA_GZIP);
						gConsumer.consumeData(ndp);
						break;
					default:
						throw new UnsupportedEncodingException();
					}

					muxtype = NS_DTYP_UNUSED;

					if ((offset - start) == (blocklen + muxlen)) {
						start = 0;
						offset = 0;
					} else {
						start += blocklen + muxlen;
					}

				} else
					break;
			}
		} catch (Exception exp) {
			gConsumer.endConsuming(0, exp);
			gWriteStream.endWriting(exp);
			throw exp;
		}
	}

	@Override
	public void endConsuming(int errorCode, Throwable error) {
		super.endConsuming(errorCode, error);
		gConsumer.endConsuming(0, error);
	}

	@Override
	public void endWriting(Throwable error) {
		super.endWriting(error);
		gWriteStream.endWriting(error);
	}

	@Override
	public void initialize() {
		super.initialize();
		setProtocolClass(PD_MIX);
	}

	@Override
	public void writeData(DataPacket ndp) throws Exception {
		try {
			byte[] tmp = new byte[ndp.getLength() + muxlen];

			// The length is split into a high and a low byte, the same order consumeData reads it
			// in.
			tmp[0] = NS_DTYP_NOCMP;
			tmp[1] = (byte) ((ndp.getLength() & 0xFF00) >> 8);
			tmp[2] = (byte) (ndp.getLength() & 0x00FF);
			System.arraycopy(ndp.getData(), 0, tmp, muxlen, ndp.getLength());

			ndp.setData(tmp, 0, tmp.length, DataPacket.DATA_UNCOMP);
			gWriteStream.writeData(ndp);
		} catch (Exception exp) {
			gConsumer.endConsuming(0, exp);
			gWriteStream.endWriting(exp);
			throw exp;
		}
	}
}

/*
 * Compresses a byte array into one GZIP member and prepends two length fields, first the
 * compressed length and then the uncompressed length. A field is one byte when its value is at
 * most 127; otherwise it is two big-endian bytes with the top bit (0x8000) set, so the header is 2
 * to 4 bytes long. Each field is cut out of the 4-byte big-endian output of
 * DataOutputStream.writeInt. The second method compresses only a leading prefix of its input and
 * delegates to the first.
 */
package com.pelvaro.vpn.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public class GZipCompress {
	
	public static Logger LOGGER = Logger.getLogger(GZipCompress.class.getName());
	
	/**
	 * Creates one GZIP block that contains the compressed version of uncompressedBytes.
	 * Prepends the header information that is specified by the mixmode protocol.
	 */
	public static byte[] compress(byte []uncompressedBytes) throws IOException {
		
		// Each length field takes at most two bytes, so four bytes cover both.
		byte [] headerBytes = new byte[4];
		int numberOfHeaderBytes = 1;

		byte []writeBuffer = new byte[2048];
		
		// A null input gives null, with no header.
		if (uncompressedBytes == null)
			return null;
		ByteArrayInputStream uncompressedBytesArrayInputStream = new ByteArrayInputStream(uncompressedBytes);
		
		/* GZIPed information is collected in a ByteArrayOutputStream. Then, the headers will be prepended
		   to the compressed information. */
		ByteArrayOutputStream compressedBytesArrayOutputStream = new ByteArrayOutputStream(2048);
		GZIPOutputStream compressedBytesGZIPOutputStream = new GZIPOutputStream(compressedBytesArrayOutputStream);

		// Writing the compressed information into compressedBytesArrayOutputStream
		int numberOfBytesRead;
		while( (numberOfBytesRead = uncompressedBytesArrayInputStream.read(writeBuffer, 0,2048)) != -1)
		{
			compressedBytesGZIPOutputStream.write(writeBuffer,0, numberOfBytesRead);
		}
		// finish writes the end of the deflate data and the GZIP trailer into the byte stream, so
		// toByteArray sees a complete member.
		compressedBytesGZIPOutputStream.flush();
		compressedBytesGZIPOutputStream.finish();
		compressedBytesArrayOutputStream.flush();
		byte [] compressedBytes = compressedBytesArrayOutputStream.toByteArray();
		
		// Prepending the headers to the compressed bytes. If the headers can be presented with 7 bits,
		//   we do not set the first headerByte to 1. 
		ByteArrayOutputStream headerArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream headerDataOutputStream = new DataOutputStream(headerArrayOutputStream);

		if (compressedBytes.length <= 127)
		{
			try {
				headerDataOutputStream.writeInt(compressedBytes.length);
			} catch (IOException e) {
				throw e;
			}
			try {
				headerDataOutputStream.flush();
			} catch (IOException e) {
				throw e;
			}
			
			byte []headerBytesWithUselessInformation = headerArrayOutputStream.toByteArray();

			LOGGER.fine("Length of GZIP block is <= 127 bytes: " + compressedBytes.length );
			
			// writeInt emits four big-endian bytes, and for a value up to 127 only the last is
			// nonzero, e.g. 90 becomes 00 00 00 5A and 0x5A is kept.
			headerBytes[0] = headerBytesWithUselessInformation[3];
			numberOfHeaderBytes = 1;

		} else {
			
			// first bit is set to 1
			try {
				headerDataOutputStream.writeInt(compressedBytes.length | 0x8000);
			} catch (IOException e) {
				throw e;
			}
			try {
				headerDataOutputStream.flush();
			} catch (IOException e) {
				throw e;
			}

			byte []headerBytesWithUselessInformation = headerArrayOutputStream.toByteArray();

			LOGGER.fine("Length of GZIP block is > 127 bytes: " + compressedBytes.length );
			
			// Keeps the low 16 bits, e.g. 300 | 0x8000 = 0x812C is written as 00 00 81 2C and the
			// header gets 0x81, 0x2C.
			headerBytes[0] = headerBytesWithUselessInformation[2];
			headerBytes[1] = headerBytesWithUselessInformation[3];
			numberOfHeaderBytes = 2;
		}
		
		try {
			headerArrayOutputStream.close();
		} catch (IOException e1) {
			throw e1;
		}
		try {
			headerDataOutputStream.close();
		} catch (IOException e) {
			throw e;
		}


		// Counts the header bytes stored so far; the uncompressed-length field is placed right
		// after them.
		int totalNumberOfHeaders = numberOfHeaderBytes;
		// Prepending the 2nd headerByte, uncompressedBytes.length
		headerArrayOutputStream = new ByteArrayOutputStream();
		headerDataOutputStream = new DataOutputStream(headerArrayOutputStream);

		if (uncompressedBytes.length <= 127)
		{
			try {
				headerDataOutputStream.writeInt(uncompressedBytes.length);
			} catch (IOException e) {
				throw e;
			}
			try {
				headerDataOutputStream.flush();
			} catch (IOException e) {
				throw e;
			}
			
			byte []headerBytesWithUselessInformation = headerArrayOutputStream.toByteArray();

			LOGGER.fine("Length of uncompressed data <= 127 bytes: " + uncompressedBytes.length );
			
			totalNumberOfHeaders++;
			headerBytes[totalNumberOfHeaders-1] = headerBytesWithUselessInformation[3];

		} else {
			
			// first bit is set to 1
			try {
				headerDataOutputStream.writeInt(uncompressedBytes.length | 0x8000);
			} catch (IOException e) {
				throw e;
			}
			try {
				headerDataOutputStream.flush();
			} catch (IOException e) {
				throw e;
			}

			byte []headerBytesWithUselessInformation = headerArrayOutputStream.toByteArray();

			LOGGER.fine("Length of uncompressed data > 127 bytes: " + uncompressedBytes.length );

			// The two bytes fill the next two slots, e.g. indexes 1 and 2 when the
			// compressed-length field took one byte.
			totalNumberOfHeaders+=2;
			headerBytes[totalNumberOfHeaders-2] = headerBytesWithUselessInformation[2];
			headerBytes[totalNumberOfHeaders-1] = headerBytesWithUselessInformation[3];
		}
		
		try {
			headerArrayOutputStream.close();
		} catch (IOException e1) {
			throw e1;
		}
		try {
			headerDataOutputStream.close();
		} catch (IOException e) {
			throw e;
		}

		// Header bytes come first, followed by the GZIP member unchanged.
		byte[] compressedBytesAndHeaders = new byte[compressedBytes.length
				+ totalNumberOfHeaders];

		for (int i = 0; i < totalNumberOfHeaders; i++) {
			compressedBytesAndHeaders[i] = headerBytes[i];
		}

		for (int i = totalNumberOfHeaders; i < compressedBytesAndHeaders.length; i++) {
			compressedBytesAndHeaders[i] = compressedBytes[i
					- totalNumberOfHeaders];
		}

		LOGGER.fine("compressedBytes.length: " + compressedBytes.length );
		// Header bytes are logged as signed ints, so the first byte of a two-byte field shows as
		// negative.
		for (int i = 0; i < totalNumberOfHeaders; i++)
			LOGGER.fine("compressedBytesAndHeaders[" + i + "]: "
					+ (int) compressedBytesAndHeaders[i]);
		
		
		uncompressedBytesArrayInputStream.close();
		compressedBytesArrayOutputStream.close();
		compressedBytesGZIPOutputStream.close();
		
		return compressedBytesAndHeaders;
	}
	
	
	public static byte[] compress(byte []uncompressedBytes, int endOffset) throws IOException {

		// A negative endOffset gives null, and an endOffset at or past the end compresses the
		// whole array; otherwise bytes 0 to endOffset-1 are copied and compressed, so endOffset 0
		// compresses an empty array.
		if (endOffset < 0)
			return null;
		
		if (endOffset >= uncompressedBytes.length)
			return compress(uncompressedBytes);
		
		byte []uncompressedBytesSubset = new byte[endOffset];
		for (int i = 0; i < endOffset; i++)
			uncompressedBytesSubset[i] = uncompressedBytes[i];
		return compress(uncompressedBytesSubset);
	}


}

/*
 * Decodes data holding one or more GZIP members by scanning for the two-byte GZIP magic and
 * decompressing from each match with GZIPInputStream, appending all output to one array. After
 * each match, gzipEnd inflates the same member(s) again with a raw Inflater to find where the
 * stream's input ended, and the scan resumes there; bytes before or between members that do not
 * form the magic are stepped over one at a time. Truncated input or a NullPointerException gives
 * null, while other I/O errors are logged and rethrown. The other overloads limit the scan to a
 * prefix or a slice.
 */
package com.pelvaro.vpn.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

public class GZipDecompress {
	
	public static int gzipFileCounter=0;
	public static Logger LOGGER = Logger.getLogger(GZipDecompress.class.getName());
	
	public static byte[] decompress(byte []compressedBytes) throws IOException {
		
		if (compressedBytes==null)
			return null;
		// An empty array gives null rather than an empty result.
		if (compressedBytes.length<=0)
			return null;

		LOGGER.fine("Going to decompress: " + compressedBytes.length + " bytes");
		
		ByteArrayOutputStream decompressedByteArrayOutputStream = new ByteArrayOutputStream();
		int currentIndex=0;
		GZIPInputStream gZipInputStream = null;

		try {
			while (currentIndex < compressedBytes.length - 1) {
				// The magic is compared little-endian: bytes 1F 8B give (0x8B << 8) | 0x1F, whose
				// sign-extended form 0xFFFF8B1F is masked to 0x8B1F; a negative first byte leaves
				// 0xFF in the high byte, so such a pair cannot match.
				int header = ((compressedBytes[currentIndex + 1] << 8) | compressedBytes[currentIndex]);
				header &= 0xFFFF;
				// Only read where a new GZIP member begins
				if (header == GZIPInputStream.GZIP_MAGIC) {
					LOGGER.fine("New GZIP part starts at index: "+currentIndex);
					if (gZipInputStream != null)
						gZipInputStream.close();
			    	// GZIPInputStream reads from the match to the end of the array and continues
			    	// through any members that directly follow.
			    	gZipInputStream = new GZIPInputStream(new ByteArrayInputStream(compressedBytes,currentIndex, (compressedBytes.length - currentIndex)));
					
			    	byte []readBuffer = new byte[2048];
			    	int numberOfBytesRead;
			    	int numberOfUncompressedBytes = 0;
			    	while ((numberOfBytesRead = gZipInputStream.read(readBuffer, 0, 2048)) != -1)
			    	{
			    		decompressedByteArrayOutputStream.write(readBuffer,0,numberOfBytesRead);
			    		numberOfUncompressedBytes += numberOfBytesRead;
			    	}

			    	LOGGER.fine("numberOfUncompressedBytes: "+numberOfUncompressedBytes);
					// gzipEnd returns the index after the member(s) just read, and one is
					// subtracted because the scan increments at the end of each step.
					currentIndex = gzipEnd(compressedBytes, currentIndex, compressedBytes.length) - 1;
				}
				currentIndex++;
			}

	    	LOGGER.fine("Length after decompression: "+decompressedByteArrayOutputStream.toByteArray().length);
	    	return decompressedByteArrayOutputStream.toByteArray();	    	
	    }
		catch(EOFException eofException)
    	{
			// A member cut short raises EOFException, and any partial output is dropped in favour
			// of null.
			LOGGER.warning("EOFException while decompression: "+eofException.toString());

    		return null;
    	}
		catch(IOException ioException)
		{
			LOGGER.warning("IOException while decompressing: "+ioException.toString());
			throw ioException;
		}
		catch(NullPointerException npe)
		{
			LOGGER.warning("NullPointerException while decompressing: "+npe.toString());
			return null;
		} finally {
			if (gZipInputStream != null) {
				gZipInputStream.close();
			}
		}
	    
	}

	public static byte[] decompress(byte []compressedBytes, int endOffset) throws IOException {
		
		// A negative endOffset gives null; otherwise only the bytes before endOffset are decoded,
		// or the whole array once endOffset reaches its length.
		if (endOffset < 0)
			return null;
		
		if (endOffset >= compressedBytes.length)
			return decompress(compressedBytes);
		
		byte []compressedBytesSubset = new byte[endOffset];
		for (int i = 0; i < endOffset; i++)
			compressedBytesSubset[i] = compressedBytes[i];
		return decompress(compressedBytesSubset);
	}

	// Returns the index just after the GZIP member(s) starting at index, as read by GZIPInputStream
	private static int gzipEnd(byte []bytes, int index, int end) throws IOException {
		// nowrap true makes the Inflater read raw deflate data with no zlib wrapper, which is the
		// form that follows a GZIP header.
		Inflater inflater = new Inflater(true);
		try {
			do {
				// Byte 3 of the fixed 10-byte header holds the flags: 4 adds an extra field with a
				// two-byte little-endian length, 8 and 16 each add a zero-terminated string, and 2
				// adds a two-byte header CRC.
				int flags = bytes[index + 3] & 0xFF;
				index += 10;
				if ((flags & 4) != 0)
					index += 2 + ((bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8));
				if ((flags & 8) != 0)
					while (bytes[index++] != 0) ;
				if ((flags & 16) != 0)
					while (bytes[index++] != 0) ;
				if ((flags & 2) != 0)
					index += 2;
				inflater.reset();
				inflater.setInput(bytes, index, end - index);
				byte []buffer = new byte[2048];
				// The output is discarded, since inflating only serves to find where the deflate
				// data ends; the loop also stops when input runs out.
				while (!inflater.finished() && !inflater.needsInput())
					inflater.inflate(buffer);
				// Counting the unconsumed bytes back from end gives the end of the deflate data,
				// and 8 skips the CRC and size trailer, e.g. end 100 with 30 bytes remaining gives
				// 78.
				index = end - inflater.getRemaining() + 8;
			} while (index < end - 1
					&& (((bytes[index + 1] << 8) | (bytes[index] & 0xFF)) & 0xFFFF) == GZIPInputStream.GZIP_MAGIC);
			return index;
		} catch (DataFormatException dataFormatException) {
			throw new IOException(dataFormatException);
		} finally {
			inflater.end();
		}
	}
	
	/**
	 * Runs the same scan as decompress(byte[]) over lengthOfCompressedBytes bytes starting at
	 * compressedBytesStartOffset, using the slice end as every bound; the slice must lie inside
	 * the array.
	 */
	public static byte[] decompress(byte []compressedBytes, int compressedBytesStartOffset,int lengthOfCompressedBytes) throws IOException {
		
		if (compressedBytes==null)
			return null;
		if (lengthOfCompressedBytes<=0)
			return null;

		LOGGER.fine("Going to decompress: " + lengthOfCompressedBytes + " bytes");
		
		ByteArrayOutputStream decompressedByteArrayOutputStream = new ByteArrayOutputStream();
		int currentIndex=compressedBytesStartOffset;
		GZIPInputStream gZipInputStream = null;

		try {
			while (currentIndex < compressedBytesStartOffset + lengthOfCompressedBytes
					- 1) {
				int header = ((compressedBytes[currentIndex + 1] << 8) | compressedBytes[currentIndex]);
				header &= 0xFFFF;			
				// Only read where a new GZIP member begins
				if (header == GZIPInputStream.GZIP_MAGIC) {
					LOGGER.fine("New GZIP part starts at index: " + currentIndex);
					if (gZipInputStream != null)
						gZipInputStream.close();
					gZipInputStream = new GZIPInputStream(
							new ByteArrayInputStream(compressedBytes,
									currentIndex, (compressedBytesStartOffset
											+ lengthOfCompressedBytes - currentIndex)));
				
					byte []readBuffer = new byte[2048];
					int numberOfBytesRead;
					int numberOfUncompressedBytes = 0;
					while ((numberOfBytesRead = gZipInputStream.read(readBuffer, 0, 2048)) != -1)
					{
			    		decompressedByteArrayOutputStream.write(readBuffer,0, numberOfBytesRead);
			    		numberOfUncompressedBytes += numberOfBytesRead;
					}
			    	
					LOGGER.fine("numberOfUncompressedBytes: " + numberOfUncompressedBytes);
					currentIndex = gzipEnd(compressedBytes, currentIndex,
							compressedBytesStartOffset + lengthOfCompressedBytes) - 1;
				}
		    	currentIndex++;
			}

	    	LOGGER.fine("Length after decompression: "+decompressedByteArrayOutputStream.toByteArray().length);
	    	return decompressedByteArrayOutputStream.toByteArray();	    	
		}
    	catch(EOFException eofException)
    	{
			LOGGER.warning("EOFException while decompression: "+eofException.toString());
    		return null;
    	}
		catch(IOException ioException)
		{
			LOGGER.warning("IOException while decompressing: "+ioException.toString());
			throw ioException;
		}
		catch(NullPointerException npe)
		{
			LOGGER.warning("NullPointerException while decompressing: "+npe.toString());
			return null;
		} finally {
			if (gZipInputStream != null) {
				gZipInputStream.close();
			}
		}

	}
	
}

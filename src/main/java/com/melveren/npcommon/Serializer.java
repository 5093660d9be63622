package com.melveren.npcommon;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Methods for Serializing data
 */
public class Serializer {

    private static final String EMPTYSTRING = "";
    private static final String UTF8 = "UTF-8";

    /**
     * These zero-length results are shared, and being empty they cannot be altered by the callers
     * who receive them.
     */
    private static final byte[] EMPTYBYTES = new byte[0];

    private static final int[] EMPTYINTARRAY = new int[0];

    /**
     * Upper bound on each read in readChunked, so a large declared size does not allocate its full
     * buffer before data arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Only static helpers; multi-byte integers are big-endian, most significant byte first, and
     * lengths are 4-byte prefixes.
     */
    private Serializer() {
    }

    /**
     * Returns the size of a Netfence-encoded string which takes
     * 4 bytes more than the raw UTF-8 encoded string.
     * 
     * @param s
     *            a String.
     * @return the size in bytes
     */
    public static int getStringSerializedSize(String s) {
        // The 4-byte length prefix is always counted, so null and empty strings take exactly 4
        // bytes.
        int result = 4;
        if ((s == null) || (s.length() == 0)) {
            return result;
        }
        try {
            // Counts UTF-8 bytes, not chars: "é" encodes to 2 bytes, giving 6.
            result += s.getBytes(UTF8).length;
        } catch (UnsupportedEncodingException e) {
            // shouldn't happen but best to ignore
        }
        return result;
    }

    /**
     * Write a length-promoted String to the stream.
     *
     * @param os
     *            the stream to write to
     * @param s
     *            the string to write
     */
    public static void writeString(ByteArrayOutputStream os, String s) {
        try {
            // s must not be null. The prefix holds the UTF-8 byte count, so "é" is written as 00
            // 00 00 02 C3 A9.
            byte[] b = s.getBytes(UTF8);
            writeInt4(os, b.length);
            os.write(b, 0, b.length);
        } catch (UnsupportedEncodingException e) {
            // should not occur but we are forced to catch it.
        }
    }

    /**
     * Write a length-promoted byte array to the stream.
     *
     * @param os
     *            the stream to write to
     * @param b
     *            the array to write
     */
    public static void writeBytes(ByteArrayOutputStream os, byte[] b) {
        // b must not be null. The prefix is the array length, followed by the raw bytes.
        writeInt4(os, b.length);
        os.write(b, 0, b.length);
    }

    /**
     * Write a length-promoted int array to the stream.
     *
     * @param os
     *            the stream to write to
     * @param data
     *            the array to write
     */
    public static void writeIntArray(ByteArrayOutputStream os, int[] data) {
        // Element count first, then each element as 4 bytes: 3 values take 4 + 12 = 16 bytes.
        writeInt4(os, data.length);
        for (int value : data) {
            writeInt4(os, value);
        }
    }

    /**
     * Reads a byte data from an input stream.
     * 
     * @param is
     *            the InputStream to read from
     * @return the result of reading a byte in int format
     * @throws NPIOException
     *             if an error occurs during deserializing
     */
    public static int readByte(InputStream is) throws NPIOException {
        int b0 = 0;
        try {
            // Returns 0..255, or -1 at end of stream; -1 is turned into an abort below.
            b0 = is.read();
        } catch (EOFException eof) {
            // EOFException must be caught before IOException, its superclass. It is reported as a
            // socket abort rather than a general I/O error.
            NPSocketAbortException.rethrow(eof);
        } catch (IOException e) {
            NPIOException.rethrow(e);
        }
        if (b0 == -1) {
            throw new NPSocketAbortException("premature end of stream");
        }

        return b0;
    }

    /**
     * Reads an int value from an input stream.
     * 
     * @param is    the InputStream to read from
     * @return  the result of reading 4 bytes in int format
     * @throws NPIOException if the end-of-stream is reached before 4-byte value
     *                  would have been read
     */
    public static int readInt4(InputStream is) throws NPIOException {
        int b0 = readByte(is);
        int b1 = readByte(is);
        int b2 = readByte(is);
        int b3 = readByte(is);
        // Big-endian and signed: bytes 80 00 00 01 give -2147483647.
        return b3 | (b2 << 8) | (b1 << 16) | (b0 << 24);
    }

    /**
     * Reads an unsigned int8 from an input stream.
     * 
     * @param is   the InputStream to read from
     * @return  the result of reading 8 bytes in long format
     * @throws NPIOException if the end-of-stream is reached before 8-byte value
     *                  would have been read
     */
    public static long readUInt8(InputStream is) throws NPIOException {
        // Bytes are widened to long before shifting, because an int shift of 32 or more would wrap
        // around.
        final long b0 = readByte(is);
        final long b1 = readByte(is);
        final long b2 = readByte(is);
        final long b3 = readByte(is);
        final long b4 = readByte(is);
        final long b5 = readByte(is);
        final long b6 = readByte(is);
        final long b7 = readByte(is);
        // A first byte of 0x80 or more gives a negative long, since the full unsigned range does
        // not fit.
        return b7 | (b6 << 8) | (b5 << 16) | (b4 << 24) | (b3 << 32) | (b2 << 40) | (b1 << 48) | (b0 << 56);
    }

    /**
     * Reads an unsigned int4 from an input stream.
     * 
     * @param is   the InputStream to read from
     * @return  the result of reading 4 bytes in long format
     * @throws NPIOException if the end-of-stream is reached before 4-byte value
     *                  would have been read
     */
    public static long readUInt4(InputStream is) throws NPIOException {
        // Widening to long keeps b0 << 24 non-negative: FF FF FF FF gives 4294967295, not -1.
        final long b0 = readByte(is);
        final long b1 = readByte(is);
        final long b2 = readByte(is);
        final long b3 = readByte(is);
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /**
     * Reads an unsigned int2 value from an input stream.
     * 
     * @param is   the InputStream to read from
     * @return  the result of reading 2 bytes
     * @throws NPIOException if the end-of-stream is reached before 2-byte value
     *                  would have been read
     */
    public static int readUInt2(InputStream is) throws NPIOException {
        final int b0 = readByte(is);
        final int b1 = readByte(is);

        // Result is 0..65535.
        return b1 | (b0 << 8);
    }

    /**
     * Reads an unsigned int4 from a byte array.
     * 
     * @param buf   the byte array to read from
     * @return the 4-byte value
     */
    public static long readUInt4(byte[] buf) {
        // Only the first 4 bytes are used; any further bytes are ignored.
        if (buf.length < 4) {
            throw new RuntimeException("not enough data");
        }
        // Masking with 0xff undoes the sign of Java bytes, so 0xFF counts as 255, not -1.
        final long b0 = (long) (buf[0] & 0xff);
        final long b1 = (long) (buf[1] & 0xff);
        final long b2 = (long) (buf[2] & 0xff);
        final long b3 = (long) (buf[3] & 0xff);

        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /**
     * Reads an int3 value from an input stream.
     *
     * @param is    the InputStream to read from
     * @return  the result of reading 3 bytes in int format
     * @throws NPIOException if the end-of-stream is reached before 3-byte value
     *                  would have been read
     */
    public static int readInt3(InputStream is) throws NPIOException {
        int b0 = readByte(is);
        int b1 = readByte(is);
        int b2 = readByte(is);
        // Result is 0..16777215. There is no sign extension, so a first byte of 0x80 stays
        // positive.
        return b2 | (b1 << 8) | (b0 << 16);
    }

    /**
     * Reads an int3 value from a byte array.
     * 
     * @param buf
     *            the byte array to read from
     * @return the 3-byte value
     */
    public static int readInt3(byte[] buf) {
        if (buf.length < 3) {
            throw new RuntimeException("not enough data");
        }
        // Same layout as the stream version; bytes after the third are ignored.
        int b0 = buf[0] & 0xff;
        int b1 = buf[1] & 0xff;
        int b2 = buf[2] & 0xff;

        return b2 | (b1 << 8) | (b0 << 16);
    }

    /**
     * Reads a String value from a stream.
     * 
     * @param is the given stream
     * 
     * @return String the String read from the stream
     * @throws NPIOException 
     *          if the end-of-stream is reached before the string
     *          would have been read
     */
    public static String readString(InputStream is) throws NPIOException {
        String result;
        // No upper bound on sz here; the overload with a limit caps it.
        int sz = readInt4(is);
        // Zero returns the shared empty string without reading further.
        if (sz == 0) {
            result = EMPTYSTRING;
        } else {
            if (sz < 0) {
                throw new NPIOException("negative string size");
            }
            // Reads in chunks so memory grows with the bytes actually received, not with the
            // declared size.
            byte[] buf = readChunked(is, sz);
            // If decoding throws, the result stays empty.
            result = EMPTYSTRING;
            try {
                result = new String(buf, 0, buf.length, UTF8);
            } catch (UnsupportedEncodingException e) {
                // shouldn't happen but we have to catch it
                // best ignore it
            }
        }
        return result;
    }

    /**
     * Reads exactly sz bytes, looping because read may return fewer than asked. Callers pass sz >
     * 0. For sz = 20000 the calls ask for at most 8192, 8192, then 3616 bytes.
     */
    private static byte[] readChunked(InputStream is, int sz) throws NPIOException {
        final int chunkSize = Math.min(sz, READ_CHUNK_SIZE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = sz;
        while (remaining > 0) {
            int n = -1;
            try {
                n = is.read(chunk, 0, Math.min(remaining, chunk.length));
            } catch (IOException e) {
                NPIOException.rethrow(e);
            }
            // -1 means the stream ended before sz bytes arrived; a return of 0 simply loops again.
            if (n < 0) {
                throw new NPSocketAbortException("error when reading");
            }
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Reads a String value from a stream. It will not deserialize strings bigger
     * than a certain limit.
     * 
     * @param is the given stream
     * @param limit the maximum size the string is allowed to have
     * 
     * @return String the String read from the stream
     * @throws NPIOException 
     *          if the end-of-stream is reached before the string
     *          would have been read
     */
    public static String readString(InputStream is, int limit)
            throws NPIOException {
        String result;
        int sz = readInt4(is);
        if (sz == 0) {
            result = EMPTYSTRING;
        } else {
            if (sz < 0) {
                throw new NPIOException("negative string size");
            }
            // The limit is checked before allocation, so an oversized prefix never allocates its
            // buffer.
            if (sz > limit) {
                throw new NPIOException("string size too large");
            }
            byte[] buf = new byte[sz];
            readFully(is, buf);
            result = EMPTYSTRING;
            try {
                result = new String(buf, 0, buf.length, UTF8);
            } catch (UnsupportedEncodingException e) {
                // shouldn't happen but we have to catch it
                // best ignore it
            }
        }
        return result;
    }

    /**
     * Reads until buf is full; end of stream before that aborts.
     */
    private static void readFully(InputStream is, byte[] buf) throws NPIOException {
        int nbRead = 0;
        try {
            while (nbRead < buf.length) {
                int n = is.read(buf, nbRead, buf.length - nbRead);
                if (n < 0) {
                    break;
                }
                nbRead += n;
            }
        } catch (IOException e) {
            NPIOException.rethrow(e);
        }
        if (nbRead != buf.length) {
            throw new NPSocketAbortException("error when reading");
        }
    }

    /**
     * Reads a byte array from a stream. It will not deserialize arrays bigger
     * than a certain limit.
     * 
     * @param is the given stream
     * @param limit the maximum size the array is allowed to have
     * 
     * @return byte[] the byte array read from the stream
     * @throws NPIOException
     *          if the end-of-stream is reached before the byte array
     *          would have been read
     */
    public static byte[] readBytes(InputStream is, int limit) throws NPIOException {
        byte[] result;
        int sz = readInt4(is);
        // Zero returns the shared EMPTYBYTES without reading further.
        if (sz == 0) {
            result = EMPTYBYTES;
        } else {
            if (sz < 0) {
                throw new NPIOException("negative bytes array size");
            }
            // The limit is checked before allocation, so an oversized prefix never allocates its
            // buffer.
            if (sz > limit) {
                throw new NPIOException("bytes array size too large");
            }
            byte[] buf = new byte[sz];
            readFully(is, buf);
            result = buf;
        }
        return result;
    }

    /**
     * Reads an int array from a stream.
     *
     * @param is
     *            the given stream
     * @param limit
     *            the maximum size the array is allowed to have
     *
     * @return int[] the int array read from the stream
     * @throws NPIOException
     *             if the end-of-stream is reached before the int array would
     *             have been read
     */
    public static int[] readIntArray(InputStream is, int limit) throws NPIOException {
        int[] result;
        int sz = readInt4(is);
        if (sz == 0) {
            result = EMPTYINTARRAY;
        } else {
            if (sz < 0) {
                throw new NPIOException("negative int array size");
            }
            // The limit counts elements, not bytes: a limit of 100 allows up to 400 payload bytes.
            if (sz > limit) {
                throw new NPIOException("int array size too large");
            }

            int[] buf = new int[sz];
            for (int i = 0; i < sz; i++) {
                buf[i] = readInt4(is);
            }
            result = buf;
        }
        return result;
    }

    /**
     * Writes an int value into a stream.
     * 
     * @param os the given stream
     * @param value the int value to write
     */
    public static void writeInt4(ByteArrayOutputStream os, int value) {
        // Big-endian, pairing with readInt4; -1 is written as FF FF FF FF.
        os.write((value >> 24) & 0xff);
        os.write((value >> 16) & 0xff);
        os.write((value >> 8) & 0xff);
        os.write(value & 0xff);
    }

    /**
     * Writes an unsigned int4 value into a stream.
     *
     * @param os the given stream
     * @param value the long value to write
     */
    public static void writeUInt4(OutputStream os, long value)
            throws IOException {
        // Bits above 32 are dropped: 0x100000001 is written as 00 00 00 01.
        os.write((byte) ((value >> 24) & 0xff));
        os.write((byte) ((value >> 16) & 0xff));
        os.write((byte) ((value >> 8) & 0xff));
        os.write((byte) (value & 0xff));
    }

    /**
     * Writes an unsigned int8 value into a stream.
     * 
     * @param os the given stream
     * @param value the long value to write
     */
    public static void writeUInt8(ByteArrayOutputStream os, long value) {
        // Pairs with readUInt8; all 64 bits are written.
        os.write((byte) ((value >> 56) & 0xff));
        os.write((byte) ((value >> 48) & 0xff));
        os.write((byte) ((value >> 40) & 0xff));
        os.write((byte) ((value >> 32) & 0xff));
        os.write((byte) ((value >> 24) & 0xff));
        os.write((byte) ((value >> 16) & 0xff));
        os.write((byte) ((value >> 8) & 0xff));
        os.write((byte) (value & 0xff));
    }

    /**
     * Writes an unsigned int4 value into a stream.
     * 
     * @param os the given stream
     * @param value the long value to write
     */
    public static void writeUInt4(ByteArrayOutputStream os, long value) {
        // Bits above 32 are dropped; pairs with readUInt4.
        os.write((byte) ((value >> 24) & 0xff));
        os.write((byte) ((value >> 16) & 0xff));
        os.write((byte) ((value >> 8) & 0xff));
        os.write((byte) (value & 0xff));
    }

    /**
     * Writes an unsigned int2 value into a stream.
     * 
     * @param os the given stream
     * @param value the int value to write
     */
    public static void writeUInt2(ByteArrayOutputStream os, int value) {
        // Only the low 16 bits survive: 70000 is written as 11 70 and read back as 4464.
        os.write((byte) ((value >> 8) & 0xff));
        os.write((byte) (value & 0xff));
    }

    /**
     * Writes an int3 value into a stream
     * @param os the stream to write to
     * @param v the value to write
     * @throws IOException error writing to stream
     */
    public static void writeInt3(OutputStream os, int v) throws IOException {
        // Unlike the other writers, out-of-range values fail here instead of being truncated. The
        // valid range is 0..16777215.
        if ((v < 0) || (v > 0xffffff)) {
            throw new IOException("WriteInt3: overflow");
        }
        os.write((byte) ((v >> 16) & 0xff));
        os.write((byte) ((v >> 8) & 0xff));
        os.write((byte) (v & 0xff));
    }
}

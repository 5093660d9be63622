/*
 * Declares the operations a module uses to read and write its connection: fixed-width numbers,
 * strings, lines and raw byte ranges, plus a byte order setting for each direction. IntegerByRef
 * lets the string and line readers pass a count back through an argument, since their return value
 * is the text.
 */
package com.tellelin.avenger.ewrs.webserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Typed reads and writes over one connection; RequestImpl.getTransport hands modules the session's
 * ChannelIO through this interface.
 */
public interface ITransport {
	int readInt() throws IOException;

	void writeInt(int value) throws IOException;

	short readShort() throws IOException;

	void writeShort(short value) throws IOException;

	long readLong() throws IOException;

	void writeLong(long value) throws IOException;

	byte readByte() throws IOException;

	void writeByte(byte value) throws IOException;

	String readString() throws IOException;

	String readString(IntegerByRef count) throws IOException;

	String readLine() throws IOException;

	String readLine(IntegerByRef count) throws IOException;

	void writeString(String msg) throws IOException;

	int write(String msg) throws IOException;
	int read(byte [] data) throws IOException;
	int write(byte [] data) throws IOException;

	int read(byte [] data, int offset, int nsize) throws IOException;
	int write(byte [] data, boolean noDelay) throws IOException;
	int write(byte [] data, int offset, int nsize, boolean noDelay) throws IOException;

	
	void writeLengthPrefixedString(String msg) throws IOException;

	void write(ByteBuffer buf) throws IOException;

	void close();

	ByteOrder readOrder(ByteOrder bo);

	ByteOrder writeOrder(ByteOrder bo);
	
	int getPeerPort();
	
	/**
	 * Mutable int used as an out-parameter, e.g. the count in readString(IntegerByRef). add and
	 * sub return this for chaining, so new IntegerByRef(3).add(2).sub(1) holds 4.
	 */
	public class IntegerByRef
	{
		/**
		 * Package-private, so code in this package can read or change it without going through
		 * getValue and set.
		 */
		int value;
		
		/**
		 * The value starts at 0, Java's default for an int field.
		 */
		public IntegerByRef()
		{
			super();
		}
		
		public IntegerByRef(int ref)
		{
			super();
			
			this.value = ref;	
		}
		
		public int getValue()
		{
			return this.value;
		}
		
		public void set(int ref)
		{
			this.value = ref;	
		}
		
		/**
		 * Plain int arithmetic with no bounds check, so it wraps on overflow: Integer.MAX_VALUE
		 * plus 1 gives Integer.MIN_VALUE.
		 */
		public IntegerByRef add(int ref)
		{
			this.value += ref;		
			return this;
		}
		
		public IntegerByRef sub(int ref)
		{
			this.value -= ref;		
			return this;
		}
	}
}

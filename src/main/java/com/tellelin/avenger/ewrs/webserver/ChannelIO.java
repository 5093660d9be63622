package com.tellelin.avenger.ewrs.webserver;

import com.tellelin.avenger.ewrs.ewlog;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/** 
 * The advanced I/O implement by SocketChannel
 */

public class ChannelIO
implements ITransport
{
	//
	// Read and write buffer
	//
	protected ByteBuffer	read_buffer = null;
	protected ByteBuffer	write_buffer = null;
	protected SocketChannel	channel = null;

	//
	// Constructor
	//
	public	ChannelIO(SocketChannel sc)
	{
		channel = sc;
		
		// Buffer initialize at position(0) and limit(capacity)
		read_buffer = ByteBuffer.allocate(4096);
		read_buffer.order(ByteOrder.LITTLE_ENDIAN);
		// make remaining to 0, insure to read block first
		((Buffer) read_buffer).flip();
		
		write_buffer = ByteBuffer.allocate(4096);
		write_buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#close()
	 */
	public void close()
	{
		try
		{
			Socket s = channel.socket();
			if(s != null)
			{
				s.close();
			}
			channel.close();
			ewlog.trace("Channel IO closed...");
		}
		catch(IOException e)
		{
			ewlog.error(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#getPeerPort()
	 */
	public int getPeerPort()
	{
		Socket s = channel.socket();
		if(s != null)
			return s.getPort();
		return 0;
	}

	//
	// Re-assign for reading an byte order
	//
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readOrder(java.nio.ByteOrder)
	 */
	public ByteOrder	readOrder(ByteOrder bo)
	{
		ByteOrder old = read_buffer.order();
		read_buffer.order(bo);
		return old;
	}
	
	/**
	 * Fill the read buffer until at least low_mark bytes remain.
	 * @return false when the end of the stream is reached
	 */
	protected boolean prepareReadBuffer(int low_mark)
	throws IOException
	{
		// condition for preparing to read
		while(read_buffer.remaining() < low_mark)
		{
			read_buffer.compact();
			if(channel.read(read_buffer) < 0)
			{
				((Buffer) read_buffer).flip();
				return false;
			}
			((Buffer) read_buffer).flip();
		}
		return true;
	}

	protected boolean prepareReadBuffer()
	throws IOException
	{
		return prepareReadBuffer(1);
	}

	/**
	 * Only support byte[] to get block buffer
	 */
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#read(byte[], int, int)
	 */
	public int	read(byte[] dest, int offset, int length)
	throws IOException
	{
		int	have_read = 0;
		while(have_read < length)
		{
			if(!this.prepareReadBuffer())
			{
				return (have_read > 0 ?have_read : -1);
			}
			
			int len = length - have_read;
			if(len > read_buffer.remaining())
				len = read_buffer.remaining();
			read_buffer.get(dest, have_read+offset, len);
			have_read += len;
		}
		return have_read;
	}
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#read(byte[])
	 */
	public int	read(byte[]	dest)
	throws IOException
	{
		return read(dest, 0, dest.length);
	}
	
	/**
	 * the stop read byte will be discarded from source stream
	 * 
	 * @param endByte
	 * @return the length buffer is filled.
	 */
	public int	readToByte(byte[] bb, byte endByte)
	throws IOException
	{
		for(int i = 0; i < bb.length; i++)
		{
			byte b = readByte();
			if(b == endByte)
			{
				// set the end, the endByte is discarded
				bb[i] = 0;
				return i;
			}
			bb[i] = b;
		}
		return bb.length;
	}
	

	//
	//@return a byte will be returned
	//
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readByte()
	 */
	public byte	readByte()
	throws IOException
	{
		if(!prepareReadBuffer())
			throw new EOFException();
		return read_buffer.get();
	}

	//
	//@return a short value from transport in current byte order
	//
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readShort()
	 */
	public short readShort()
	throws IOException
	{
		if(!prepareReadBuffer(2))
			throw new EOFException();
		return read_buffer.getShort();		
	}

	//
	//@return a int value from transport in current byte order
	//
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readInt()
	 */
	public int	 readInt()
	throws IOException
	{
		if(!prepareReadBuffer(4))
			throw new EOFException();
		return read_buffer.getInt();
	}

	//
	//@return a long value from transport in current byte order
	//
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readLong()
	 */
	public long readLong()
	throws IOException
	{
		if(!prepareReadBuffer(8))
			throw new EOFException();
		return read_buffer.getLong();		
	}


	//
	// ANSI string
	//
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readString()
	 */
	public String readString()
	throws IOException
	{
		return readString(null);
	}

	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readString(com.tellelin.avenger.ewrs.webserver.ITransport.IntegerByRef)
	 */
	public String readString(ITransport.IntegerByRef ansi_length)
	throws IOException
	{
		if(ansi_length != null) ansi_length.set(0);
		
		String ret = null;
		byte[] bb = new byte[1024];
		int len = 0;
		while(true)
		{
			len = readToByte(bb, (byte)0);
			if(len == bb.length)
			{
				if(ret == null)
				{
					ret = new String(bb, "ISO-8859-1");
				}else
				{
					ret = ret.concat(new String(bb, "ISO-8859-1"));
				}
				if(ansi_length != null)
				{
					// calculate with the sum of the length sent from lines reader
					ansi_length.add(len);
				}
			}else
			{
				if(ret == null)
				{
					ret = new String(bb, 0, len, "ISO-8859-1");
				}else
				{
					ret = ret.concat(new String(bb, 0, len, "ISO-8859-1"));
				}
				break;
			}
		}
		if(ansi_length != null)
			ansi_length.add(len);
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readLine()
	 */
	public String readLine()
	throws IOException
	{
		return readLine(null);
	}

	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#readLine(com.tellelin.avenger.ewrs.webserver.ITransport.IntegerByRef)
	 */
	public String readLine(ITransport.IntegerByRef ansi_length)
	throws IOException
	{
		if(ansi_length != null) ansi_length.set(0);
		
		String ret = null;
				
		byte[] bb = new byte[1024];
		int len = 0;
		while(true)
		{
			len = readToByte(bb, (byte)'\n');
			if(len == bb.length)
			{
				// exclude last '\r'
				if(bb[len-1] == '\r')
					len --;
				
				if(ret == null)
				{
					ret = new String(bb, 0, len, "ISO-8859-1");
				}else
				{
					ret = ret.concat(new String(bb, 0, len, "ISO-8859-1"));
				}
				if(ansi_length != null)
				{
					ansi_length.add(len);
				}
			}else
			{
				// exclude the '\r'
				if(len > 0 && bb[len-1] == '\r')
					len--;
				
				if(ret == null)
				{
					ret = new String(bb, 0, len, "ISO-8859-1");
				}else
				{
					ret = ret.concat(new String(bb, 0, len, "ISO-8859-1"));
				}
				break;
			}
		}
		if(ansi_length != null)
		{
			ansi_length.add(len);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#writeOrder(java.nio.ByteOrder)
	 */
	public ByteOrder	writeOrder(ByteOrder bo)
	{
		ByteOrder old = write_buffer.order();
		write_buffer.order(bo);
		return old;
	}

	/**
	 * If the writing buffer contains any data, this flush will send
	 * them to target.
	 */
	public void	flush()
	throws IOException
	{
		if(write_buffer.position() > 0)
		{
			((Buffer) write_buffer).flip();
			channel.write(write_buffer);
			write_buffer.compact();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#write(java.nio.ByteBuffer)
	 */
	public void	write(ByteBuffer bb)
	throws IOException
	{
		flush();
		
		channel.write(bb);
	}

	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#write(byte[], int, int, boolean)
	 */
	public int write(byte[] src, int offset, int length, boolean no_delay)
	throws IOException
	{
		int n;
		int written = 0;
		while(written < length)
		{
			// Flush when the write buffer is full
			n = write_buffer.remaining();
			if(n == 0)
			{
				flush();
				continue;
			}
			
			if(n > length-written)
			{
				n = length-written;
			}
			write_buffer.put(src, written+offset, n);
			written += n;
		}
		if(no_delay)
			flush();
		return written;
	}

	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#write(byte[], boolean)
	 */
	public int	write(byte[] src, boolean no_delay)
	throws IOException
	{
		return write(src, 0, src.length, no_delay);
	}
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#write(byte[])
	 */
	public int	write(byte[] src)
	throws IOException
	{
		return write(src, 0, src.length, false);
	}
	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#write(java.lang.String)
	 */
	public int	write(String s)
	throws IOException
	{
		return write(s.getBytes("ISO-8859-1"));
	}

	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#writeByte(byte)
	 */
	public void writeByte(byte b)
	throws IOException
	{
		while(write_buffer.remaining() < 1)
		{
			flush();
		}
		write_buffer.put(b);
	}

	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#writeShort(short)
	 */
	public void	writeShort(short s)
	throws IOException
	{
		while(write_buffer.remaining() < 2)
		{
			flush();
		}
		write_buffer.putShort(s);
	}

	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#writeInt(int)
	 */
	public void writeInt(int i)
	throws IOException
	{
		while(write_buffer.remaining() < 4)
		{
			flush();
		}
		write_buffer.putInt(i);
	}

	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#writeLong(long)
	 */
	public void	writeLong(long l)
	throws IOException
	{
		while(write_buffer.remaining() < 8)
		{
			flush();
		}
		write_buffer.putLong(l);
	}

	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#writeString(java.lang.String)
	 */
	public void	writeString(String s)
	throws IOException
	{
		byte[] b = s.getBytes("ISO-8859-1");
		if(b.length > 0)
		{
			write(b);
		}
		// tail with a zero
		writeByte((byte)0);
	}

	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#writeLengthPrefixedString(java.lang.String)
	 */
	public void	writeLengthPrefixedString(String s)
	throws IOException
	{
		if(s == null)
		{
			writeInt(0);
		}else
		{
			byte[] b = s.getBytes("ISO-8859-1");
			writeInt(b.length);
			if(b.length > 0)
			{
				write(b);
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see com.tellelin.avenger.ewrs.webserver.ITransport#writeLine(java.lang.String)
	 */
	public void	writeLine(String s)
	throws IOException
	{
		byte[] b = s.getBytes("ISO-8859-1");
		if(b.length > 0)
		{
			write(b);
		}
		// tail with CRLF
		writeByte((byte)13);
		writeByte((byte)10);
	}

	
}

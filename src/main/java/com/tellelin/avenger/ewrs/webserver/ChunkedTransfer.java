package com.tellelin.avenger.ewrs.webserver;

import java.io.IOException;

/**
 * The chunked data transfer
 */
class ChunkedTransfer 
{
	// Data is copied into the chunk buffer in blocks of at most this size
	public static final int	MIN_CHUNK_BLOCK = 16;
	
	// Size of the chunk buffer
	public static final int	MAX_CHUNK_BLOCK = 4096;

	// Chunked transfer mode
	protected boolean	chunked = false;
	// A chunk buffer is used to reduce the number of actual write, this buffer 
	// stores the chunked data with a temporary state.
	protected byte[]	chunk_buffer = null;
	protected int		chunk_len = 0;
	// Channel IO is needed to do inner transfer
	protected ChannelIO	channel;

	// Initialization
	public	ChunkedTransfer(ChannelIO ch)
	{
		channel = ch;
		chunk_len = 0;
		chunked = false;
		chunk_buffer = new byte[MAX_CHUNK_BLOCK];
	}
	
	// Check if in chunked mode
	public boolean	isChunked()
	{
		return chunked;
	}

	// Change chunked mode
	public boolean	setChunk(boolean b)
	{
		if((b && !chunked) || (!b && chunked))
		{
			chunk_len = 0;
		}
		chunked = b;
		return true;
	}
		
	// Chunked transfer
	public int	send(byte[] b, int offset, int len)
	throws IOException
	{
		// illegal...
		if(b == null)
			return 0;
		
		// If not in chunk mode, send it directly.
		if(!chunked)
		{
			return channel.write(b, offset, len, false);
		}
		
		//
		// Otherwise, we need to transfer the data in chunks
		//
		
		// Size of the block copied in each step
		int block_len = 0;
		
		// A total length return back
		int total_len = len;
		
		// The total length should zero where there is nothing to write
		while(len > 0)
		{
			if(MIN_CHUNK_BLOCK > len)
				block_len = len;
			else
				block_len = MIN_CHUNK_BLOCK;
			
			// If the chunk buffer is not enough for the next block, we flush it.
			if(MAX_CHUNK_BLOCK - this.chunk_len <= block_len)
			{
				// Need flush...
				if(flush(false) < 0)
					return -1;
			}
						
			// Copy into chunk buffer
			System.arraycopy(b, offset, chunk_buffer, this.chunk_len, block_len);
			// Advance...
			offset += block_len;
			len -= block_len;
			this.chunk_len += block_len;
		}
		return total_len;
	}

	public int	flush(boolean end)
	throws IOException
	{
		if(chunked)
		{
			String hex;
			
			// Flush the content data if not empty
			if(this.chunk_len > 0)
			{
				// header, length in hex
				hex = Integer.toHexString(this.chunk_len);
				channel.writeLine(hex);
				
				// body, raw data
				channel.write(this.chunk_buffer, 0, this.chunk_len, false);
				
				// tail, "\r\n"
				channel.write("\r\n");
			}
			// chunk flushed.
			this.chunk_len = 0;
			if(end)
			{
				// whole http chunk ended
				channel.write("0\r\n\r\n");
			}
		}
		return 1;
	}
}

/*
 * Holds a slice of a byte array (array, start offset and length) plus a type tag from the three
 * DATA_ constants, and writes exactly that slice to a stream.
 */
package com.pelvaro.vpn.commands;

import java.io.IOException;
import java.io.OutputStream;

public class DataPacket extends Command{ 
	
	public static int DATA_GZIP = 1;
	public static int DATA_NETWORK = 2;
	public static int DATA_UNCOMP = 3;
	
	
	private byte[] data = null;
	private int offset = 0;
	private int len = 0;
	private int type = DATA_UNCOMP;
	
	/**
	 * Keeps the caller's array itself, not a copy, so later changes to that array show up in
	 * write().
	 */
	public void setData(byte[] data, int ioffset, int length,int type){
		this.data = null;
		this.data = data;
		this.offset = ioffset;
		this.len = length;
		this.type = type;
	}
	
	public byte[] getData(){
		return data;
	}
	
	public int getOffset(){
		return offset;
	}
	
	public int getLength(){
		return len;
	}
	
	public int getType(){
		return type;
	}
	
	public void setType(int type){
		this.type = type;
	}

	@Override
	public Command _Copy() {
		return null;
	}

	/**
	 * Writes len bytes starting at offset, then flushes; an IOException reaches the caller
	 * unchanged.
	 */
	public void write(OutputStream outputStreaByteArrayOutputStream) throws IOException{
		try {
			outputStreaByteArrayOutputStream.write(data, offset, len);
			outputStreaByteArrayOutputStream.flush();
		} catch (IOException e){
			throw e;
		}
	}
	
}

/*
 * One message of an ADB-style protocol: six int header fields followed by a payload of up to
 * MAX_PAYLOAD bytes, written to or read from an ITransport. The one 4096-byte buffer is reused, so
 * data_length, not data.length, marks the valid bytes.
 */
package com.tellelin.avenger.ewrs.webmodule.rs;

import com.tellelin.avenger.ewrs.webserver.ITransport;

import java.io.IOException;

class ADBMessage {
	public static final int MAX_PAYLOAD = 4096;
	public static final int A_SYNC = 0x434e5953;
	public static final int A_CNXN = 0x4e584e43;
	public static final int A_OPEN = 0x4e45504f;
	public static final int A_OKAY = 0x59414b4f;
	public static final int A_CLSE = 0x45534c43;
	public static final int A_WRTE = 0x45545257;
	
	public static final int A_VERSION = 0x01000000;
	
	public int command = 0;
	public int arg0 = 0;
	public int arg1 = 0;
	public int data_length = 0;
	public int checksum = 0;
	public int magic = 0;
	public byte[] data = new byte[MAX_PAYLOAD];
	
	public ADBMessage() {
	}

	public ADBMessage(int cmd, int a0, int a1, String p) {
		setCommand(cmd, a0, a1, p);
	}
	
	public void setCommand(int cmd, int a0, int a1, String p) {
		command = cmd;
		arg0 = a0;
		arg1 = a1;
		// The string is stored as its default-charset bytes plus a terminating zero, so "host"
		// gives data_length 5. p must encode to at most MAX_PAYLOAD - 1 bytes to fit.
		if(p != null) {
			byte[] b = p.getBytes();
			data_length = b.length + 1;
			System.arraycopy(b, 0, data, 0, b.length);
			data[b.length] =  0;
		}
		else {
			data_length = 0;
		}
	}
	private void prepare() {
		// Computed just before each write so they match the current fields: magic is the bitwise
		// complement of command, and checksum sums the payload as signed bytes, so bytes 0x41 and
		// 0x00 give 65.
		magic = ~command;
		checksum = 0;
		for(int i=0; i<data_length; i++)
			checksum += data[i];
	}
	public void toTransport(ITransport t) throws IOException {
		prepare();
		// Header order is command, arg0, arg1, data_length, checksum, magic, and fromTransport
		// reads the same order.
		t.writeInt(command);
		t.writeInt(arg0);
		t.writeInt(arg1);
		t.writeInt(data_length);
		t.writeInt(checksum);
		t.writeInt(magic);
		t.write(data, 0, data_length, true);
	}
	public void fromTransport(ITransport t) throws IOException {
		command = t.readInt();
		arg0 = t.readInt();
		arg1 = t.readInt();
		data_length = t.readInt();
		checksum = t.readInt();
		magic = t.readInt();
		// The length is checked before reading so the payload cannot run past the fixed buffer; a
		// zero or negative length reads no payload.
		if(data_length > MAX_PAYLOAD) {
			throw new IOException("ADB message payload too large: " + data_length);
		}
		if(data_length > 0) {
			t.read(data, 0, data_length);
		}
	}
	public String toString() {
		String ret;
		
		switch (command)
		{
			case A_CLSE: ret = "CLSE"; break;
			case A_CNXN: ret = "CNXN"; break;
			case A_OKAY: ret = "OKAY"; break;
			case A_OPEN: ret = "OPEN"; break;
			case A_WRTE: ret = "WRTE"; break;
			case A_SYNC: ret = "SYNC"; break;
			default: ret = "????"; break;
		}
		ret+=",arg0=";
		ret+=arg0;
		ret+=",arg1=";
		ret+=arg1;
		ret+=",data_length=";
		ret+=data_length;
							
		return ret;
	}
}

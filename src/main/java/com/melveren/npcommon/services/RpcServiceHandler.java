/*
 * Encodes one RPC command into a service payload and decodes a payload holding one or more RPC
 * commands. toByteArray writes the command whose values the RpcCommand constructor copied into the
 * instance fields, and getMaxDataSize measures the payload by running that same serialization.
 * fromByteArray walks the raw bytes command by command and appends one RpcCommand per command to
 * cmdList. It uses the instance fields as scratch while parsing, so afterwards they hold the last
 * decoded command's values.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Dumper;
import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Service data handler for Remote Procedure Calling.
 * 
 */
public class RpcServiceHandler extends ServiceDataHandler
{
	/**
	 * Valid command codes run from 0 to MAX_CMD_CODE; both encoding and decoding reject anything
	 * outside that range.
	 */
	public static final int REQUEST = 0;
	public static final int REQUEST_CONTINUATION = 1;
	public static final int ANSWER = 2;
	public static final int ANSWER_CONTINUATION = 3;
	public static final int MAX_CMD_CODE = 3;
	
	/**
	 * Filled only by fromByteArray and never cleared, so parsing twice with one instance appends
	 * to the earlier results.
	 */
	private List<RpcCommand> cmdList = new ArrayList<RpcCommand>();
		
	private int commandCode;
	private String libraryPath;
	private String functionName;
	private long bufferLength;
	private byte[] buffer;
	private int continuation;
	private long status;
	private long functionReturn;
	
	
	public RpcServiceHandler() 
	{
		super(ServicesEnumeration.NPC_RPC);
	}
	
	/**
	 * Constructor based on the RPC command
	 * @param cmd RPC command
	 */
	public RpcServiceHandler(RpcCommand cmd) 
	{
		this();
		this.commandCode = cmd.getCommandCode();
		this.libraryPath = cmd.getLibraryPath();
		this.functionName = cmd.getFunctionName();
		this.bufferLength = cmd.getBufferLength();
		this.buffer = cmd.getBuffer();
		this.continuation = cmd.getContinuation();
		this.status = cmd.getStatus();
		this.functionReturn = cmd.getFunctionReturn();
		this.serviceResponseCallback = cmd.getCallback();
	}
	
	/**
	 * Access the list of commands
	 * @return the RPC commands list
	 */
	public List<RpcCommand> getCmdList() 
	{
		return cmdList;
	}

	@Override
	public byte[] toByteArray() throws NPException 
	{
		
		// Checked before any byte is written, so an invalid code produces no partial output.
		if (commandCode < 0 || commandCode > MAX_CMD_CODE)
			throw new NPException("Command code (" + commandCode + ") is incorrect");		

		ByteArrayOutputStream baos = new ByteArrayOutputStream(256);		
		
		// Layout: code byte, then library path and function name for REQUEST only, then a
		// four-byte length, the buffer bytes and one continuation byte. For example, an
		// ANSWER_CONTINUATION with a 3-byte buffer encodes to 1+4+3+1 = 9 bytes.
		baos.write( (byte) commandCode );

		try 
		{
			if (commandCode == REQUEST)
			{
				if (libraryPath == null || libraryPath.length() == 0)
					throw new NPException("Library path is empty");
				Serializer.writeString(baos, libraryPath);
				
				if (functionName == null || functionName.length() == 0)
					throw new NPException("Function name is empty");
				Serializer.writeString(baos, functionName);
			}
						
			if (buffer == null)
				throw new NPException("Buffer is empty");
			
			// The length is written as stored and is not derived from buffer.length.
			Serializer.writeUInt4(baos, bufferLength);
			baos.write(buffer);
	
			baos.write( (byte) continuation);					

		} 
		catch (IOException e) 
		{
			throw new NPException(e);
		}
	
		return baos.toByteArray();
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException 
	{
		try 
		{
			// Any input that toByteArray rejects makes this throw InvalidPacketDataException.
			return this.toByteArray().length;
		} 
		catch (NPException e) {
			throw new InvalidPacketDataException(e);
		}
	}

	@Override
	public void fromByteArray(Header h, byte[] rawData) throws NPException 
	{
		int c;

		RpcCommand cmd;

		ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
		
		// Each pass decodes one command, until the stream reports end of input.
		while ((c = bais.read()) != -1) 
		{
			commandCode = c;
			if (commandCode < 0 || commandCode > MAX_CMD_CODE)
				throw new NPException("Command code (" + commandCode + ") is incorrect");		
			
			cmd = new RpcCommand(commandCode);
			
			bufferLength = Serializer.readUInt4(bais);
			cmd.setBufferLength(bufferLength);
			
			// a length of 0xFFFFFFFF means no buffer
			int length = (int) bufferLength;
			// The cast maps 0xFFFFFFFF to -1, which marks a command without a buffer. A value such
			// as 0x80000000 becomes negative and is rejected. A length larger than the bytes
			// remaining is also rejected, before any array is allocated.
			if (length != -1)
			{
				if (length < 0 || length > bais.available())
					throw new NPException("Buffer length (" + bufferLength + ") is incorrect");
				buffer = new byte[length];
				bais.read(buffer, 0, length);
				cmd.setBuffer(buffer);
			}
			else
			{
				cmd.setBuffer(null);
			}
									
			// If the input ends here, read returns -1 and that value is stored as the
			// continuation.
			continuation = bais.read();
			cmd.setContinuation(continuation);
			
			// Only ANSWER carries a status and a function return, which come after the
			// continuation byte.
			if (commandCode == ANSWER)
			{
				status = Serializer.readUInt4(bais);
				cmd.setStatus(status);

				functionReturn = Serializer.readUInt4(bais);
				cmd.setFunctionReturn(functionReturn);
			}
			
			
			cmdList.add(cmd);
		}		
	}
	
	@Override
	public StringBuffer dump(StringBuffer sbuf) 
	{
		sbuf.append(" commandCode: ").append(commandCode);
		sbuf.append("; Library path: ").append(libraryPath);
		sbuf.append("; Function name: ").append(functionName);
		sbuf.append("; Buffer length: ").append(bufferLength);
		// Guarded because the buffer field stays null until a buffer is set or parsed.
		if (this.buffer != null) {
			sbuf.append("; Buffer: ").append(Dumper.dump(buffer));
		}
		sbuf.append("; Continuation: ").append(continuation);
		sbuf.append("; Status: ").append(status);		
		
		return sbuf;
	}
}

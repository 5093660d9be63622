/*
 * Encodes one security command into a service payload and decodes a payload holding consecutive
 * security commands. Every command starts with its code byte and is followed by a body chosen by
 * the code: an option byte, a four-byte return code, a string, or a combination of these.
 * toByteArray writes the command copied from a SecurityCommand, and getMaxDataSize measures the
 * payload by serializing it. fromByteArray appends one SecurityCommand per decoded command to
 * cmdList and overwrites the instance fields as it goes.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Service data handler to manage all security related command.
 * 
 */
public class SecurityServiceHandler extends ServiceDataHandler
{

	/**
	 * Command codes run from 0 to MAX_CMD_CODE; request and answer codes mostly come in adjacent
	 * pairs.
	 */
	public static final int WIPE_REQUEST = 0x00;
	public static final int WIPE_ANSWER = 0x01;
	public static final int LOCK_REQUEST = 0x02;
	public static final int LOCK_ANSWER = 0x03;
	public static final int SCRIPT_KEY = 0x04;

	public static final int CORP_WIPE_REQUEST = 5;
	public static final int CORP_WIPE_ANSWER = 6;	
	public static final int SD_CARD_WIPE_REQUEST = 7;
	public static final int SD_CARD_WIPE_ANSWER = 8;
	public static final int ZSA_CERTIFICATE = 9;

	public static final int CONTAINER_LOCK_REQUEST = 10;
	public static final int CONTAINER_LOCK_ANSWER = 11;
	public static final int CONTAINER_UNLOCK_REQUEST = 12;
	public static final int CONTAINER_UNLOCK_ANSWER = 13;
	public static final int CONTAINER_PWDRESET_REQUEST = 14;
	public static final int CONTAINER_PWDRESET_ANSWER = 15;
	
	public static final int CONTAINER_KNOX_ATT_REQUEST = 16;
	public static final int CONTAINER_KNOX_ATT_ANSWER = 17;
	
	public static final int SHARED_DEVICE_STATUS = 18;
	
	public static final int UNENROLL = 19;
	
	public static final int INTEGRITY_CHECK = 20;


	public static final int CONTAINER_LOCK_ERROR_SUCCESS = 0;
	public static final int CONTAINER_LOCK_ERROR_NO_API = 1;
	public static final int CONTAINER_LOCK_ERROR_NO_CONTAINER = 2;
	public static final int CONTAINER_LOCK_ERROR_UNKNOWN = 3;
	public static final int CONTAINER_LOCK_ERROR_PASSWORD = 4;


	/**
	 * Any code above this is rejected by both toByteArray and fromByteArray.
	 */
	public static final int MAX_CMD_CODE = INTEGRITY_CHECK;

	/**
	 * Appended to by fromByteArray and never cleared, so repeated parses accumulate entries.
	 */
	private final List<SecurityCommand> cmdList = new ArrayList<SecurityCommand>();
	

	/**
	 * Copied from the SecurityCommand for encoding; during parsing these fields hold the most
	 * recently decoded values.
	 */
	private int commandCode;

	private int options;
	private long returnCode;
	private String data;

	/**
	 * Create a new service data handler
	 */
	public SecurityServiceHandler()
	{
		super(ServicesEnumeration.SECURITY);
	}

	/**
	 * Create a new service data handler from a {@link SecurityCommand}. The command
	 * contains all the informations needed to send the needed packet to the device.
	 * 
	 * 
	 * @param cmd security command to send to the device.
	 */
	public SecurityServiceHandler(SecurityCommand cmd)
	{
		this();
		commandCode = cmd.getCommandCode();
		options = cmd.getOptions();

		returnCode = cmd.getReturnCode();
		data = cmd.getData();

		serviceResponseCallback = cmd.getCallback();
	}
	
	/**
	 * Get all commands if the commands list has been fill
	 * after a call to {@link #fromByteArray(Header, byte[])}
	 * @return the list of commands (if any) parsed using {@link #fromByteArray(Header, byte[])}
	 */
	public List<SecurityCommand> getCmdList()
	{
		return cmdList;
	}

	@Override
	public byte[] toByteArray() throws NPException
	{
		if( commandCode < 0 || commandCode > MAX_CMD_CODE )
			throw new NPException("Command code ("+commandCode+") is incorrect");	
			
		ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
		// Every encoded command begins with its code as a single byte.
		baos.write((byte) commandCode);

		// Codes with no case here (5 to 8 and 19) encode as the code byte alone, so UNENROLL
		// becomes the single byte 19.
		switch ( commandCode )
		{
		// The body is one option byte; for example, OPT_WIPE_REQUEST__FORMAT_FLASH_CARD encodes as
		// bytes 0x00 0x01.
		case WIPE_REQUEST:
			baos.write((byte) options);
		break;
		case WIPE_ANSWER:
		case INTEGRITY_CHECK:
			// The return code comes before the string, and fromByteArray reads them in the same
			// order.
			Serializer.writeUInt4(baos, returnCode);
			Serializer.writeString(baos, data);
		break;
		case CONTAINER_LOCK_ANSWER:
		case CONTAINER_PWDRESET_ANSWER:
		case CONTAINER_UNLOCK_ANSWER:
		case LOCK_ANSWER:
			Serializer.writeUInt4(baos, returnCode);
		break;
		case CONTAINER_KNOX_ATT_ANSWER:
			Serializer.writeUInt4(baos, returnCode);
			Serializer.writeString(baos, data);
		break;
		case CONTAINER_LOCK_REQUEST:
		case CONTAINER_PWDRESET_REQUEST:
		case CONTAINER_UNLOCK_REQUEST:
		case LOCK_REQUEST:
		case SCRIPT_KEY:
		case ZSA_CERTIFICATE:
		case CONTAINER_KNOX_ATT_REQUEST:
		case SHARED_DEVICE_STATUS:
			baos.write((byte) options);
			Serializer.writeString(baos, data);
		break;
		}

		return baos.toByteArray();
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException
	{
		try
		{
			// The size is found by full serialization, so an out-of-range command code surfaces
			// here as InvalidPacketDataException.
			return toByteArray().length;
		}
		catch (NPException e)
		{
			throw new InvalidPacketDataException(e);
		}	
	}

	@Override
	public void fromByteArray(Header h, byte[] rawData) throws NPException
	{
		int c;
		SecurityCommand cmd;

		ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
		// Each pass decodes one command, until read returns -1 at the end of input.
		while ((c = bais.read()) != -1)
		{
			commandCode = c;
			// read yields only 0 to 255, so in practice only codes 21 to 255 fail this check.
			if( commandCode < 0 || commandCode > MAX_CMD_CODE )
				throw new NPException("Command code ("+commandCode+") is incorrect");
			
			cmd = new SecurityCommand(commandCode);
			// These cases mirror toByteArray's layouts. A code without a case reads no body, so
			// its command keeps OPT_NONE, a zero return code and null data.
			switch ( commandCode )
			{
			case WIPE_REQUEST:
				options = Serializer.readByte(bais);
				cmd.setOptions(options);
			break;
			case WIPE_ANSWER:
			case INTEGRITY_CHECK:
			case CONTAINER_KNOX_ATT_ANSWER:
				returnCode = Serializer.readUInt4(bais);
				cmd.setReturnCode(returnCode);
				data = Serializer.readString(bais);
				cmd.setData(data);
			break;
			case CONTAINER_LOCK_ANSWER:
			case CONTAINER_PWDRESET_ANSWER:
			case CONTAINER_UNLOCK_ANSWER:
			case LOCK_ANSWER:
				returnCode = Serializer.readUInt4(bais);
				cmd.setReturnCode(returnCode);
			break;
			case CONTAINER_LOCK_REQUEST:
			case CONTAINER_PWDRESET_REQUEST:
			case CONTAINER_UNLOCK_REQUEST:
			case LOCK_REQUEST:
			case SCRIPT_KEY:
			case ZSA_CERTIFICATE:
			case CONTAINER_KNOX_ATT_REQUEST:
			case SHARED_DEVICE_STATUS:
				options = Serializer.readByte(bais);
				cmd.setOptions(options);
				data = Serializer.readString(bais);
				cmd.setData(data);

			break;
			}
			// Every command that passes the range check is added, including those without a body.
			cmdList.add(cmd);
		}
	}

}

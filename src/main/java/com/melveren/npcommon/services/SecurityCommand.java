package com.melveren.npcommon.services;

/**
 * An SecurityCommand contains all the information
 * needed to be send to the client and its corresponding
 * answer (if any).
 * 
 */
public class SecurityCommand extends CommandMessageBase<SecurityServiceHandler>
{
	/** No option */
	public static final int OPT_NONE = 0;
	/** The user has requested to format the flash card */
	public static final int OPT_WIPE_REQUEST__FORMAT_FLASH_CARD = 0x01;
	
	/**
	 * Fixed at construction. The other fields matter only for the codes that toString lists them
	 * under.
	 */
	private final int commandCode;

	private int options;

	
	private long returnCode;
	
	private String data;

	
	/**
	 * Create a SecurityCommand 
	 * @param commandCode command code to perform
	 */
	public SecurityCommand(int commandCode)
	{
		super();
		this.commandCode = commandCode;
		// Options start at OPT_NONE, so a wipe request built without setOptions sends a zero
		// options byte.
		this.options = OPT_NONE;
	}

	/**
	 * Return command code
	 * @return command code
	 */
	public int getCommandCode()
	{
		return commandCode;
	}

	/**
	 * Get current options.
	 * @return request options
	 */
	public int getOptions()
	{
		return options;
	}

	/**
	 * Set request options.
	 * @param options request options
	 */
	public void setOptions(int options)
	{
		this.options = options;
	}
	

	/**
	 * Get return value.
	 * @return 0 for success; other error codes
	 */
	public long getReturnCode()
	{
		return returnCode;
	}

	/**
	 * Set return value.
	 * @param returnCode return value
	 */
	public void setReturnCode(long returnCode)
	{
		this.returnCode = returnCode;
	}

	/**
	 * Get answer data
	 * @return answer data associated with this command
	 */
	public String getData()
	{
		return data;
	}

	/**
	 * Set answer data
	 * @param data answer data associated with this command
	 */
	public void setData(String data)
	{
		this.data = data;
	}

	@Override
	public SecurityServiceHandler newServiceHandler()
	{
		return new SecurityServiceHandler(this);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("Command code:").append(commandCode);
		
		
		// Codes not listed here print only the command code.
		switch (commandCode)
		{
			case SecurityServiceHandler.WIPE_REQUEST:
				sb.append(", Options:").append(options);
			break;
			case SecurityServiceHandler.WIPE_ANSWER:
			case SecurityServiceHandler.LOCK_ANSWER:
				sb.append(", Return code:").append(returnCode);
			break;
			case SecurityServiceHandler.LOCK_REQUEST:
			case SecurityServiceHandler.SCRIPT_KEY:
			case SecurityServiceHandler.ZSA_CERTIFICATE:
				sb.append(", Options:").append(options);
				sb.append(", Data:").append(data);
			break;
		}
		
		return sb.toString();
	}

}

package com.melveren.npcommon.services;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An shell command contains all the informations to start an application 
 * on the remote device.
 */
public class ShellCommand extends CommandMessageBase<ShellServiceHandler>
{
	/** 
	 * Mask to set to make the started application visible
	 */
	protected static final int WINDOW_MASK 				= 0x0001;
	/**
	 * Mask to set to allow expansion of parameters
	 */
	protected static final int EXPAND_MASK 				= 0x0002;
	/**
	 * Mask to set to make the application uninstallable on the device
	 */
	protected static final int UNINSTALLABLE_MASK		= 0x0004;
	/**
	 * Mask to set to delete the file
	 */
	protected static final int DELETE_FILE_MASK			= 0x0008;
	/**
	 * Mask to add a binary to the container
	 */
	protected static final int APPLY_ON_CONTAINER_MASK	= 0x0010;

	/**
	 * These are the raw wire values of wait. isWait is true only for exactly WAIT, so a raw value
	 * such as 2 set through setWaitValue reads as not waiting.
	 */
	private static final int NO_WAIT = 0;
	private static final int WAIT	 = 1;
	
	/**
	 * Fixed at construction; every other field can still be changed afterwards.
	 */
	private final int commandCode;

	private String path;
	private String parameters;
	private String data;

	/**
	 * A bit set built from the *_MASK flags. Each setter touches only its own bit and keeps the
	 * others.
	 */
	private int options;
	private int wait;
	
	private long status;
	
	private long commandStatus;
	
	/**
	 * Null until setReference or generateReference is called.
	 */
	private Long reference;
	/**
	 * Static, so one sequence is shared by every ShellCommand in the process. The atomic increment
	 * keeps references distinct across threads until the 32-bit wrap.
	 */
	private static final AtomicLong referenceCounter = new AtomicLong(0);
	
	public static final long STATUS_OK = 0;
	
	/**
	 * Create a ShellCommand 
	 * @param commandCode command code for service command "shell"
	 */
	public ShellCommand(int commandCode)
	{
		super();
		this.commandCode = commandCode;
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
	 * Get storage path.
	 * @return storage path
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * Set storage path.
	 * @param path storage path
	 */
	public void setPath(String path)
	{
		this.path = path;
	}	
	
	/**
	 * Get command parameters.
	 * @return command parameters
	 */
	public String getParameters()
	{
		return parameters;
	}

	/**
	 * Set command parameters.
	 * @param parameters command parameters
	 */
	public void setParameters(String parameters)
	{
		this.parameters = parameters;
	}	

	/**
	 * Get shell command file.
	 * @return shell command file data
	 */
	public String getData()
	{
		return data;
	}

	/**
	 * Set shell command file.
	 * @param data File content
	 */
	public void setData(String data)
	{
		this.data = data;
	}	

	/**
	 * Get the wait value
	 * @return the raw wait value
	 */
	public int getWaitValue() 
	{
		return wait;
	}

	/**
	 * Set the waiting mode
	 * @param waitValue the raw wait value
	 */
	public void setWaitValue(int waitValue) 
	{
		this.wait = waitValue;
	}

	/**
	 * Set the waiting mode
	 * @param waitValue True to wait for process termination, false otherwise
	 */
	public void setWait(boolean waitValue) 
	{
		// setWait maps onto the raw values 1 and 0, while setWaitValue stores whatever it is
		// given.
		this.wait = waitValue ? WAIT : NO_WAIT;
	}

	/**
	 * Wait mode
	 * @return {@code true} if the command must wait for process completion,  {@code false} otherwise
	 */
	public boolean isWait() 
	{
		return wait == WAIT;
	}

	/**
	 * Set mode options.
	 * @param options Request options used to adjust the command behavior
	 */
	public void setOptions(int options)
	{
		this.options = options;
	}

	/**
	 * Get mode options.
	 * @return options Request options used to adjust the command behavior
	 */
	public int getOptions()
	{
		return options;
	}

	/**
	 * Show window info.
	 * @return True if the started window is visible, false otherwise
	 */
	public boolean isShowWindow()
	{
		return (options & WINDOW_MASK)!=0;
	}

	/**
	 * Set show window flag. Set to {@code true} to show the window of the created process.
	 * @param value set to {@code false} to hide the window
	 */
	public void setShowWindow(boolean value)
	{
		// Clearing ANDs with the complement, so only WINDOW_MASK changes; for example options
		// 0x0003 becomes 0x0002.
		if (value)
			options = options | WINDOW_MASK;
		else
			options = options & ~WINDOW_MASK;
	}

	/**
	 * Expand parameters.
	 * @return True if the parameters are expanded, false otherwise
	 */
	public boolean isExpandParameter()
	{
		return (options & EXPAND_MASK)!=0;
	}

	/**
	 * Expand parameters.
	 * @param value true to expand parameters, false otherwise
	 */
	public void setExpandParameter( boolean value )
	{
		if (value)
			options = options | EXPAND_MASK;
		else
			options = options & ~EXPAND_MASK;
	}

	/**
	 * Uninstallable binary
	 * @return True if the uninstallable flag is set, false otherwise
	 */
	public boolean isUninstallable()
	{
		return (options & UNINSTALLABLE_MASK)!=0;
	}

	/**
	 * Uninstallable binary
	 * @param value true to set the uninstallable flag, false otherwise
	 */
	public void setUninstallable( boolean value )
	{
		if (value)
			options = options | UNINSTALLABLE_MASK;
		else
			options = options & ~UNINSTALLABLE_MASK;
	}

	
	/**
	 * Delete file
	 * @return True if the binary file must be deleted, false otherwise
	 */
	public boolean isDeleteFile()
	{
		return (options & DELETE_FILE_MASK)!=0;
	}

	/**
	 * Delete file
	 * @param value true to delete the binary file, false otherwise
	 */
	public void setDeleteFile( boolean value )
	{
		if (value)
			options = options | DELETE_FILE_MASK;
		else
			options = options & ~DELETE_FILE_MASK;
	}

	
	/**
	 * Apply on container
	 * @return True if the binary is added to the container, false otherwise
	 */
	public boolean isApplyOnContainer()
	{
		return (options & APPLY_ON_CONTAINER_MASK)!=0;
	}

	/**
	 *  Apply on container
	 * @param value true to put binary in the container, false otherwise
	 */
	public void setApplyOnContainer( boolean value )
	{
		if (value)
			options = options | APPLY_ON_CONTAINER_MASK;
		else
			options = options & ~APPLY_ON_CONTAINER_MASK;
	}
	
	
	/**
	 * Get status.
	 * @return status the service status for the command.
	 */
	public long getStatus()
	{
		return status;
	}

	/**
	 * Set service status.
	 * @param status service status
	 */
	public void setStatus(long status)
	{
		this.status = status;
	}

	/**
	 * Get command status.
	 * @return the process return code
	 */
	public long getCommandStatus()
	{
		return commandStatus;
	}

	/**
	 * Set the command status.
	 * @param commandStatus the process return code
	 */
	public void setCommandStatus(long commandStatus)
	{
		this.commandStatus = commandStatus;
	}

	/**
	 * The reference number for the command. It is null if no reference is used
	 * @return Reference number for the command
	 */
	public Long getReference()
	{
		return reference;
	}

	
	/**
	 * Set the reference number.
	 * @param reference Client reference for the command
	 */
	public void setReference(Long reference)
	{
		this.reference = reference;
	}
	
	/**
	 * Generate a new reference number, kept within 32 bits
	 */
	public void generateReference()
	{
		// The first call gives 1. The mask keeps the low 32 bits, so the value wraps: a counter of
		// 4294967297 gives 1 again and repeats earlier references.
		reference = referenceCounter.incrementAndGet() & 0xFFFFFFFFL;
	}

	@Override
	public ShellServiceHandler newServiceHandler()
	{
		return new ShellServiceHandler(this);
	}

}

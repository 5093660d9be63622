package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.IPacketDataHandler;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.ServiceResponseCallback;
import com.melveren.npcommon.ServicesEnumeration;

/**
 * A <code>ServiceDataHandler</code> is an abstract
 * class to define a packet data handler that use
 * a service. Client may use it to create
 * derived class to support custom packet
 * data handler. For every defined service
 * there is a corresponding ServiceDataHandler class.
 * 
 */
public abstract class ServiceDataHandler implements IPacketDataHandler
{
	/** {@code true} if the current instance is used on a client device */
	public static boolean isClient = false;
	
	/**
	 * Stays null until setClientVersion is called.
	 */
	private String clientVersion = null;

	protected ServiceResponseCallback serviceResponseCallback;
	
	private ServicesEnumeration serviceType;

	/**
	 * Create a new ServiceDataHandler
	 * @param type service type associated with this handler
	 */
	protected ServiceDataHandler(ServicesEnumeration type)
	{
		serviceType = type;
	}

	@Override
	public ServicesEnumeration getServiceId()
	{
		return serviceType;
	}

	@Override
	public int getTunnelId()
	{
		return -1; //means no tunnel
	}

	/**
	 * Set the device version
	 * @param clientVersion device version
	 */
	public void setClientVersion(String clientVersion)
	{
		this.clientVersion = clientVersion;
	}

	/**
	 * Get the device version
	 * @return the device version
	 */
	public String getClientVersion()
	{
		return clientVersion;
	}

	
	@Override
	public void updateHeader(Header header)
	{
		header.setServiceId(serviceType.getId());		
	}

	@Override
	public void fromByteArray(Header h, byte[] rawData) throws NPException
	{
		// Non-service headers are rejected first. On success the service type is replaced by the
		// one named in the header, so it may differ from the type given to the constructor.
		if( !h.isServiceHeader() )
			throw new NPException("not a service header");
		this.serviceType = ServicesEnumeration.fromId(h.getServiceId());
	}

	@Override
	public StringBuffer dump(StringBuffer sbuf)
	{		
		return sbuf.append(serviceType);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();
		// toString always goes through dump, so a subclass that overrides dump changes toString as
		// well.
		return dump(sbuf).toString();
	}
	
	/**
	 * Get the callback handler to call to transmit Server information to device
	 * @see ServiceResponseCallback
	 * @return callback to send a {@link ServiceDataHandler} or corresponding byte[]
	 */
	public ServiceResponseCallback getCallback()
	{
		return serviceResponseCallback;
	}
	
	/**
	 * Get the client reference to identify the commands
	 * @return client application reference number
	 */
	public Long getReference()
	{
		// Returns null here; a subclass has to override this to supply a reference.
		return null;
	}
}

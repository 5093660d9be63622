/*
 * Wraps a delegate packet data handler that starts as a raw handler and is replaced in
 * fromByteArray by a handler chosen from the header. Every other method forwards to whichever
 * delegate is current, so calls made before fromByteArray see the initial raw handler.
 */
package com.melveren.npcommon;

/**
 * Dynamic Data Handler.<br>
 * Just a placeholder class used before creating the data packet. Once it has been created it will have a real type.
 * 
 */
public class DynamicDataHandler implements IPacketDataHandler
{
	private IPacketDataHandler dataHandler;

	public DynamicDataHandler()
	{
		this.dataHandler = new RawDataHandler(null);
	}

	public IPacketDataHandler getDataHandler()
	{
		return this.dataHandler;
	}

	@Override
	public ServicesEnumeration getServiceId()
	{
		return this.dataHandler.getServiceId();
	}

	@Override
	public int getTunnelId()
	{
		return this.dataHandler.getTunnelId();
	}

	@Override
	public void updateHeader(Header header)
	{
		if (this.dataHandler != null)
			this.dataHandler.updateHeader(header);
	}

	@Override
	public byte[] toByteArray() throws NPException
	{
		return this.dataHandler.toByteArray();
	}

	@Override
	public void fromByteArray(Header h, byte[] rawData) throws NPException
	{
		// The header decides the concrete type: a service header maps its service id to a handler
		// through ServicesEnumeration, and any other header gets a tunnel handler for its tunnel
		// id.
		if (h.isServiceHeader())
			this.dataHandler = ServicesEnumeration.fromId(h.getServiceId()).makeHandler();
		else
		{
			this.dataHandler = new TunnelDataHandler(h.getTunnelId(), null);
		}
		// Parsing runs on the newly chosen delegate, so the replacement has to happen before this
		// call.
		this.dataHandler.fromByteArray(h, rawData);
	}

	@Override
	public StringBuffer dump(StringBuffer sbuf)
	{
		sbuf.append("DynData{");
		if (this.dataHandler == null)
			sbuf.append("null");
		else {
			this.dataHandler.dump(sbuf);
		}
		sbuf.append("}");
		return sbuf;
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException
	{
		return this.dataHandler.getMaxDataSize();
	}
}

/*
 * Handles the ping service, which carries no payload. Serializing always yields an empty array,
 * parsing is left to the base handler, and dumping adds no text.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.ServicesEnumeration;

public class PingServiceHandler extends ServiceDataHandler {
	
	public PingServiceHandler() {
		super(ServicesEnumeration.PING);
	}
	
	/**
	 * Ping service doesn't have content to interpret
	 * 
	 */
	@Override
	public void fromByteArray(Header h,byte[] data) throws NPException {
		super.fromByteArray(h,data);
	}

	@Override
	public byte[] toByteArray() throws NPException {
		return new byte[0];
	}

	@Override
	public StringBuffer dump(StringBuffer sb) {
		return sb;
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException {
		// The reported maximum is a fixed 4 bytes, not the length of the empty array that
		// toByteArray produces.
		return 4;
	}
}

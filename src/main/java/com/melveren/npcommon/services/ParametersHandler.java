package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameters configuration service allows to send/request configuration data
 *
 * It is a Map of string keys and string values.
 */
public class ParametersHandler extends ServiceDataHandler {
	/**
	 * May stay null until set or decoded; toByteArray and dump both handle null.
	 */
	private   Map<String, String> map;

	/**
	 * Constructor of parameters handler
	 *
	 */
	public ParametersHandler() {
		super(ServicesEnumeration.PARAMETERS);
	}

	/**
	 * Constructor of the handler for sending the content of the map
	 *
	 * @param map
	 */
	public ParametersHandler(Map<String, String> map) {
		super(ServicesEnumeration.PARAMETERS);
		this.map = map;
	}

	/**
	 * Set the map to send to the server
	 *
	 * @param map
	 */
	public void setMap(Map<String, String> map) {
		this.map = map;
	}

	@Override
	public byte[] toByteArray() throws NPException {
		if (map == null) {
			// A null map is sent as a four-byte count of zero, so the receiver decodes an empty
			// map.
			return new byte[] { 0, 0, 0, 0 };
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		Serializer.writeInt4(baos, map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			// A null key or value makes toString throw NullPointerException.
			Serializer.writeString(baos, key.toString());
			Serializer.writeString(baos, value.toString());
		}
		return baos.toByteArray();
	}

	/**
	 * Return the value of the map
	 *
	 * @return
	 */
	public Map<String, String>	getMap()	{
		return this.map;
	}

	@Override
	public void fromByteArray(Header h, byte[] rawData) throws NPException {
		ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
		int nElems = Serializer.readInt4(bais);
		if (nElems < 0)
			throw new NPException();
		// The count comes from the data, so the initial capacity is capped by the bytes left.
		// Sizing at 1.5 times stays under the default load factor: 10 entries give capacity 15.
		int capacity = Math.min(nElems, bais.available());
		// An existing map is cleared and refilled in place, so holders of it see the new content.
		if (map == null)
			map = new HashMap<String, String>(capacity / 2 + capacity);
		else
			map.clear();
		// nElems is non-negative here, so != ends the loop. A repeated key keeps its last value.
		for (int idx = 0; idx != nElems; ++idx) {
			String key = Serializer.readString(bais);
			String value = Serializer.readString(bais);
			map.put(key, value);
		}
	}

	@Override
	public StringBuffer dump(StringBuffer sbuf) {
		if (map == null) {
			sbuf.append("null");
		}
		else {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				sbuf.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
			}
		}
		return sbuf;
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException {
		try {
			return toByteArray().length;
		}
		catch (NPException e) {
			throw new InvalidPacketDataException(e);
		}
	}
}

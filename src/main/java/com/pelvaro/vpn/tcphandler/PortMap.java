package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.stackdriver.ConnectionStack;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The Class PortMap.
 */
public class PortMap {

	/** The unique port map. */
	private static PortMap uniquePortMap = new PortMap();

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger
			.getLogger(PortMap.class.getName());

	/** The mapkeeper. */
	private ConcurrentHashMap<Short, PortMapObj> mapkeeper;

	/**
	 * Instantiates a new port map.
	 */
	private PortMap() {
		// Sized for 128 entries up front; the map grows past that as needed.
		mapkeeper = new ConcurrentHashMap<Short, PortMapObj>(128);
	}

	/**
	 * Instance.
	 * 
	 * @return the port map
	 */
	public static PortMap instance() {
		// One shared map; TcpHandler and TcpListener both look up connections here by the
		// application's source port.
		return uniquePortMap;
	}

	/**
	 * Clears the mapkeeper
	 * 
	 */
	public void clear()
	{
		mapkeeper.clear();
	}

	/**
	 * Contains.
	 * 
	 * @param srcPort
	 *            the src port
	 * @return true, if successful
	 */
	public boolean contains(short srcPort) {
		return mapkeeper.containsKey(srcPort);
	}

	/**
	 * Delete.
	 * 
	 * @param key
	 *            the key
	 */
	public void delete(short key) {
		// Ports are signed shorts; masking logs them unsigned, e.g. (short) -15536 logs as 50000.
		LOGGER.info("PortMap remove sp :" + (0xFFFF & key));
		mapkeeper.remove(key);
		LOGGER.info("OutStanding connections = " + mapkeeper.size());
	}

	/**
	 * Gets the port map obj.
	 * 
	 * @param key
	 *            the key
	 * @return the port map obj
	 */
	public PortMapObj get(short key) {
		return mapkeeper.get(key);
	}

	/**
	 * Gets the compression flag.
	 * 
	 * @param srcPort
	 *            the src port
	 * @return the compression flag
	 */
	public byte getCompressionFlag(short srcPort) {
		PortMapObj pObj = mapkeeper.get(srcPort);
		if (null != pObj) {
			return pObj.getCompressionFlag();
		} else {
			return PortMapObj.COMPRESS_NONE;
		}
	}

	/**
	 * Gets the connection state.
	 * 
	 * @param key
	 *            the key
	 * @return the connection state
	 */
	public byte getConnectionState(short key) {
		PortMapObj pObj = mapkeeper.get(key);
		if (pObj != null) {
			return pObj.getConnectionState();
		} else {
			return PortMapObj.CLOSED;
		}
	}

	/**
	 * Gets the descriptor.
	 * 
	 * @param key
	 *            the key
	 * @return the descriptor
	 */
	public ConnectionStack getDescriptor(short key) {
		PortMapObj pObj = mapkeeper.get(key);
		if (pObj != null) {
			return pObj.getDescriptor();
		} else {
			return null;
		}
	}

	/**
	 * Gets the org dest port.
	 * 
	 * @param srcPort
	 *            the src port
	 * @return the org dest port
	 */
	public short getOrgDestPort(short srcPort) {
		PortMapObj pObj = mapkeeper.get(srcPort);
		if (pObj != null) {
			return pObj.getDestPort();
		} else {
			// TcpHandler treats a destination port of 0 as no mapping.
			return 0;
		}
	}

	/**
	 * Gets the tun mode.
	 * 
	 * @param srcPort
	 *            the src port
	 * @return the tun mode
	 */
	public boolean getTunMode(short srcPort) {
		PortMapObj pObj = mapkeeper.get(srcPort);
		if (pObj != null) {
			return pObj.getTunMode();
		} else {
			return false;
		}
	}

	/**
	 * Initiate fin.
	 * 
	 * @param key
	 *            the key
	 * @return the byte
	 */
	public byte initiateFin(short key) {
		// An unknown key returns CLOSED and adds no entry.
		byte pState = PortMapObj.CLOSED;
		PortMapObj pObj = mapkeeper.get(key);
		if (pObj != null) {
			pState = pObj.initiateFin();
		}
		return pState;
	}

	/**
	 * Put.
	 * 
	 * @param pMO
	 *            the port map obj
	 */
	public void put(PortMapObj pMO) {
		// An existing entry is kept; a second put for the same source port only logs a warning.
		if (mapkeeper.containsKey(pMO.getSrcPort())) {
			LOGGER.warning("THIS SRCPORT EXISTS SURPRISING !! : "
					+ (pMO.getSrcPort() & 0xffff));
		} else {
			mapkeeper.put(pMO.getSrcPort(), pMO);
			LOGGER.info("OutStanding connections = " + mapkeeper.size());
		}
	}

	/**
	 * Sets the compression flag.
	 * 
	 * @param srcPort
	 *            the src port
	 * @param compressionFlag
	 *            the compression flag
	 */
	public void setCompressionFlag(short srcPort, byte compressionFlag) {
		// These setters do nothing when the port has no entry.
		PortMapObj pObj = mapkeeper.get(srcPort);
		if (pObj != null) {
			pObj.setCompressionFlag(compressionFlag);
		}
	}

	/**
	 * Sets the connection state.
	 * 
	 * @param srcPort
	 *            the src port
	 * @param connection_state
	 *            the connection_state
	 */
	public void setConnectionState(short srcPort, byte connection_state) {
		PortMapObj pObj = mapkeeper.get(srcPort);
		if (pObj != null) {
			pObj.setConnectionState(connection_state);
		}
	}

	/**
	 * Sets the descriptor.
	 * 
	 * @param srcPort
	 *            the src port
	 * @param conn
	 *            the conn
	 */
	public void setDescriptor(short srcPort, ConnectionStack conn) {
		PortMapObj pObj = mapkeeper.get(srcPort);
		if (pObj != null) {
			pObj.setDescriptor(conn);
		}
	}
}

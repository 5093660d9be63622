package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.stackdriver.ConnectionStack;

/**
 * The Class PortMapObj.
 */
public class PortMapObj {

	/** The destip. */
	private int destip;
	/**
	 * Ports are kept as signed shorts; mask with 0xFFFF for the unsigned value.
	 */
	private short destport;

	/** The srcip. */
	private int srcip;
	private short srcport;
	/**
	 * TcpHandler creates entries with a null stack and sets it once the remote connection is open.
	 */
	ConnectionStack tcpConnStack;
	private boolean tunMode;
	private byte connection_state;

	/** Flags representing the state of a connection */
	static byte SYN_SENT = 1;
	/**
	 * The state values are compared only by equality; they are not combined as bits.
	 */
	static byte ESTABLISHED = 2;
	static byte FIN_WAIT_1 = 4;
	static byte FIN_WAIT_2 = 8;
	static byte CLOSED = 0;

	private byte compression_flag;

	static byte COMPRESS_NONE = 0x00;
	static byte COMPRESS_GZIP = 0x01;

	/**
	 * Instantiates a new port map obj.
	 * 
	 * @param sIp
	 *            the s ip
	 * @param dIp
	 *            the d ip
	 * @param sPort
	 *            the s port
	 * @param dPort
	 *            the d port
	 * @param cStack
	 *            the c stack
	 * @param tunMode
	 *            the tun mode
	 */
	public PortMapObj(int sIp, int dIp, short sPort, short dPort,
			ConnectionStack cStack, boolean tunMode) {
		this.srcip = sIp;
		this.destip = dIp;
		this.srcport = sPort;
		this.destport = dPort;
		this.tcpConnStack = cStack;
		this.tunMode = tunMode;
		// New entries start in SYN_SENT, so TcpHandler drops any further SYN for the same port as
		// a duplicate.
		connection_state = SYN_SENT;
		compression_flag = COMPRESS_NONE;
	}

	/**
	 * Gets the compression flag.
	 * 
	 * @return the compression flag
	 */
	public byte getCompressionFlag() {
		return compression_flag;
	}

	/**
	 * Gets the connection state.
	 * 
	 * @return the connection state
	 */
	public byte getConnectionState() {
		return connection_state;
	}

	/**
	 * Gets the descriptor.
	 * 
	 * @return the descriptor
	 */
	public ConnectionStack getDescriptor() {
		return tcpConnStack;
	}

	/**
	 * Gets the destination ip address.
	 * 
	 * @return the destination ip address
	 */
	public int getDestIp() {
		return destip;
	}

	/**
	 * Gets the destination port.
	 * 
	 * @return the destination port
	 */
	public short getDestPort() {
		return destport;
	}

	/**
	 * Gets the source ip address.
	 * 
	 * @return the source ip address
	 */
	public int getSrcIp() {
		return srcip;
	}

	/**
	 * Gets the source port.
	 * 
	 * @return the source port
	 */
	public short getSrcPort() {
		return srcport;
	}

	/**
	 * Gets the tun mode.
	 * 
	 * @return the tun mode
	 */
	public boolean getTunMode() {
		return tunMode;
	}

	/**
	 * This method is used for processing FIN flag. If the connection is
	 * already in FIN_WAIT_1 state it moves to FIN_WAIT_2, otherwise it moves
	 * to FIN_WAIT_1.
	 * 
	 * @return the state to which we are in after processing FIN
	 */
	public byte initiateFin() {
		// SYN_SENT and ESTABLISHED go to FIN_WAIT_1; from FIN_WAIT_2 a further FIN also goes back
		// to FIN_WAIT_1, since only FIN_WAIT_1 leads to FIN_WAIT_2.
		byte state = CLOSED;
		if (this.getConnectionState() == FIN_WAIT_1) {
			state = FIN_WAIT_2;
			this.setConnectionState(state);
		} else {
			state = FIN_WAIT_1;
			this.setConnectionState(state);
		}
		return state;
	}

	/**
	 * Sets the compression flag.
	 * 
	 * @param compressionFlag
	 *            the new compression flag
	 */
	public void setCompressionFlag(byte compressionFlag) {
		this.compression_flag = compressionFlag;
	}

	/**
	 * Sets the connection state.
	 * 
	 * @param connection_state
	 *            the new connection state
	 */
	public void setConnectionState(byte connection_state) {
		this.connection_state = connection_state;
	}

	/**
	 * Sets the descriptor.
	 * 
	 * @param conn
	 *            the new descriptor
	 */
	public void setDescriptor(ConnectionStack conn) {
		this.tcpConnStack = conn;
	}

}

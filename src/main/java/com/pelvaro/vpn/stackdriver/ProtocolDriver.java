package com.pelvaro.vpn.stackdriver;

/**
 * Base class for all protocol drivers.
 * <p>
 * A protocol drivers acts as a protocol modifier on the packet flow. Protocol
 * drivers retain the stream direction when passing the packet flow on to other
 * protocol drivers, i.e. they receive a packet flow through
 * {@link DataConsumer#consumeData(DataPacket)} and pass it on to the next
 * protocol driver through {@link WriteStream#writeData(DataPacket)}.
 * <p>
 * ProtocolDrivers can be enabled/disabled at any time. The protocol driver
 * implementation should only receive and send packets
 * only when enabled, when disabled it should indicate end of flow to the caller
 * (see below) and optionally attempt to recreate the interrupted flow once
 * re-enabled.
 * <p>
 * ProtocolDrivers are expected to modify the packet flow only while enabled.
 * Flow direction is stricktly maintained - streams cannot be combined or split.
 * If a ProtocolDriver needs to interrupt/merge streams, separate instances of
 * it need to be used in the respective streams.
 * <p>
 * PacketConsumers are responsible for propagating the end-of-stream indication
 * to their respective producer, e.g. through
 * {@link WriteStream#endWriting(Throwable)}.
 */
public abstract class ProtocolDriver implements DataConsumer, DataProvider, WriteStream, WriteStreamUser {

	/**
	 * Constant for indicating MUX protocol classes.
	 */
	public static final int PD_MIX = 1;

	/**
	 * Constant for indicating GZIP protocol classes.
	 */
	public static final int PD_GZIP = 2;

	/**
	 * Constant for indicating NOCMP protocol classes.
	 */
	public static final int PD_NOCMP = 3;

	/**
	 * This is null until setDataConsumer() is called. endConsuming() and warn() dereference it, so
	 * the consumer must be set before the flow can end or warn.
	 */
	protected DataConsumer gConsumer = null;
	protected WriteStream gWriteStream;
	/**
	 * Holds the constructor's enabled value so reset() can return to it after any number of
	 * setEnabled() calls.
	 */
	private boolean gDefaultEnabled;
	private boolean gEnabled;
	/**
	 * This stays 0 until setProtocolClass() is called, and 0 matches none of the PD_ constants.
	 */
	private int protocol;

	protected ProtocolDriver(boolean enabled) {
		gEnabled = enabled;
		gDefaultEnabled = enabled;
	}

	@Override
	public void endConsuming(int optFlags, Throwable reason) {
		// Passes end-of-flow on to the consumer whether or not this driver is enabled.
		gConsumer.endConsuming(optFlags, reason);
	}

	@Override
	public void endWriting(Throwable cause) {
		// Requires setWriteStream() to have been called first.
		gWriteStream.endWriting(cause);
	}

	protected final boolean getEnabled() {
		return gEnabled;
	}

	/**
	 * Returns the protocol class supported by this driver.
	 * 
	 * @return one of PD_MIX, PD_GZIP or PD_NOCMP
	 */
	public int getProtocolClass() {
		return protocol;
	}

	/**
	 * Lets the protocol driver initialize itself. This is called after the
	 * ProtocolDriverFactory has finished initializing, i.e. a driver can rely
	 * on all stream/driver registrations having been made correctly. Note that
	 * the driver can't assume that its own stream/driver registrations are
	 * ready.
	 */
	public void initialize() {
	}

	/**
	 * Restores the enabled state the driver was created with.
	 */
	public void reset() {
		setEnabled(gDefaultEnabled);
	}

	@Override
	public void setDataConsumer(DataConsumer consumer) {
		gConsumer = consumer;
	}

	public void setEnabled(boolean enabled) {
		gEnabled = enabled;
	}

	/**
	 * Sets the driver protocol class.
	 * 
	 * @param protocol
	 *            one of PD_MIX, PD_GZIP or PD_NOCMP
	 */
	public void setProtocolClass(int protocol) {
		// The value is stored without checking that it is one of the PD_ constants.
		this.protocol = protocol;
	}

	@Override
	public void setWriteStream(WriteStream fs) {
		gWriteStream = fs;
	}

	@Override
	public void warn(Throwable reason) {
		// Forwards the warning without ending the flow.
		gConsumer.warn(reason);
	}
}

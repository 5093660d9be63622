package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

import java.io.IOException;

/**
 * Base class for all transport drivers.
 * <p>
 * This class contains the core logic for reading data off a connection. Once
 * a TransportDriver is run, it will continuously receive data until the
 * connection is closed.
 * <p>
 * It propagates the data it reads to a {@link DataConsumer} through
 * {@link #dataArrived(DataPacket)}. Similarly, to send data, it expects the
 * data wrapped into a DataPacket instance and delivered through
 * {@link #writeData(DataPacket)}.
 * <p>
 * As a TransportDriver is only a {@link DataProvider} and a
 * {@link WriteStream}, it is at the very end of the pipeline and can therefore
 * not receive data from a {@link DataProvider}.
 */

public abstract class TransportDriver extends SocketUsingTask<Object> implements DataProvider, WriteStream {

	/**
	 * The DataConsumer receiving data from this transport driver.
	 */
	private volatile DataConsumer consumer;

	/**
	 * Both flags are package-private and not volatile. writeClosed is only touched inside
	 * synchronized methods.
	 */
	boolean stopped;

	boolean writeClosed;

	@Override
	public abstract void cancel() throws IOException;

	/**
	 * Called by subclasses when a new packet of data has arrived and needs to
	 * be passed on to the DataConsumer.
	 * 
	 * @param data
	 *            The packet to be passed on.
	 */
	protected final void dataArrived(DataPacket data) throws Exception {
		// A consumer must be set before the first packet, or this throws and run() stops pumping.
		consumer.consumeData(data);
	}

	/**
	 * Gets invoked when the transport driver detects that it cannot deliver any
	 * more data.
	 * 
	 * @param optFlags
	 *            flags inficating protocol-specific
	 * @param reason
	 *            Cause for the end of the flow.
	 */
	protected void endConsuming(int optFlags, Throwable reason) {
		// Marks the driver stopped before anything else. The consumer is read and cancel() runs
		// under the lock, but endConsuming() is called outside it, so the downstream call does not
		// hold this driver's monitor.
		setStopped();
		DataConsumer consumer;
		synchronized (this) {
			consumer = this.consumer;
			try {
				cancel();
			} catch (IOException error) {
				// A failed cancel is only reported as a warning, and the end of flow is still
				// delivered.
				if (consumer != null) {
					consumer.warn(error);
				}
			}
		}
		if (consumer != null) {
			consumer.endConsuming(optFlags, reason);
		}
	}

	/**
	 * Ends the outgoing packet flow, i.e. ensures that no more packets will be
	 * sent to the socket.
	 * 
	 * @param cause
	 *            indication of the reason for failure
	 */
	public synchronized void endWriting(Throwable cause) {
		// Setting this first means any writeData() that follows drops its packet instead of
		// writing to a cancelled connection.
		writeClosed = true;
		stopReceiving(cause);
		try {
			cancel();
		} catch (final IOException error) {
		}
	}

	/**
	 * Reads data from the connection and passes it on to the appropriate
	 * {@link DataConsumer}. When this method returns, the TrnasportDriver is
	 * once again ready to receive the next packet, so any internal buffer used
	 * by the implementation can no longer be used safely.
	 */
	protected abstract void pumpData() throws Exception;

	/**
	 * Main loop: pumps data until {@link #pumpData()} throws.
	 **/

	@Override
	public final void run() {
		try {
			// This loop ends only when pumpData() throws. Because the exception is swallowed, a
			// subclass must call endConsuming() itself before throwing.
			while (true) {
				pumpData();
			}
		} catch (final Exception e) {
			// Already taken care of in endConsuming(), so this is expected;
			// fallthru
			// because Thread doesn't care about unwinding.
		}
	}

	/**
	 * Sends the given packet data down the connection.
	 * 
	 * @param data
	 *            The packet data to be written.
	 */
	protected abstract void sendData(DataPacket data) throws IOException;

	@Override
	public final void setDataConsumer(DataConsumer consumer) {
		this.consumer = consumer;
	}

	protected void setStopped() {
		this.stopped = true;
	}

	public void stopReceiving(Throwable cause) {
		// NOP Implementation here. Nothing to stop, when we get EOF we
		// declare that we're done.
	}

	@Override
	public final synchronized void writeData(DataPacket data) {
		// Once writing is closed, packets are dropped silently. A send failure closes writing for
		// good.
		if (writeClosed == false) {
			try {
				sendData(data);
			} catch (final IOException e) {
				endWriting(e);
			}
		}
	}
}

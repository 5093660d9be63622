/*
 * Moves data between the pipeline and a DataConnection. Each pumpData call reads at most 8192
 * bytes and passes them to the consumer as one network packet. Outgoing packets are written
 * straight to the connection. A failed read asks the connection to reconnect while the driver is
 * still connected.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

import java.io.EOFException;
import java.io.IOException;

public final class TunnelTransportDriver extends TransportDriver {

	/**
	 * Cleared by cancel(). Once false, a read error ends the flow instead of reconnecting, and a
	 * send error is rethrown.
	 */
	volatile boolean isConnected = true;

	private final DataConnection conn;

	/**
	 * The same buffer is wrapped by every packet, so the consumer must be done with it before the
	 * next read.
	 */
	byte[] buffer = new byte[8192];

	public TunnelTransportDriver(DataConnection connection) {
		super();
		conn = connection;
	}

	@Override
	public Object call() {
		try {
			run();
			return null;
		} catch (Throwable ex) {
			throw ex;
		}
	}

	@Override
	public synchronized void cancel() throws IOException {
		isConnected = false;

		if (conn != null) {
			conn.cancel();
		}
	}

	@Override
	protected void pumpData() throws Exception {
		if (conn == null) {
			throw new EOFException("Connection ended");
		}

		if (conn != null) {
			boolean ended = false;
			try {
				// A negative count means end of stream. The ended flag makes the catch below
				// rethrow that EOFException without trying to reconnect.
				int read = conn.receiveData(buffer, 0, buffer.length);
				if (read < 0) {
					ended = true;
					endConsuming(0, null);
					throw new EOFException("Connection ended");
				}
				DataPacket block = new DataPacket();
				block.setData(buffer, 0, read, DataPacket.DATA_NETWORK);
				dataArrived(block);
			} catch (IOException e) {
				if (ended) {
					throw e;
				}
				// When reconnect succeeds the exception is dropped, and run() calls pumpData
				// again.
				if (isConnected
						&& conn.reconnect(e.getMessage()) == true) {
				} else {
					endConsuming(0, null);
					throw e;
				}
			}
		}
	}

	@Override
	protected void sendData(DataPacket block) throws IOException {
		try {
			conn.sendData(block.getData(), block.getOffset(),
					block.getLength());
		} catch (IOException e) {
			// While connected, a send failure is dropped, so writeData does not close the write
			// side.
			if (isConnected) {
			} else {
				throw e;
			}
		}

	}

	@Override
	public void stopReceiving(Throwable cause) {

	}
}

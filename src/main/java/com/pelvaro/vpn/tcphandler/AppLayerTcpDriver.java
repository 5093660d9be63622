/*
 * Bridges one accepted local socket to the driver stack. run() reads the socket in chunks of up to
 * 9000 bytes and passes each chunk to gWriteStream through writeData, while consumeData writes
 * packets coming from the stack back to the socket. End of stream, a read error or endConsuming
 * all lead to disconnect, which closes the socket and ends the write stream.
 */
package com.pelvaro.vpn.tcphandler;

import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.stackdriver.AppDriver;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * The Class AppLayerTcpDriver.
 */
class AppLayerTcpDriver extends AppDriver {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = Logger
			.getLogger(AppLayerTcpDriver.class.getName());

	/** The socket. */
	private final Socket socket;

	/**
	 * Instantiates a new app layer tcp driver.
	 * 
	 * @param socket
	 *            the socket
	 */
	public AppLayerTcpDriver(Socket socket) {
		super(true);
		this.socket = socket;

	}

	/**
	 * Disconnect.
	 */
	private void disconnect() {
		try {
			if (!socket.isClosed()) {
				socket.close();
			}
		} catch (final IOException e) {
		}
		// Ends the write stream with no error, and is reached from both run and endConsuming.
		gWriteStream.endWriting(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelvaro.vpn.stackdriver.GenericDriver#consumeData(com.pelvaro.vpn.commands
	 * .DataPacket)
	 */
	@Override
	public void consumeData(DataPacket e) throws Exception {
		e.write(socket.getOutputStream());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.pelvaro.vpn.stackdriver.GenericDriver#endConsuming(int,
	 * java.lang.Throwable)
	 */
	@Override
	public void endConsuming(int fd, Throwable e) {
		disconnect();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		DataPacket dp = new DataPacket();
		byte[] buf = new byte[9000];
		int res = 0;
		try {
			while (true) {
				res = socket.getInputStream().read(buf, 0, 9000);
				if (res < 0) {
					// A negative read means end of stream; throwing sends it through the same
					// catch and disconnect as a read failure.
					throw new IOException();
				}
				dp.setData(buf, 0, res, 0);
				writeData(dp);
			}
		} catch (final Exception e) {
		}
		disconnect();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelvaro.vpn.stackdriver.GenericDriver#writeData(java.lang.Object)
	 */
	@Override
	public void writeData(DataPacket e) throws Exception {
		gWriteStream.writeData(e);
	}

}

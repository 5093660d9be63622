/*
 * A protocol driver that can also run as a task; here write and run do nothing.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.Command;

public abstract class AppDriver extends ProtocolDriver implements Runnable {

	public AppDriver(boolean consumeWriteData) {
		super(consumeWriteData);
	}

	public void write(Command cmd) {
	}

	@Override
	public void run() {
	}

}

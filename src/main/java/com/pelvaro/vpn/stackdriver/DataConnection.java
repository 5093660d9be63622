/*
 * Defines the contract each tunnel connection meets: connect, send and receive packet bytes,
 * cancel, and report the tunnel type and getCSIP value. The Observer hook does nothing by default
 * and reconnect reports false, so a subclass opts in by overriding them.
 */
package com.pelvaro.vpn.stackdriver;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public abstract class DataConnection implements Observer {	
	
	
	public abstract void sendData(byte[] pkt, int offset, int length) throws IOException;

	public abstract int receiveData(byte[] packet, int offset, int availableLength) throws IOException;

	public abstract void connect() throws IOException;
	public abstract void cancel() throws IOException;
	public abstract String getTunnelType();
	public abstract String getCSIP();

	@Override
	public void update(Observable o, Object arg) {
	
	}
	
	public boolean reconnect(String msg) throws InterruptedException{
		return false; // By default this is not supported.
	}
}

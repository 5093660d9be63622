/*
 * Wraps one TCP client socket for streaming print data, on port 9100 unless setport changes it
 * before connecting. Each Connect overload resolves an address, stores a new socket in the shared
 * socket field and reports OK, ERR_UnknownHost or ERR_IOError instead of throwing. WriteData,
 * ReadData and Close then work on that field, and they return error codes while no open socket
 * exists.
 */
package com.eg.anprint.PrtManage;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class AppSocket {
	public static final int ERR_UnknownHost = -1;
	public static final int ERR_IOError = -2;
	public static final int OK = 0;

	public static final int APPSOCKPORT = 9100;
	public static final int CONNECT_TIMEOUT = 3000;

	private static final String LOG_TAG = "AppSocket";

	private Socket socket;

	private int sndBufferSize = 64 * 1024 - 1;
	private int readTimeout = 0;

	private int port = APPSOCKPORT;

	public void setport(int port) {
		this.port = port;
	}

	public int getport() {
		return this.port;
	}

	public void setSendBufferSize(int size) {
		sndBufferSize = size;
	}

	public int Connect(String hostname) {
		try {
			InetAddress serverAddr = getInetAddress(hostname, hostname);

			Log.d(LOG_TAG, "Connecting...");
			
			try {
				socket = new Socket(serverAddr, port);
			} catch (IOException e1) {
				e1.printStackTrace();
				return AppSocket.ERR_IOError;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return AppSocket.ERR_UnknownHost;
		}

		return AppSocket.OK;
	}

	/**
	 * timeOut is in milliseconds, as Socket.connect takes it, and zero means wait without limit.
	 */
	public int Connect(String hostname, int timeOut) {
		try {
			InetAddress serverAddr = getInetAddress(hostname, hostname);
			InetSocketAddress isa = new InetSocketAddress(serverAddr, port);
			
			Log.d(LOG_TAG, "Connecting...");
			
			try {
				socket = new Socket();
				socket.connect(isa,timeOut);
			} catch (IOException e1) {
				e1.printStackTrace();
				return AppSocket.ERR_IOError;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return AppSocket.ERR_UnknownHost;
		}
		return AppSocket.OK;
	}

	/**
	 * addr must hold 4 or 16 raw bytes; any other length makes getByAddress throw
	 * UnknownHostException, which is returned as ERR_UnknownHost.
	 */
	public int Connect(byte[] addr) {
		try {
			InetAddress serverAddr = InetAddress.getByAddress(addr);

			Log.d(LOG_TAG, "Connecting...");
			try {
				socket = new Socket(serverAddr, port);
			} catch (IOException e1) {
				e1.printStackTrace();
				return AppSocket.ERR_IOError;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return AppSocket.ERR_UnknownHost;
		}

		return AppSocket.OK;
	}

	/**
	 * Writes and flushes the whole range in one call, so each chunk reaches the network stack
	 * before OK is returned; any IOException becomes ERR_IOError.
	 */
	public int WriteData(byte[] data, int off, int len) {
		int result = AppSocket.ERR_IOError;
		if (socket == null || socket.isClosed())
			return result;
		try {
			OutputStream outputStream = socket.getOutputStream();

			outputStream.write(data, off, len);

			outputStream.flush();
			
			result = AppSocket.OK;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Never blocks waiting for data: it returns 0 when nothing is buffered, the byte count read
	 * otherwise, and -1 when the socket is unusable or reading fails.
	 */
	public int ReadData(byte[] data, int off, int len) {

		int size = 0;
		if (socket == null || socket.isClosed() || !socket.isConnected()
				|| socket.isInputShutdown()) {
			return -1;
		}
		
		try {
			InputStream inputStream = socket.getInputStream();		
			
			if (inputStream.available() == 0) {
				return 0;
			} else {
				size = inputStream.read(data, off, len);
				return size;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return -1;
	}

	/**
	 * Always returns OK, even when close throws, so a failed close looks the same as a successful
	 * one.
	 */
	public int Close() {
		Log.i(LOG_TAG, "Close...");
		if (socket == null || socket.isClosed()) {
			return AppSocket.OK;
		}
		
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return AppSocket.OK;
	}

	/**
	 * Four dotted parts are parsed into bytes without a DNS query. The cast keeps the low 8 bits,
	 * so 192 becomes -64, which still encodes 192. Parts that are not all numbers, as in a.b.c.d,
	 * throw NumberFormatException and fall back to DNS, as does any other part count.
	 */
	static InetAddress getInetAddress(String sockname, String ip)
			throws UnknownHostException {
		InetAddress serverAddr;
		StringTokenizer st = new StringTokenizer(ip, ".");
		if (st.countTokens() == 4) {
			try {
				byte[] dest = new byte[4];
				for (int i = 0; i < 4; ++i)
					dest[i] = (byte) (Integer.parseInt(st.nextToken()));
				if (sockname != ip)
					serverAddr = InetAddress.getByAddress(sockname, dest);
				else
					serverAddr = InetAddress.getByAddress(dest);

			} catch (NumberFormatException e) {
				serverAddr = InetAddress.getByName(sockname);
			}

		} else {
			serverAddr = InetAddress.getByName(sockname);
		}

		return serverAddr;
	}
}

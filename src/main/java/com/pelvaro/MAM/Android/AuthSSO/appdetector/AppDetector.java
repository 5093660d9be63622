/*
 * Decides whether a socket's peer is this app itself by looking its connection up in the kernel
 * TCP tables, IPv6 first and then IPv4, against an allow list holding only this package.
 */
package com.pelvaro.MAM.Android.AuthSSO.appdetector;

import android.content.Context;
import android.os.Build;

import java.net.Socket;
import java.util.ArrayList;

public class AppDetector {
	private static final String mTcp = "/proc/net/tcp";
	private static final String mTcp6 = "/proc/net/tcp6";
	private TcpDetector tcpAppDetect;

	public AppDetector(Context context){
		ArrayList<String> myApp = new ArrayList<String>();
		myApp.add(context.getPackageName());
		tcpAppDetect = new TcpDetector(new AllowedApp(myApp, context));
	}

	public boolean process(Socket socket){
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// The peer's row lists this socket's remote port as its own local port, hence the
			// order of the two values passed to initialize.
			String hexPort = Integer.toString(socket.getPort(), 16);
			String hexLport = Integer.toString(socket.getLocalPort(), 16);
			tcpAppDetect.initialize(hexPort, hexLport);
			if(tcpAppDetect.appDetectTcp(mTcp6, true) == 0){
				if(1 == tcpAppDetect.appDetectTcp(mTcp, false)){
					ret = true;
				}
			}else{
				ret = true;
			}
		}else{
			ret = true;
		}
		return ret;
	}
}

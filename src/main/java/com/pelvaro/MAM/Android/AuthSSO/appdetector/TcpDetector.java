/*
 * Scans a /proc/net/tcp-style table for the row whose local and remote ports match the ports set
 * by initialize, and hands that row's owner uid to AllowedApp. initialize must run before
 * appDetectTcp. The result is 1 only when a matching established row's uid is allowed, and 0 on no
 * match, a read error or a missing file.
 */
package com.pelvaro.MAM.Android.AuthSSO.appdetector;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

class TcpDetector{
	private FileInputStream mFstream = null;
	private DataInputStream mDataInputStream = null;
	private BufferedReader mBufferedReader = null;
	private AllowedApp allowedApp = null;
	private String mSport = null;
	private String mDport = null;

	public TcpDetector(AllowedApp app){
		allowedApp = app;
	}

	public int appDetectTcp(String filePath, boolean tcp6){
		int ret = 0;
		try {
			mFstream = new FileInputStream(filePath);
			mDataInputStream = new DataInputStream(mFstream);
			mBufferedReader = new BufferedReader(new InputStreamReader(mDataInputStream), 100 * 1024);
			String line, remotePort, localPort, procEntry, uuid;
			mBufferedReader.readLine(); //skip first line
			int colon;
			while((line = mBufferedReader.readLine()) != null){
				colon = line.indexOf(':', 0);
				if (tcp6) {
					// Fields sit at fixed offsets from the slot-number colon; IPv6 addresses take
					// 32 hex digits, so their ports start further right than the IPv4 ones.
					localPort = line.substring (colon + 35, colon + 39);
					remotePort = line.substring(colon + 73, colon + 77);
				}
				else {
					localPort = line.substring (colon + 11, colon + 15);
					remotePort = line.substring(colon + 25, colon + 29);
				}
				// Ports are compared case-insensitively, so port 40000, passed as "9c40", matches
				// the table's "9C40".
				if (localPort.equalsIgnoreCase(mSport) && remotePort.equalsIgnoreCase(mDport)) {
					if (tcp6){
						procEntry = line.substring (colon + 78, colon + 80);
						if (' ' != line.charAt(colon + 120)) uuid = line.substring(colon + 120, colon + 125);
						else {uuid = line.substring(colon + 121, colon + 125).trim(); }
					}else {
						procEntry = line.substring (colon + 30, colon + 32);
						if (' ' != line.charAt(colon + 72)) uuid = line.substring(colon + 72, colon + 77);
						else uuid = line.substring(colon + 73, colon + 77).trim();
					}
					// "01" is the kernel's established state; rows whose uid reads "0" are skipped
					// and the scan goes on.
					if (procEntry.equals("01") && !uuid.equals("0")){
						int uid = Integer.parseInt(uuid);
						ret = allowedApp.checkUid(uid);
						break;
					}
				}
			}
			mBufferedReader.close();
			mDataInputStream.close();
			mFstream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public void initialize(String sport, String dport){
		mSport = sport;
		mDport = dport;
	}

};

/*
 * Saves raw config bytes as files in the app-private "vpn" directory, each named key@value, for
 * example host@443 for a server and port. write stores the bytes and returns the file's path.
 * getFilePath finds an existing file for a server and port, read loads the bytes from a path, and
 * delete removes a file. read, write and getFilePath report failure by returning null instead of
 * throwing.
 */
package com.pelvaro.vpn.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	private static String DELIMITER = "@";

	private static String FOLDER = "vpn";

	/**
	 * Does nothing if the path doesn't exist; a failed delete is only logged.
	 */
	public static void delete(String filePath) {
		String fileName = filePath;
		File mServerCfgFile = new File(fileName);

		// Try to remove the server configuration file
		if (mServerCfgFile.exists()) {
			// Try to delete the server configuration file.
			if (mServerCfgFile.delete()) {
				Log.v("VPN FileUtils", "deleted the server config file"
						+ mServerCfgFile.getAbsolutePath());
			} else
				Log.v("VPN FileUtils", "the is no server config file/"
						+ "Couldn't delete it");
		}
	}

	/**
	 * Builds the same server@port name that write builds from key and value. Returns null when no
	 * regular file has that name.
	 */
	public static String getFilePath(Context context, String server, int port) {

		File dir = context.getDir(FOLDER, Context.MODE_PRIVATE);
		File file = new File(dir, server + DELIMITER + port);

		if (file.isFile()) {
			return file.getAbsolutePath();
		}
		return null;
	}

	public static byte[] read(String filePath) {
		File file = new File(filePath);
		Log.v("VPN FileUtils", "Reading config from a file named : "
				+ file.getAbsolutePath());

		// The returned array is always this buffer, 1024 bytes or the file length if larger. Bytes
		// past the end of the file stay zero.
		byte[] buff = new byte[(int) Math.max(1024, file.length())];
		BufferedInputStream buffPutStream = null;
		int total = 0;
		try {
			buffPutStream = new BufferedInputStream(new FileInputStream(file));

			// Copies one byte at a time while the stream reports bytes available; total is the
			// next free slot in buff.
			while (buffPutStream.available() > 0) {
				int nBuff = buffPutStream.read();
				buff[total++] = (byte) nBuff;
			}
			// The finally block still runs and closes the stream. If close throws, the null
			// returned there replaces this buffer.
			return buff;
		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			if (buffPutStream != null) {
				try {
					buffPutStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		// Reached only after opening or reading the file threw.
		return null;
	}

	public static String write(Context context, String key, String value,
			byte[] data) {

		// getDir creates the private folder if it doesn't exist yet.
		File dir = context.getDir(FOLDER, Context.MODE_PRIVATE);
		File file = new File(dir, key + DELIMITER + value);
		Boolean bSuccess = true;
		Log.v("VPN FileUtils", "Writing config to file..."
				+ file.getAbsolutePath());

		BufferedOutputStream buffPutStream = null;
		try {
			// FileOutputStream truncates any existing file of the same name, so writing again for
			// the same key and value replaces the earlier config.
			buffPutStream = new BufferedOutputStream(new FileOutputStream(file));
			buffPutStream.write(data);

		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
			Log.v("VPN FileUtils", "Writing to file failed");
			bSuccess = false;
		} catch (IOException io) {
			io.printStackTrace();
			Log.v("VPN FileUtils", "Writing to file failed");
			bSuccess = false;

		} finally {
			if (buffPutStream != null) {
				try {
					// A failure here is only printed and leaves bSuccess unchanged.
					buffPutStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (bSuccess == true)
			return file.getAbsolutePath();

		return null;
	}
}

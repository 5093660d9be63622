/*
 * Creates the destination directory, trying a single-level mkdir first and then mkdirs to build
 * missing parents, and logs which attempt worked; an already existing directory fails both and
 * reaches the last log.
 */
package com.tellelin.avenger.android.downloader;

import com.tellelin.avenger.android.util.Log;

import java.io.File;

public class DownloadUtil {
	public static void createDirectoryIfNotExist(String destination) {
		if ((new File(destination)).mkdir()) {
			Log.d("createDirectory", "(new File(destination)).mkdir() is true:");
		} else if ((new File(destination)).mkdirs()) {
			Log.d("createDirectory", "(new File(destination)).mkdirS() is true");
		} else {
			Log.d("createDirectory", "(new File(destination)).mkdir/S() false");
		}
	}

}

/*
 * Static helpers that forward a tag and message at each log level to Logger. The last method also
 * passes along an exception.
 */
package com.tellelin.avenger.android.util;

import com.pelvaro.work.log.Logger;

public class Log {

	// Error
	public static final void e(String TAG, String msg) {
		Logger.e(TAG, msg);
	}

	// Debug
	public static final void d(String TAG, String msg) {
		Logger.d(TAG, msg);
	}

	// Warn
	public static final void w(String TAG, String msg) {
		Logger.w(TAG, msg);
	}

	// Info
	public static final void i(String TAG, String msg) {
		Logger.i(TAG, msg);
	}

	// Verbose
	public static void v(String Tag, String msg) {
		Logger.v(Tag, msg);
	}

	public static void e(String tag, String message, Exception e) {
		Logger.e(tag, message, e);
	}


}

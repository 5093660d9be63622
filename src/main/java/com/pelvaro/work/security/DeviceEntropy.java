package com.pelvaro.work.security;

import android.content.Context;
import android.util.Base64;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;

import java.security.MessageDigest;

/**
 * This class provides a wrapping for using a device's entropy with a plain
 * text password.
 */
public class DeviceEntropy {
	/**
	 * Shared by every call; only failures are logged through it.
	 */
	private static Logger logger = new Logger("DeviceEntropy");

	private static MessageDigest digest = null;
	private static final String KEY_SELECTOR = "Q87_%j4b";

	/**
	 * Result is the device-derived password followed by the caller's salt, unchanged.
	 */
	public static char[] getEntropy(Context context, String name, char[] salt) {
		char[] pwd = getPassword(context, name);
		return combine(pwd, salt);
	}

	private static char[] getPassword(Context context, String name) {
		// First, get device UUID;
		String ret = KEY_SELECTOR + name;

		try {
			ret += Util.getUniqueId(context);
			if (digest == null)
				digest = MessageDigest.getInstance("SHA-256");

			// Base64.DEFAULT adds a trailing newline, which is part of the password: 32 digest
			// bytes give 44 chars plus a newline, 45 in all.
			return Base64.encodeToString(digest.digest(ret.getBytes()), Base64.DEFAULT).toCharArray();
		} catch (Exception e) {
			logger.e("Failed to get device entropy", e);
		}
		return ret.toCharArray();
	}

	/**
	 * Neither array may be null; with a 45-char password and a 24-char salt the result is 69
	 * chars.
	 */
	private static char[] combine(char[] a, char[] b) {
		int aLen = a.length;
		int bLen = b.length;
		char[] c = new char[aLen + bLen];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

}

package com.cisco.anyconnect.vpn.android.localization;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VPN app's translator of its own string ids (numbers of the VPN app's R, kept
 * as they are): answers the texts put in it, else the id.
 */
public class UITranslator {
	private static final Map<Integer, String> strings = new HashMap<Integer, String>();

	public static synchronized void putString(int id, String text) {
		strings.put(id, text);
	}

	public static synchronized String getString(int id) {
		String s = strings.get(id);
		return s != null ? s : "#" + id;
	}
}

package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.CancellationException;

public class AGRewriteModeUtil {

	/**
	 * Regex that matches both LF and CRLF line endings.
	 */
	private static final String NEWLINE = "\\r?\\n";
	private static final String SB = "SB:";
	
	/**
	 * API to get the Rewritemode header from RewriteMode URL
	 * @param translatedUrl MDX access URL
	 * @param userAgent     userAgent
	 * @return              Gateway Rewrite mode
	 */
	public static String getAGRewriteMode(String translatedUrl, String userAgent, Context context) throws CancellationException{		
		// Returns null on any failure inside getRewriteMode; exceptions there are not propagated.
		AGRewriteMode agRewriteMode = new AGRewriteMode(translatedUrl, userAgent, context);
		return agRewriteMode.getRewriteMode();
	}
	
	/**
	 * To parse the sb prefix from AGRewriteMode response
	 * @param allMetaKeysandValues response body, one key per line
	 * @return the value after "SB:", or null if there is none
	 */
	public static String getSBPrefix(String allMetaKeysandValues) {

		String sbPrefix = null;
		if (!TextUtils.isEmpty(allMetaKeysandValues)) {
			String[] items = allMetaKeysandValues.split(NEWLINE);
			if (items != null && items.length > 0) {
				for (String line : items) {
					// /AGServices/rewritemode returns SB header in the following
					// format
					// SB:7234d46e-95f4-4ffa-8c1e-25aa8f618ed9
					if (line.startsWith(SB)) {
						// The first matching line wins, and the match is case-sensitive. A bare
						// "SB:" line returns an empty string, not null.
						return line.substring(SB.length());
					}
				}
			}
		}
		return sbPrefix;
	}

}

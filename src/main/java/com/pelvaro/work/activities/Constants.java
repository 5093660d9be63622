package com.pelvaro.work.activities;

/**
 * INVALID_STRING_ID is negative, so it cannot match a generated resource id.
 */
public class Constants {

	/**
	 * The application's intent scheme.
	 */
	public static final String ME_AT_WORK_INTENT_SCHEME = "com.pelvaro.meatwork";

	/**
	 * Invalid resource identifier representing a resource was not set.
	 */
	public static final int INVALID_STRING_ID = -1;

}

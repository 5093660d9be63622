package com.pelvaro.work.deliveryservices.webstore;

import android.os.Build;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

public class AppJsonData {

	private static final char COMMA_DELIMITER = ',';
	private static final char COLON_DELIMITER = ':';
	/**
	 * Despite the name, this is the double-quote character, which JSON requires around every key
	 * and string value.
	 */
	private static final char SINGLE_QUOTE_DELIMITER = '"';
	private static final String DEVICE_OS_NAME = "android";
	private static final String TAG_PACKAGE_ID = "packageId";
	private static final String TAG_UNIQUE_APP_NAME = "uniqueAppName";
	private static final String TAG_VERSION = "ver";
	private static final char OPEN_CURLY_BRACKET = '{';
	private static final char CLOSE_CURLY_BRACKET = '}';
	private static final String TAG_DEVICE_OS = "deviceOS";
	private static final String TAG_DEVICE_MODEL = "deviceModel";
	private static final String TAG_DEVICE_OS_VERSION = "deviceOSVer";
	private static final String TAG_INSTALLED_APPS = "installedApps";
	private static final char OPEN_SQUARE_BRACKET = '[';
	private static final char CLOSE_SQUARE_BRACKET = ']';

	public String m_packageId;
	public String m_versionInfo;
	public String m_uniqueAppName;

	/*
	 * The below function will process a list of Apps and outputs the result in a string in the form of a Json object
	 * holding the device details and a Json array of the installed apps
	 */
	public static String toJsonString(List<AppJsonData> appDataList) {
				
		// appDataList must not be null. An empty list yields an empty "installedApps" array. One
		// app gives
		// {"deviceOS":"android","deviceModel":"M","deviceOSVer":"9","installedApps":[{"uniqueAppName":"a","ver":"1"}]}.
		StringBuilder sb = new StringBuilder();
		sb.append(OPEN_CURLY_BRACKET);
		writeObjectToJson(sb, TAG_DEVICE_OS, DEVICE_OS_NAME).append(COMMA_DELIMITER);
		writeObjectToJson(sb, TAG_DEVICE_MODEL, Build.MODEL).append(COMMA_DELIMITER);
		writeObjectToJson(sb, TAG_DEVICE_OS_VERSION, Build.VERSION.RELEASE).append(COMMA_DELIMITER);
		appendTagName(sb, TAG_INSTALLED_APPS).append(OPEN_SQUARE_BRACKET);
		
		// With no apps, the deletion below would instead remove the comma before "installedApps",
		// so it must stay inside this guard.
		if(!appDataList.isEmpty()) {
			Iterator<AppJsonData> iterator = appDataList.iterator();
			AppJsonData app;
			
			while(iterator.hasNext()) {
				app = iterator.next();
				sb.append(OPEN_CURLY_BRACKET);
				// The name is always written; a null name appears as the string "null".
				writeObjectToJson(sb, TAG_UNIQUE_APP_NAME, app.m_uniqueAppName);
				// Optional fields are skipped when null or empty. Each writes its own leading
				// comma, so no stray comma appears inside the object.
				if(!TextUtils.isEmpty(app.m_versionInfo)) {
					writeObjectToJson(sb.append(COMMA_DELIMITER), TAG_VERSION, app.m_versionInfo); 
				}
				if(!TextUtils.isEmpty(app.m_packageId)) {
					writeObjectToJson(sb.append(COMMA_DELIMITER), TAG_PACKAGE_ID, app.m_packageId);
				}
				sb.append(CLOSE_CURLY_BRACKET).append(COMMA_DELIMITER);
			}
			
			// The last comma is not valid in JSON. It will error out of the parser.
			// Hence, delete the last character in the string builder
			sb.deleteCharAt(sb.lastIndexOf(","));
			
		}
		
		sb.append(CLOSE_SQUARE_BRACKET);
		sb.append(CLOSE_CURLY_BRACKET);
		return sb.toString();
	}
	
	private static StringBuilder appendTagName(StringBuilder sb, String tag) {
		return sb.append(SINGLE_QUOTE_DELIMITER).append(tag).append(SINGLE_QUOTE_DELIMITER).append(COLON_DELIMITER);
	}
	
	private static StringBuilder writeObjectToJson(StringBuilder sb, String tag, String value) {
		return appendTagName(sb, tag).append(SINGLE_QUOTE_DELIMITER).append(escapeJsonValue(value)).append(SINGLE_QUOTE_DELIMITER);
	}

	// Escapes backslashes and quotes so a value cannot break out of its JSON string
	private static String escapeJsonValue(String value) {
		String text = String.valueOf(value);
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a"b\c becomes a\"b\\c.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}

package com.pelvaro.work.util.httputilities;

import android.os.Build;

import com.pelvaro.work.VERSION;

/**
 * Class which contains methods to construct http user-agent string
 * 
 */

public class UserAgentHelper {
	

	//Expected Format - User-Agent: CitrixReceiver/"bundleName" build/"version string" "Android/release version" "display" ["VpnCapable"]

	/*
	 * Following are the constants used for user-agent string.
	 */
	private static final String CITRIX_RECEIVER_STRING = "CitrixReceiver/";
	private static final String TELLELIN_PACKAGE_STRING = "com.tellelin.avenger";
	private static final String BUILD_STRING = "build/";
	private static final String ANDROID_STRING = "Android/";
	private static final String VPN_CAPABLE_STRING = "VpnCapable";
	
	private static String m_userAgent = null;

    //Prevent constructing objects.This class contains only static methods to help in user-agent creation
    private UserAgentHelper()
	{
	}
    
    /*
     * Returns the client string to be sent as user-agent header. The method creates the string if called the first time, otherwise, returns the previously created value.
     */
    public static String getUserAgentString(){
    	if(m_userAgent == null){
    		m_userAgent = buildUserAgentString();
    	}
    	return m_userAgent;
    }
    
	/*
	 * Constructs the client string to be sent as user-agent header
	 */
    private static String buildUserAgentString(){
        StringBuilder userAgentBuilder = new StringBuilder();
        userAgentBuilder.append(CITRIX_RECEIVER_STRING).append(TELLELIN_PACKAGE_STRING).append(" ").append(BUILD_STRING).append(VERSION.getVersionString())
        .append(" ").append(ANDROID_STRING).append(Build.VERSION.RELEASE).append(" ").append(Build.DISPLAY);
                     
        //If API level is 14 or higher, then append VpnCapable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	userAgentBuilder.append(" ").append(VPN_CAPABLE_STRING);
        }
           
        return userAgentBuilder.toString();
    }
}

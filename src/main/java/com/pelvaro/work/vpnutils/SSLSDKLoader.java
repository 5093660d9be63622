package com.pelvaro.work.vpnutils;

import com.pelvaro.client.module.CPUFeatureHelper;

/**
 * This static module ensures that one time we load the SSL SDK while loading VPN classes
 */
public class SSLSDKLoader {
	
	static {
		// Default library, replaced on ARMv7 devices.
		String libtoLoad = "fullsslsdk";

		//If it is a ARM v7a device then load fullsslsdkv7a 
		if(CPUFeatureHelper.isARMv7()){
			libtoLoad = "fullsslsdkv7a";
		}
		// Runs once, when the class is first loaded; only one of the two native libraries is ever
		// loaded.
		System.loadLibrary(libtoLoad);
	}
}

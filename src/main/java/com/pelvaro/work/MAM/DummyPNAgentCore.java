/*
 * Provides static stubs: the two package hooks do nothing, and the access-gateway auth data lookup
 * always returns null.
 */
package com.pelvaro.work.MAM;

import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.work.profile.ProfileData;

public class DummyPNAgentCore {

	public static void PackageAddedBroadcast()
	{
	}
	
	public static void PackageInstallFailure()
	{
	}


	public static AgAuthnData getAccessGatewayAuthData(ProfileData profileData){
		return null;
	}
}

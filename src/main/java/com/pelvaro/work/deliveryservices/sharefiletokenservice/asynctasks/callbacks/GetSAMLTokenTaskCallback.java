/*
 * Callback contract for a SAML token fetch: success gets the device ID, result and profile,
 * failure gets the result and profile, and cancellation gets only the profile.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.sharefiletokenservice.results.SAMLTokenResult;
import com.pelvaro.work.profile.ProfileData;

public interface GetSAMLTokenTaskCallback
{
	void onDataSAMLtokenGetTaskSucceeded(String shareFileDeviceId,SAMLTokenResult result,ProfileData profileData);
	void onDataSAMLtokenGetTaskFailed(SAMLTokenResult result,ProfileData profileData);
	void onDataSAMLtokenGetTaskCancelled( ProfileData profileData);
}

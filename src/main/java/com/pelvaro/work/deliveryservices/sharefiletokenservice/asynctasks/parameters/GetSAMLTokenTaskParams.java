/*
 * Plain holder pairing a profile with a device ID; the constructor takes the profile first, then
 * the ID.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.parameters;

import com.pelvaro.work.profile.ProfileData;

public class GetSAMLTokenTaskParams
{
	public String m_ShareFileDeviceId;
	public ProfileData m_profileData;

	public GetSAMLTokenTaskParams(ProfileData profileData, String shareDeviceId)
	{
		m_profileData = profileData;
		m_ShareFileDeviceId = shareDeviceId;
	}
}

/*
 * Groups the profile, application record and Android context that a MAM file download needs; the
 * constructor sets all three public fields.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import android.content.Context;

import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.profile.ProfileData;

public class DSDownloadMAMFileParams {

	public DSDownloadMAMFileParams(ProfileData profileData, Application app,
			Context context) {

		this.context = context;
		this.app = app;
		this.profileData = profileData;

	}

	public ProfileData profileData;
	public Application app;
	public Context context;
}

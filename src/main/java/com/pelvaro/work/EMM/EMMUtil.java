package com.pelvaro.work.EMM;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pelvaro.work.common.WorkUtils;

/**
 *
 * This is EMM Utility Class
 *
 */
public class EMMUtil {

	/**
	 * Util method for getting the Android for Work status
	 * @return AW status
	 */
	public static boolean isAWEnabled(Context ctx) {
		if(isManagedProfileSupported(ctx)) {
			return WorkUtils.isAWEnabled(ctx);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Method for checking if device supports managed profiles
	 * @param ctx
	 * @return true for supported, false for not supported
	 */
	static public boolean isManagedProfileSupported(Context ctx)
	{
		PackageManager pm = ctx.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
	}


}

/*
 * Keeps allowed package names and the Linux uids the package manager reports for them, and answers
 * whether a uid belongs to an allowed app. A list containing "*" switches to allow-all and skips
 * uid lookup. Otherwise names are resolved at construction, addApps resolves only new names, and
 * removeApps rebuilds all uids from the names that remain.
 */
package com.pelvaro.MAM.Android.AuthSSO.appdetector;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

class AllowedApp {
	static private final Logger Log = Logger.getLogger(AllowedApp.class.getName());
	private ArrayList<String> mAllowedApp = new ArrayList<String>();
	private ArrayList<Integer> mAllowedUid = new ArrayList<Integer>();
	private PackageManager mPackageManager;
	private boolean mAllowAll;

	public AllowedApp(ArrayList<String> allowedApp, Context context){
		mPackageManager = context.getPackageManager();
		if (allowedApp != null) {
			// The caller's list object itself is kept, so names dropped during resolution also
			// disappear from that list.
			mAllowedApp = allowedApp;
			if(mAllowedApp.contains("*")){
				mAllowAll = true;
				return;
			}
		}
		initAppDetector();
	}

	public synchronized void addApps(ArrayList<String> packages){
		for (String packageName: packages){
			if (!mAllowedApp.contains(packageName)){
				try {
					int uid = mPackageManager.getApplicationInfo(packageName, 0).uid;
					mAllowedUid.add(uid);
					mAllowedApp.add(packageName);
				} catch (PackageManager.NameNotFoundException e) {
					Log.info("App not found - 2 " + packageName);
				}
			}
		}
	}

	/**
	 * Returns 1 for an allowed uid and 0 otherwise; in allow-all mode the uid list stays empty, so
	 * the flag alone decides.
	 */
	public synchronized int checkUid(int uid){
		for (Integer number : mAllowedUid) {
			if (uid == number) {
				return 1;
			}
		}
		if (mAllowAll) return 1;
		Log.info("not allowed " + uid);
		return 0;
	}

	synchronized protected void initAppDetector(){
		for (Iterator<String> iterator = mAllowedApp.iterator(); iterator.hasNext();) {
			String app = iterator.next();
			try {
				int uid = mPackageManager.getApplicationInfo(app, 0).uid;
				mAllowedUid.add(uid);
			} catch (PackageManager.NameNotFoundException e) {
				Log.info("App not found - 1" + app);
				iterator.remove();
			}
		}
	}

	public synchronized void removeApps(ArrayList<String> packages){
		mAllowedApp.removeAll(packages);
		mAllowedUid.clear();
		initAppDetector();
	}
}

package com.tellelin.avenger.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Groups typed accessors, each working over its own private preferences file.
 */
public class SharedPreferencesUtils {

	/**
	 * This class handles {@link SharedPreferences} for policy file
	 */
	public static class PolicyFile {

		private static final String FILE = "Policy_File";
		private static final String KEY = "policy";

		/**
		 * @return string value containing the stored policy.
		 * 
		 */
		public static String getSharedPreferencePolicyJSON(Context context) {
			SharedPreferences pref = context.getSharedPreferences(FILE,
					Context.MODE_PRIVATE);
			// Returns null when no policy has been stored.
			return pref.getString(KEY, null);
		}

		/**
		 * This Method inserts policy file and saves it in shared preference for
		 * the app.
		 * 
		 * @param context
		 * @param data
		 *            policy data
		 */
		public static void setSharedPreferencePolicyJSON(Context context,
				String data) {
			SharedPreferences pref = context.getSharedPreferences(FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY, data);
			// commit writes synchronously, and its result is ignored here.
			editor.commit();
		}

		/**
		 * This method delete existing shared preference value.
		 * 
		 * @param context
		 * @return true of false for success or failure.
		 */
		public static boolean clearSyncStatus(Context context) {
			SharedPreferences policyFile = context.getSharedPreferences(FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = policyFile.edit();
			// Clears every key in the policy file, not just the policy entry. Returns false if the
			// write fails.
			editor.clear();
			return editor.commit();
		}
	}

	/*
	 * where the database is to be saved
	 */
	public static class SdCard {

		private static final String SDCARD_FILE = "SdCard";
		/**
		 * The key string must stay exactly as it is, because renaming it would lose locations
		 * saved earlier.
		 */
		private static final String SHARED_PREF_DB_LOCATION = "databse_location";

		/**
		 * Return an integer for wheather database is in sdcard or not.
		 * 
		 * @param context
		 *            Application Context
		 * @return Integer showing database location.
		 */
		public static int isDBInSDCard(Context context) {
			SharedPreferences pref = context.getSharedPreferences(SDCARD_FILE,
					Context.MODE_PRIVATE);
			// Returns DB_DEFAULT when nothing is stored. The expected values are DB_DEFAULT,
			// DB_PHONE or DB_SDCARD, but any int is accepted.
			return pref.getInt(SHARED_PREF_DB_LOCATION, Constants.DB_DEFAULT);
		}

		/**
		 * This Method inserts in Shared Preference for database location.
		 * 
		 * @param context
		 *            Application Context
		 * @param status
		 *            Integer for value of database location.
		 */
		public static void setDBInSDCard(Context context, int status) {
			SharedPreferences pref = context.getSharedPreferences(SDCARD_FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(SHARED_PREF_DB_LOCATION, status);
			// commit blocks until the value is written, and its result is ignored.
			editor.commit();
		}

		/**
		 * This method delete existing shared preference value for location of
		 * database. .
		 * 
		 * @param context
		 *            Application Context
		 */
		public static void clearSDCardSettings(Context context) {
			SharedPreferences SDCardFile = context.getSharedPreferences(
					SDCARD_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = SDCardFile.edit();
			// Clears the whole file, so the next read returns DB_DEFAULT.
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * This class handles {@link SharedPreferences} to find out if the launch of
	 * application is first time or not.
	 *
	 */
	public static class AppLaunch {

		private static final String APP_LAUNCH_FILE = "AppLaunch";

		private static final String SHARED_PREF_APP_LAUNCH = "is_first_time";

		/**
		 * @return true if the app is launched for the first time.
		 * 
		 */
		public static boolean isFirstTime(Context context) {
			SharedPreferences pref = context.getSharedPreferences(APP_LAUNCH_FILE,
					Context.MODE_PRIVATE);
			// A missing key reads as true, so a fresh install or cleared data counts as a first
			// launch until setFirstTime(context, false) is stored.
			return pref.getBoolean(SHARED_PREF_APP_LAUNCH, true);
		}

		/**
		 * This Method inserts app launch status and saves it in shared preference for
		 * the app.
		 * 
		 * @param context
		 * @param status
		 *            first launch status
		 */
		public static void setFirstTime(Context context,
				boolean status) {
			SharedPreferences pref = context.getSharedPreferences(APP_LAUNCH_FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(SHARED_PREF_APP_LAUNCH, status);
			editor.commit();
		}
	}
}

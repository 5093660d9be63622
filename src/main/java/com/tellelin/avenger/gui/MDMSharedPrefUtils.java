package com.tellelin.avenger.gui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over three preference files: PREFS_LAUNCHICON, PREFS_LOCAL_LAUNCHICON and
 * PREFS_SHARED_WORK. They are all opened with MODE_PRIVATE.
 */
public class MDMSharedPrefUtils {

	public static final String KEY_NEWPOLICY = "spConfString";
	public static final String KEY_NEWPOLICY_LOCAL = "appConfString";
	public static final String KEY_WORK_DATA = "workData";
	public static final String KEY_SECURE_BROWSER_POLICY = "secureBrowserPolicyXML";
	 
	/**
	 * These file and key names are public and not final. Reassigning one changes which file or key
	 * every helper uses.
	 */
	public static String PREFS_LAUNCHICON = "LaunchIconFile";
	public static String LAUNCH_ICON_VALUE = "launchiconvalue";
	/**
	 * SP_ values are stored under LAUNCH_ICON_VALUE and L_ values under LAUNCH_LOCAL_ICON_VALUE.
	 */
	public static final int SP_NOBUTTON = 0;
	public static final int SP_NEWPOLICY = 1;
	public static final int SP_LOADSHAREPOINT = 2;
	public static String PREFS_LOCAL_LAUNCHICON = "LocalLaunchIconFile";
	public static String LAUNCH_LOCAL_ICON_VALUE = "applaunchiconvalue";
	public static final int L_NOBUTTON = 0;
	public static final int L_NEWPOLICY = 1;	
	
	/** sharedPref work Work Mode Setting Key  */
	public static final String KEY_WORK_ENROLL_MODE_PASSWORD = "workEnrollModePassword";
	public static final String KEY_WORK_ENROLL_MODE_USERNAME = "workEnrollModeUsername";
	public static final String KEY_WORK_ENROLL_MODE_PIN = "workEnrollModePin";
	
	public static String PREFS_SHARED_WORK = "sharedPrefWorkFile";
	
	/**
	 * Set the initial values into shared preferance
     * @param context
	 */
	public static void setInitialValues(Context context){
		// Both clears commit synchronously before the apply() writes below, so the stored policy
		// strings are removed as well.
		clearSharedPrefLocalValue(context);
		clearSharedPrefSPValue(context);
		
		// Both calls write to PREFS_LOCAL_LAUNCHICON. The PREFS_LAUNCHICON file stays empty, and
		// its getter then reads the default 0.
		setSharedPrefLocalValue(context, L_NOBUTTON);
		setSharedPrefLocalValue(context, SP_NOBUTTON);
		
	}
	
	/**
	 * Set Policy Button Shared pref values
     * @param context
	 * @param SPvalue Policy Button value as integer
	 */
	public static void setSharedPrefSPValue(Context context, int SPvalue){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LAUNCHICON, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putInt(LAUNCH_ICON_VALUE, SPvalue);
		// apply() updates memory at once and writes to disk asynchronously. Getters in this
		// process see the new value immediately.
		editor.apply();
	}
	
	public static void clearSharedPrefSPValue(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LAUNCHICON, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		// clear() wipes the whole file, including the KEY_NEWPOLICY string.
		editor.clear();
		editor.commit();
	}	
	
	public static void setSharedPrefNewPolicy(Context context, String newPolicySPValue){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LAUNCHICON, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putString(KEY_NEWPOLICY, newPolicySPValue);
		editor.apply();
	}
	
	/**
	 * Get Policy Button Shared pref values
     * @param context
	 * @return Policy Button value as integer
	 */
	public static int getSharedPrefSPValue(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LAUNCHICON, Context.MODE_PRIVATE);
		// Returns 0, the same as SP_NOBUTTON, when the value was never set or the file was
		// cleared.
		return launchsettings.getInt(LAUNCH_ICON_VALUE, 0);
	}
	
	/**
	 * get shared preferance string value of new SharePoint Policy
     * @param context
	 * @return sharePoint policy string in xml format  
	 */
	public static String getSharedPrefNewPolicy(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LAUNCHICON, Context.MODE_PRIVATE);
		// Returns null when the value was never set or the file was cleared.
		return launchsettings.getString(KEY_NEWPOLICY,null);
	}
	
	/**Set workspace Secure Browser XML policy in shared Pref
	 * @param context
	 * @param secureBrowserPolicyXMLSPValue
	 */
	public static void setSharedPrefSecureBrowserPolicy(Context context, String secureBrowserPolicyXMLSPValue){
		// Stored in the work file, so clearSharedPrefWork removes it as well.
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putString(KEY_SECURE_BROWSER_POLICY, secureBrowserPolicyXMLSPValue);
		// commit() blocks until the write is done.
		editor.commit();
	}
	
	/**
	 * @param context
	 * @return workspace Secure Browser XML policy from  share preferances 
	 */
	public static String getSharedPrefSecureBrowserPolicy(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		return launchsettings.getString(KEY_SECURE_BROWSER_POLICY,null);
	}
	
	/**
	 * Remove the workspace Secure Browser XML policy from share preferances
	 * @param context
	 */
	public static void clearSharedPrefSecureBrowserPolicy(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		
		// Removes only this key. Work data and the enroll-mode flags are kept.
		editor.remove(KEY_SECURE_BROWSER_POLICY);
		editor.commit();
		
	}
	

	
	/**
	 * set the Local Policy button value into shared preferance
     * @param context
	 * @param localBtnValue
	 */
	public static void setSharedPrefLocalValue(Context context, int localBtnValue){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putInt(LAUNCH_LOCAL_ICON_VALUE, localBtnValue);
		editor.apply();
	}
	
	public static void clearSharedPrefLocalValue(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		// clear() also removes the KEY_NEWPOLICY_LOCAL string.
		editor.clear();
		editor.commit();
	}	
	
	public static void setSharedPrefLocalNewPolicy(Context context, String sLocalSPValue){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putString(KEY_NEWPOLICY_LOCAL, sLocalSPValue);
		editor.apply();
	}

	/**
	 * get shared preferance integer value of Local Policy button value
     * @param context 
	 * @return Local Policy button value as integer
	 */
	public static int getSharedPrefLocalValue(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
		// Returns 0, the same as L_NOBUTTON, when the value is unset or the file was cleared.
		return launchsettings.getInt(LAUNCH_LOCAL_ICON_VALUE, 0);
	}
	
	/**
	 * get shared preferance string value of new App Policy
     * @param context
	 * @return App policy string in xml format  
	 */
	
	public static String getSharedPrefLocalNewPolicy(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
		// Returns null when the value is unset or the file was cleared.
		return launchsettings.getString(KEY_NEWPOLICY_LOCAL,null);
	}
	/**Set the workspace data in shared Pref
	 * @param context
	 * @param workDataSPValue
	 */
	public static void setSharedPrefWorkData(Context context, String workDataSPValue){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putString(KEY_WORK_DATA, workDataSPValue);
		// commit() writes synchronously, like the other work-file setters.
		editor.commit();
	}
	
	/**
	 * @param context
	 * @return workspace data from share preferances 
	 */
	public static String getSharedPrefWorkData(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		return launchsettings.getString(KEY_WORK_DATA,null);
	}
	
	/**
	 * Set the workspace login/Enroll mode Password management mode 
	 * @param context
	 * @param enableWorkModePassword
	 */
	public static void setSharedPrefWorkEnrollModePassword(Context context, boolean enableWorkModePassword){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putBoolean(KEY_WORK_ENROLL_MODE_PASSWORD, enableWorkModePassword);
		editor.commit();
	}
	
	/**
	 * Retrieve the workspace login/Enroll mode Password management mode
	 * @param context
	 * @return
	 */
	public static boolean getSharedPrefWorkEnrollModePassword(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		
		// Returns false when the value was never set or the work file was cleared.
		return launchsettings.getBoolean(KEY_WORK_ENROLL_MODE_PASSWORD, false);
	}
	
	/**
	 * Set the workspace login/Enroll mode username mode 
	 * @param context
	 * @param enableWorkModeUsername
	 */
	public static void setSharedPrefWorkEnrollModeUsername(Context context, boolean enableWorkModeUsername){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putBoolean(KEY_WORK_ENROLL_MODE_USERNAME, enableWorkModeUsername);
		editor.commit();
	}
	
	/**
	 * Retrieve the workspace login/Enroll mode username management mode 
	 * @param context
	 * @return
	 */
	public static boolean getSharedPrefWorkEnrollModeUsername(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		
		// Returns false when the value was never set or the work file was cleared.
		return launchsettings.getBoolean(KEY_WORK_ENROLL_MODE_USERNAME, false);
	}
	
	/**
	 * Set the workspace login/Enroll mode pin mode 
	 * @param context
	 * @param enableWorkModePin
	 */
	public static void setSharedPrefWorkEnrollModePin(Context context, boolean enableWorkModePin){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.putBoolean(KEY_WORK_ENROLL_MODE_PIN, enableWorkModePin);
		editor.commit();
	}
	
	/**
	 * Retrieve the workspace login/Enroll mode pin mode 
	 * @param context
	 * @return
	 */
	public static boolean getSharedPrefWorkEnrollModePin(Context context){
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		
		// Returns false when the value was never set or the work file was cleared.
		return launchsettings.getBoolean(KEY_WORK_ENROLL_MODE_PIN, false);
	}
	
	
	/**
	 * Clear the workspace sharedPref
	 * @param context
	 */
	public static void clearSharedPrefWork(Context context){
		// Removes every key in the work file: work data, the secure browser policy and all three
		// enroll-mode flags.
		SharedPreferences launchsettings = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = launchsettings.edit();
		editor.clear();
		editor.commit();
	}
}

/*
 * Routes the app's log calls to the CtxLog library under the single tag WorxHome, keeps log
 * settings in a private preferences file, and builds extra files for CtxLog's support bundle.
 * Static methods take a caller tag, while instance methods put the per-class prefix in front of
 * the message. initialize must run before the stored settings mean anything: it may start
 * Crashlytics, moves older stored settings into CtxLog or sets the first-run defaults, then
 * enables or disables CtxLog from the stored flag. The isDebug and isVerbose checks can raise
 * CtxLog's level and targets themselves when Android reports the tag loggable, so a single log
 * call can change global logging state. addSupportBundleFiles gathers system properties,
 * preferences, a database dump and other files, and clearLogs removes them along with the log
 * output.
 */
package com.pelvaro.work.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.vpnutils.VpnDiagnosticHelper;
import com.pelvaro.worx.sdk.CtxLog;
import com.crashlytics.android.Crashlytics;
import com.tellelin.avenger.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

public class Logger {
	/**
	 * Set only at the end of the first initialize call, so the preference migration and the
	 * Crashlytics start happen at most once per process.
	 */
	private static boolean m_isInitialized = false;

	public static final int INVALID_LOG_LEVEL = -1;

	/**
	 * Shared instance that the static methods use for their own messages; its prefix is this
	 * class's full name followed by a colon.
	 */
	private static Logger m_logger = getLogger(Logger.class);
	
	/**
	 * Sixteen-entry table that dumpBytes indexes with a nibble value from 0 to 15, turning each
	 * half of a byte into one character.
	 */
	private final byte[] HEX_CHAR = new byte[]
	  { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };

	public static final String TAG = "WorxHome";
	
	/**
	 * One private file holds both older CtxLog settings waiting to be moved and the boolean flags
	 * this class stores: clear, reset-after-mail, use-worxmail, enable-logging and
	 * crash-reporting.
	 */
	private static final String LOG_PREFS = "LogSettings";
		
	public static final String KEY_LOG_TARGET = "LogTarget";
	public static final String KEY_LOG_LEVEL = "LogLevel";
	public static final String KEY_LOG_FILE_SIZE = "LogFileSize";
	public static final String KEY_LOG_FILE_COUNT = "LogFileCount";
	private static final String KEY_LOG_RESET_AFTER_MAIL = "ResetAfterMail";
    private static final String KEY_LOG_USE_WORXMAIL = "UseWorxMail";
	private static final String KEY_LOG_CLEAR = "LogClear";
	
	public static final String KEY_ENABLE_LOGGING = "ENABLE_LOGGING";
	public static final String KEY_ENABLE_CRASH_REPORTING = "ENABLE_CRASH_REPORTING";

	private static final int LOG_PREFS_MODE = Context.MODE_PRIVATE;
	private final String m_prefix;
	
	/**
	 * Targets value given to CtxLog on first run; the debug checks also set 3, while
	 * resetLoggingAfterAccountCreation sets 1.
	 */
	public static final int DEFAULT_LOG_TARGET = 3;
	/**
	 * Level 4 is the threshold that isInfoEnabled tests; isDebugEnabled needs at least 5.
	 */
	public static final int DEFAULT_LOG_LEVEL = 4;
	/**
	 * Level set on first run by setLoggingForFTU; it equals the threshold that isDebug5Enabled
	 * raises to.
	 */
	public static final int ADVANCED_LOG_LEVEL = 10;
	public static final int DEFAULT_LOG_FILE_COUNT = 4;
	public static final int DEFAULT_LOG_FILE_SIZE = 2;
	public static final boolean DEFAULT_LOG_RESET_AFTER_MAIL = false;
	public static final boolean DEFAULT_USE_WORXMAIL = true;
	public static final boolean DEFAULT_ENABLE_LOGGING = true;
	public static final boolean DEFAULT_CRASH_REPORTING = false;
	
	 private static final String SUPPORT_BUNDLE_ANR_FILE_NAME = "traces.txt";
	 private static final String SUPPORT_BUNDLE_CONFIG_FILE_NAME = "Configuration.txt";
	 private static final String SUPPORT_BUNDLE_PROPERTIES_FILE_NAME = "Properties.txt";
	
	public static synchronized void initialize(Context context) {
		
		if (!m_isInitialized) {
			// The crash flag is read from this same file with default false, so a fresh install
			// starts without Crashlytics.
			SharedPreferences logSettings = context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE); 
			
			boolean crashReportingEnabled = isCrashReportingEnabled(context, DEFAULT_CRASH_REPORTING);
    		if (crashReportingEnabled) {
	    		Crashlytics.start(context);
	    		Log.i(TAG, "Crash reporting is enabled");
    		} else {
    			Log.i(TAG, "Crash reporting is not enabled");
    		}
			
			CtxLog.initialize(context, false);
	        
	        try {
		        // check if this is the first time the app is being run
		        // Code to upgrade debug only shared preferences to non debug shared preference
			    if (logSettings.getAll().isEmpty())
			    {
		    	    
		    	    // An empty file means nothing was ever stored. This seeds level 10 and targets
		    	    // 3, which also clears the file again, then sets the default file size and
		    	    // count.
		    	    setLoggingForFTU(context);
		    	    
			    	CtxLog.setMaxFileSize(DEFAULT_LOG_FILE_SIZE);
			        CtxLog.setMaxFileCount(DEFAULT_LOG_FILE_COUNT);
			    }
		    	else if (logSettings.contains(KEY_LOG_LEVEL))
		    	{
		    		// Settings from the older layout are handed to CtxLog, then the whole file is
		    		// wiped, so this branch runs once. The fallback for targets here is 1, not
		    		// DEFAULT_LOG_TARGET, and the wipe also drops any stored enable-logging and
		    		// crash flags.
		    		CtxLog.setLevel(logSettings.getInt(KEY_LOG_LEVEL, DEFAULT_LOG_LEVEL));
		    		CtxLog.setTargets(logSettings.getInt(KEY_LOG_TARGET, 1));
		    		CtxLog.setMaxFileSize(logSettings.getInt(KEY_LOG_FILE_SIZE, DEFAULT_LOG_FILE_SIZE));
		    		CtxLog.setMaxFileCount(logSettings.getInt(KEY_LOG_FILE_COUNT, DEFAULT_LOG_FILE_COUNT));
		    		
		    		logSettings.edit().clear().commit();
		    	}
		    	
		    	// Writes the clear flag back with its current value, or false if it is absent.
		    	// After either branch has wiped the file, the file then holds this key, so the
		    	// next start takes neither branch.
		    	boolean clearLogs = logSettings.getBoolean(KEY_LOG_CLEAR, false);
	        
		    	logSettings.edit().putBoolean(KEY_LOG_CLEAR, clearLogs).commit();
	        } catch (NullPointerException ex) {  }
	        
	        // Marked done before enabling, so later calls return at once. The enable flag defaults
	        // to true when it was never stored.
	        m_isInitialized = true;
	        CtxLog.enable(isLoggingEnabled(context, DEFAULT_ENABLE_LOGGING));
	       
		}
    }
	
	/**
	 * Level and targets go only to CtxLog and are never written to this file, which is why
	 * getLogSettings reads them back from CtxLog. Only the three boolean flags are stored, in one
	 * commit.
	 */
	public static void updateLogSettings(Context context, LogSettings settings) {
		
		SharedPreferences logSettings = context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE);
		SharedPreferences.Editor editor = logSettings.edit();
		
		CtxLog.setLevel(settings.m_logLevel);
		CtxLog.setTargets(settings.m_logTargets);
		
		editor.putBoolean(KEY_LOG_CLEAR, settings.m_logClear);
		editor.putBoolean(KEY_LOG_RESET_AFTER_MAIL, settings.m_logReset);
		editor.putBoolean(KEY_LOG_USE_WORXMAIL, settings.m_logUseWorxMail);
	    editor.commit();
	}
	
	/**
	 * Combines two sources: the live level and targets from CtxLog, and the stored flags. An
	 * absent reset key reads as true here, even though DEFAULT_LOG_RESET_AFTER_MAIL is false.
	 */
	public static LogSettings getLogSettings(Context context) {
		
		LogSettings settings = new LogSettings();
		
		SharedPreferences logSettings = context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE);
		
		settings.m_logLevel = CtxLog.getLevel();
		settings.m_logTargets = CtxLog.getTargets();
		
		settings.m_logClear = logSettings.getBoolean(KEY_LOG_CLEAR, false);
		settings.m_logReset = logSettings.getBoolean(KEY_LOG_RESET_AFTER_MAIL, true);
		settings.m_logUseWorxMail = logSettings.getBoolean(KEY_LOG_USE_WORXMAIL, true);
		return settings;
	}
	
	// To get an instance of the logger corresponding to a particular class use the static getLogger() methods.
	public Logger(String newPrefix) {
		
		// The colon separates the prefix from the message. For example, getLogger(Logger.class)
		// logs "com.pelvaro.work.log.Logger:" followed directly by the message text.
		m_prefix = newPrefix + ":";
	}
	
	/**
	 * Returns a new instance on each call; nothing is cached.
	 */
	public static Logger getLogger(Class objectClass) {
		return new Logger(objectClass.getName());
	}
	
	public static Logger getLogger(String name) {
		return new Logger(name);
	}
	
	/**
	 * Only reads the level; unlike the debug checks, it never changes CtxLog's level.
	 */
	public static boolean isInfoEnabled() {
		return CtxLog.getLevel() >= 4;
	}
	
    /**
     * Below level 5, asks Android whether DEBUG is loggable for WorxHome. If so, it raises CtxLog
     * to level 5 and targets to 3 and returns true; if not, it returns false. A level already at 5
     * or above returns true without asking Android.
     */
    public static boolean isDebugEnabled() {
    	
        if (CtxLog.getLevel() < 5) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(5);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    /**
     * Same pattern with threshold 6. Each isDebugNEnabled uses threshold N+5, so isDebug10Enabled
     * needs 15. The raised level stays until something sets it again, so one passing
     * isDebug10Enabled call with Android debug on also makes every lower check pass.
     */
    public static boolean isDebug1Enabled() {
    	
        if (CtxLog.getLevel() < 6) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(6);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug2Enabled() {
    	
        if (CtxLog.getLevel() < 7) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(7);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug3Enabled() {
    	
        if (CtxLog.getLevel() < 8) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(8);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug4Enabled() {
    	
        if (CtxLog.getLevel() < 9) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(9);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug5Enabled() {
    	
        if (CtxLog.getLevel() < 10) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(10);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug6Enabled() {
    	
        if (CtxLog.getLevel() < 11) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(11);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug7Enabled() {
    	
        if (CtxLog.getLevel() < 12) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(12);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug8Enabled() {
    	
        if (CtxLog.getLevel() < 13) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(13);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug9Enabled() {
    	
        if (CtxLog.getLevel() < 14) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(14);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    public static boolean isDebug10Enabled() {
    	
        if (CtxLog.getLevel() < 15) {
        	
        	if (Log.isLoggable(TAG, Log.DEBUG)) {
        		
        		CtxLog.setLevel(15);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }

    /**
     * Uses the same threshold 6 as isDebug1Enabled but asks Android about VERBOSE rather than
     * DEBUG, and the v methods write through CtxLog.Debug1.
     */
    public static boolean isVerboseEnabled() {
    	
        if (CtxLog.getLevel() < 6) {
        	
        	if (Log.isLoggable(TAG, Log.VERBOSE)) {
        		
        		CtxLog.setLevel(6);
        		CtxLog.setTargets(3);
        	} else {
        		
        		return false;
        	}
        }
        
        return true;
    }
    
    /**
     * An instance method, unlike the other level checks; level 3 or higher passes, and nothing is
     * changed.
     */
    public boolean isWarnEnabled() {
    	return CtxLog.getLevel() >= 3;
    }
    
    /**
     * Static variants log under WorxHome with the caller's tag and a colon before the message, so
     * e("Net", "down") logs "Net:down". Error, info and warning calls are not gated here.
     */
    public static void e(String tag, String msg) {
    	CtxLog.Error(TAG, tag + ":" + msg);
    }
    
    public static void e(String tag, String msg, Throwable ex) {
    	CtxLog.Error(TAG, tag + ":" + msg, ex);
    }
    
    /**
     * Gated on isDebugEnabled, which may raise the global level as a side effect of this call.
     */
    public static void d(String tag, String msg) {
    	
    	if (isDebugEnabled()) {
    		
    		CtxLog.Detail(TAG, tag + ":" + msg);
    	}
    }
    
    public static void v(String tag, String msg) {
    	
    	if (isVerboseEnabled()) {
    		
    		CtxLog.Debug1(TAG, tag + ":" + msg);
    	}
    }
    
    public static void i(String tag, String msg) {
    	CtxLog.Info(TAG, tag + ":" + msg);
    }
    
    public static void w(String tag, String msg) {
    	CtxLog.Warning(TAG, tag + ":" + msg);
    }
    
    /**
     * Instance variants put m_prefix in front of the message instead of a caller tag.
     */
    public void e(String msg) {
    	CtxLog.Error(TAG, m_prefix + msg);
    }
    
    public void e(String msg, Throwable ex) {
    	CtxLog.Error(TAG, m_prefix + msg, ex);
    }
    
    public void w(String msg) {
    	CtxLog.Warning(TAG, m_prefix + msg);
    }
    
    public void w(String msg, Throwable ex) {
    	CtxLog.Warning(TAG, m_prefix + msg, ex);
    }
    
    public void i(String msg) {
    	CtxLog.Info(TAG, m_prefix + msg);
    }
    
    public void i(String msg, Throwable ex) {
    	CtxLog.Info(TAG, m_prefix + msg, ex);
    }
    
    /**
     * The d methods write through CtxLog.Detail once the level reaches 5 or can be raised to it.
     */
    public void d(String msg) {
    	
    	if (isDebugEnabled()) {
    		
    		CtxLog.Detail(TAG, m_prefix + msg);
    	}
    }
    
    /**
     * d1 through d10 each pair a check with threshold N+5 with the matching CtxLog.DebugN writer,
     * so d3 logs only when the level reaches 8 or can be raised to it.
     */
    public void d1(String msg) {
    	
    	if (isDebug1Enabled()) {
    		
    		CtxLog.Debug1(TAG, m_prefix + msg);
    	}
    }
    
    public void d2(String msg) {
    	
    	if (isDebug2Enabled()) {
    		
    		CtxLog.Debug2(TAG, m_prefix + msg);
    	}
    }
    
    public void d3(String msg) {
    	
    	if (isDebug3Enabled()) {
    		
    		CtxLog.Debug3(TAG, m_prefix + msg);
    	}
    }
    
    public void d4(String msg) {
    	
    	if (isDebug4Enabled()) {
    		
    		CtxLog.Debug4(TAG, m_prefix + msg);
    	}
    }
    
    public void d5(String msg) {
    	
    	if (isDebug5Enabled()) {
    		
    		CtxLog.Debug5(TAG, m_prefix + msg);
    	}
    }
    
    public void d6(String msg) {
    	
    	if (isDebug6Enabled()) {
    		
    		CtxLog.Debug6(TAG, m_prefix + msg);
    	}
    }
    
    public void d7(String msg) {
    	
    	if (isDebug7Enabled()) {
    		
    		CtxLog.Debug7(TAG, m_prefix + msg);
    	}
    }
    
    public void d8(String msg) {
    	
    	if (isDebug8Enabled()) {
    		
    		CtxLog.Debug8(TAG, m_prefix + msg);
    	}
    }
    
    public void d9(String msg) {
    	
    	if (isDebug9Enabled()) {
    		
    		CtxLog.Debug9(TAG, m_prefix + msg);
    	}
    }
    
    public void d10(String msg) {
    	
    	if (isDebug10Enabled()) {
    		
    		CtxLog.Debug10(TAG, m_prefix + msg);
    	}
    }
    
    /**
     * The Throwable overloads use the same checks as the message-only forms and pass the exception
     * through to CtxLog.
     */
    public void d(String msg, Throwable ex) {
    	
    	if (isDebugEnabled()) {
    		
    		CtxLog.Detail(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d1(String msg, Throwable ex) {
    	
    	if (isDebug1Enabled()) {
    		
    		CtxLog.Debug1(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d2(String msg, Throwable ex) {
    	
    	if (isDebug2Enabled()) {
    		
    		CtxLog.Debug2(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d3(String msg, Throwable ex) {
    	
    	if (isDebug3Enabled()) {
    		
    		CtxLog.Debug3(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d4(String msg, Throwable ex) {
    	
    	if (isDebug4Enabled()) {
    		
    		CtxLog.Debug4(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d5(String msg, Throwable ex) {
    	
    	if (isDebug5Enabled()) {
    		
    		CtxLog.Debug5(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d6(String msg, Throwable ex) {
    	
    	if (isDebug6Enabled()) {
    		
    		CtxLog.Debug6(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d7(String msg, Throwable ex) {
    	
    	if (isDebug7Enabled()) {
    		
    		CtxLog.Debug7(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d8(String msg, Throwable ex) {
    	
    	if (isDebug8Enabled()) {
    		
    		CtxLog.Debug8(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d9(String msg, Throwable ex) {
    	
    	if (isDebug9Enabled()) {
    		
    		CtxLog.Debug9(TAG, m_prefix + msg, ex);
    	}
    }
    
    public void d10(String msg, Throwable ex) {
    	
    	if (isDebug10Enabled()) {
    		
    		CtxLog.Debug10(TAG, m_prefix + msg, ex);
    	}
    }
    
    /**
     * Verbose output goes through the Debug1 writer, gated by the VERBOSE check rather than the
     * DEBUG one.
     */
    public void v(String msg) {
    	
    	if (isVerboseEnabled()) {
    		
    		CtxLog.Debug1(TAG, m_prefix + msg);
    	}
    }
    
    public void v(String msg, Throwable ex) {
    	
    	if (isVerboseEnabled()) {
    		
    		CtxLog.Debug1(TAG, m_prefix + msg, ex);
    	}
    }
    
    /**
     * Not gated, and writes through CtxLog.Critical with the same tag:message form as the other
     * static methods.
     */
    public static void wtf(String tag, String msg) {
    	
    	CtxLog.Critical(TAG, tag + ":" + msg);
    }
    
    /**
     * Byte overloads log a hex dump of the buffer; a null buffer gives an empty dump.
     */
    public void e(byte[] buffer) {
    	e(dumpBytes(buffer));
    }
    
    public void w(byte[] buffer) {
    	w(dumpBytes(buffer));
    }
    
    public void i(byte[] buffer) {
    	i(dumpBytes(buffer));
    }
    
    /**
     * The check runs before dumpBytes, so the buffer is not formatted when the level is too low; d
     * then checks a second time.
     */
    public void d(byte[] buffer) {
    	
    	if (isDebugEnabled()) {
    		
    		d(dumpBytes(buffer));
    	}
    }
    
    public void v(byte[] buffer) {
    	
    	if (isVerboseEnabled()) {
    		
    		v(dumpBytes(buffer));
    	}
    }
    
    /**
     * Each byte becomes "0x", the high-nibble character, the low-nibble character and a space,
     * which is five characters per byte, including a trailing space after the last.
     */
    private final String dumpBytes(byte[] byBfr)
    {
    	String result;

    	if (byBfr == null)
    	{
    		result = "";
    	}
    	else
    	{
    		StringBuffer newBfr = new StringBuffer();
	  
    		for (int ptr = 0; ptr < byBfr.length; ptr++)                    // LCOV_EXCL_LINE
    		{
    			// Masking before the shift keeps both indexes within 0 to 15 for negative bytes.
    			// For example, byte -89 is 0xA7, so the high index is (0xA7 & 0xF0) >> 4 = 10 and
    			// the low index is 0xA7 & 0x0F = 7.
    			newBfr.append("0x").append((char) HEX_CHAR[(byBfr[ptr]&0xF0) >> 4])
    			.append((char) HEX_CHAR[byBfr[ptr]&0x0F]).append(" ");
    		}
    		result = newBfr.toString();
    	}

    	return result;
    }

	/**
	 * Dumps every key of the default preferences and of a fixed list of named files as text, one
	 * prefsId.key=value line each, with a blank line after each file. The TreeMap orders files by
	 * name, uppercase names before lowercase, so "AppMonPrefsFile" comes before "default".
	 */
	public static String collectSharedPrefences(Context ctx) {
		
		StringBuilder result = new StringBuilder();
		
		Map<String, SharedPreferences> shrdPrefs = new TreeMap<String, SharedPreferences>();
		
		shrdPrefs.put(
		        "default",
		        PreferenceManager.getDefaultSharedPreferences(ctx)
		    );
    	
    	String[] shrdPrefsIds = {
    		"ctxmdx_preferences",
    		"workSettings",
    		"FileConn",
    		GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
    		"PACKAGE_BROADCAST",
    		"FileConfig",
    		"FileConn",
    		"amazonNoUninstall",
    		"managedApp",
    		"cxmsi",
    		"managedSamsungEAS",
    		"AppMonPrefsFile",
    		"agCert",
    		"amazonMdmcheckPrefs",
    		"amazonVpns",
    		"PREF_AUTOD",
    		"MyPrefsFile",
    		"EnrollUtil_prefs",
    		"managedHtcEAS",
    		"KioskApps",
    		"WallpaperSettings", 
    		"klmsSettings",
    		"elmSettings"
    	};
    	
    	if(shrdPrefsIds != null) {
    		
    		for(String shrdPrefId: shrdPrefsIds) {
    			
    			// A name that appears twice in the list replaces the same map entry, so that file
    			// is dumped only once.
    			shrdPrefs.put(
    					shrdPrefId, 
						ctx.getSharedPreferences(
								shrdPrefId, 
								Context.MODE_PRIVATE
								)
							);
    		}
    	}
		
		for(String prefsId: shrdPrefs.keySet()) {
			
			SharedPreferences prefs = shrdPrefs.get(prefsId);
			if(prefs != null) {
				
				Map<String, ?> kv = prefs.getAll();
				if((kv != null) && (kv.size() > 0)) {
					
					for(String key: kv.keySet()) {
						
						// A null value prints as the text null; any other value uses its toString,
						// so a string set prints in its collection form.
						if(kv.get(key)!=null)
							result.append(prefsId).append('.').append(key).append('=').append(kv.get(key).toString()).append("\n");
						else
							result.append(prefsId).append('.').append(key).append('=').append("null\n");
					}
				} else {
					
					// A file with no keys gives one name=empty line instead of key lines.
					result.append(prefsId).append('=').append("empty\n");
				}				
			} else {
				
				result.append("null\n");
			}
			
			result.append('\n');
		}
		
		return result.toString();
	}

	/**
	 * Runs getprop, reads its output as UTF-8, and writes each line that isPrivateInfo does not
	 * match, followed by a newline, to Properties.txt in CtxLog's logging directory. Any earlier
	 * copy is replaced. I/O errors are printed and otherwise ignored.
	 */
	public static void addPropertiesToSupportBundle() {
		
		String logDir = CtxLog.getLoggingDir(); 
		File propertyFile = new File(logDir, SUPPORT_BUNDLE_PROPERTIES_FILE_NAME);
		
		try {
			
			FileOutputStream fos = new FileOutputStream(propertyFile);
			Process getprop = Runtime.getRuntime().exec("getprop");
			BufferedReader br = null;
			String line = null;
			
			br = new BufferedReader(new InputStreamReader(getprop.getInputStream(), "UTF-8"));
			
			while( (line = br.readLine()) != null ) {
			
				if(!isPrivateInfo(line))
				{	
					// getBytes without an argument encodes with the platform default charset, not
					// the UTF-8 used for reading.
					fos.write(line.getBytes());
					fos.write(0x0A);
				}
			}
	
			br.close();
			
			fos.flush();
			fos.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches substrings of the whole line after upper-casing it, property name and value alike. A
	 * line containing "machine" becomes MACHINE, matches MAC, and is dropped too.
	 */
	private static boolean isPrivateInfo(String line) {
		
		return 
			(line.toUpperCase().contains("IMEI") || 
			line.toUpperCase().contains("MAC") ||
			line.toUpperCase().contains("PLATFORM") ||
			line.toUpperCase().contains("TIMEZONE") ||
            line.toUpperCase().contains("OPERATOR") ||
            line.toUpperCase().contains("VENDORINFO") ||
            line.toUpperCase().contains("ISO-COUNTRY") ||
            line.toUpperCase().contains("SERIALNO") ||
            line.toUpperCase().contains("BOOTLOADER")
            );
	}

	/**
	 * Steps in order: add the ANR traces file by path, write Properties.txt, then combine
	 * preferences and the database dump into Configuration.txt under section headers, and finally
	 * add the routing table.
	 */
	public static void addSupportBundleFiles(Context ctx) {
		
		CtxLog.addToSupportBundle(new File("/data/anr/", Logger.SUPPORT_BUNDLE_ANR_FILE_NAME));
		
		Logger.addPropertiesToSupportBundle();
		
		String sharedPrefs = Logger.collectSharedPrefences(ctx);
		String dbDump = AndroidDatabaseHelper.getHelper(ctx).dumpDatabase();
		StringBuilder sb = new StringBuilder();
		
		if (!TextUtils.isEmpty(sharedPrefs)) {
			
			sb.append("=========" + "SharedPreferences configuration" +
					"=========\n\n");
			sb.append(sharedPrefs);
		} else {
			
			m_logger.i(
					"Could not collect " + TAG + 
					" SharedPreference configuration"
					);
		}
		
		if (!TextUtils.isEmpty(dbDump)) {
			
			sb.append("\n\n=========" + "Database configuration" +
					"=========\n\n");
			sb.append(dbDump);
		} else {
			
			m_logger.i(
					"Could not collect " + TAG + 
					" Database configuration"
					);
		}
		
		// The buffer is empty only when both sources were empty, because each non-empty branch
		// also adds a header. In that case any Configuration.txt from an earlier call is removed
		// rather than left in the bundle.
		if(sb.toString().isEmpty()) {
			
			m_logger.i("Could not collect " + TAG + " configuration so "
						+ "trying to remove old file in support bundle");
			CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_CONFIG_FILE_NAME);
		} else {
			
			CtxLog.addToSupportBundle(
					SUPPORT_BUNDLE_CONFIG_FILE_NAME,
					sb.toString().getBytes()
					);
		}
		VpnDiagnosticHelper.addRoutingTableToSupportBundle();
	}
	
	/**
	 * Removes by name the three files named by this class, plus RoutingTable.txt and
	 * VpnConfig.xml.
	 */
	private static void removeSupportBundleFiles() {
		
		CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_ANR_FILE_NAME);
		CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_CONFIG_FILE_NAME);
		CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_PROPERTIES_FILE_NAME);
		CtxLog.removeFromSupportBundle("RoutingTable.txt");
		CtxLog.removeFromSupportBundle("VpnConfig.xml");
	}
	
	/**
	 * Removes the bundle entries, then calls CtxLog.clearLogs, then empties the tmp folder under
	 * the logging directory and the app-private MDXLogs directory. getDir creates MDXLogs if it
	 * does not exist.
	 */
	public static void clearLogs(Context ctx)
	{
		removeSupportBundleFiles();
		
		CtxLog.clearLogs();
		Utils.emptyFolder(new File(CtxLog.getLoggingDir() + "/tmp/"));
		Utils.emptyFolder(ctx.getDir("MDXLogs", 0));
	}
	
	/**
	 * Sets targets to 1 and the level to 4, below the level 10 that first run sets.
	 */
	public static void resetLoggingAfterAccountCreation() {
		
		CtxLog.setTargets(1);
        CtxLog.setLevel(DEFAULT_LOG_LEVEL);
	}
	
	/**
	 * Sets level 10 and targets 3, then wipes the LogSettings file, which also discards the stored
	 * enable-logging and crash-reporting flags.
	 */
	public static void setLoggingForFTU(Context context)
	{
		CtxLog.setLevel(ADVANCED_LOG_LEVEL);
    	CtxLog.setTargets(DEFAULT_LOG_TARGET);
    	
    	context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE).edit().clear().commit();
	}

	/**
	 * Starts Crashlytics only when the account enables it. Disabling just stores false, which
	 * initialize then reads on a later start and so skips Crashlytics.
	 */
	public static void updateCrashReporting(Context context, AccountInfo accountInfo) {
		
		if (accountInfo != null) {
			
    		boolean isCrashReportingEnabled = accountInfo.isCrashReportingEnabled();
    		m_logger.i("Crash reporting is " + (isCrashReportingEnabled ? "enabled" : "disabled"));
    		if (context != null) {
	    		if (isCrashReportingEnabled) {
	    			Crashlytics.start(context);
	    		}
	    		context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE)
	    			.edit()
	    			.putBoolean(KEY_ENABLE_CRASH_REPORTING, isCrashReportingEnabled)
	    			.commit();
    		} else {
    			m_logger.w("null context, unable to start crash reporting");
    		}
		} else {
			m_logger.w("null accountInfo, unable to update crash reporting");
		}
	}
	
	/**
	 * With a null context this returns false, not defaultVal.
	 */
	public static boolean isCrashReportingEnabled(Context context, boolean defaultVal) {
		
		boolean isCrashReportingEnabled = false;
		if (context != null) {
			isCrashReportingEnabled = context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE).getBoolean(KEY_ENABLE_CRASH_REPORTING, defaultVal);
		} else {
			m_logger.w("isCrashReportingEnabled got null context so falling back to default value");
		}
		return isCrashReportingEnabled;
	}

	/**
	 * CtxLog is switched before the context check, so it changes even when the flag cannot be
	 * stored. Disabling also calls clearLogs, which removes the logs and bundle files.
	 */
	public static void updateLoggingEnabled(Context context, AccountInfo accountInfo) {

		if (accountInfo != null) {
			
    		boolean isLoggingEnabled = accountInfo.isLoggingEnabled();
    		m_logger.i("Logging is " + (isLoggingEnabled ? "enabled" : "disabled"));
    		CtxLog.enable(isLoggingEnabled);
    		if (context != null) {
	    		if (!isLoggingEnabled) {
	    			clearLogs(context);
	    		}
	    		context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE)
	    			.edit()
	    			.putBoolean(KEY_ENABLE_LOGGING, isLoggingEnabled)
	    			.commit();
    		} else {
    			m_logger.w("null context, unable to update enable logging");
    		}
		} else {
			m_logger.w("null accountInfo, unable to update enable logging");
		}
	}
	
	/**
	 * With a null context this returns true, not defaultVal.
	 */
	public static boolean isLoggingEnabled(Context context, boolean defaultVal) {
		
		boolean isLoggingEnabled = true;
		if (context != null) {
			isLoggingEnabled = context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE).getBoolean(KEY_ENABLE_LOGGING, defaultVal);
		} else {
			m_logger.w("isLoggingEnabled got null context so falling back to default value");
		}
		return isLoggingEnabled;
	}

}

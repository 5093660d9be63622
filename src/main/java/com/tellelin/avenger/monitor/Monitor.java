/*
 * Holds the app-control policy in memory as a process-wide singleton: white, black and safe lists,
 * plus string flags for enforcement, restart, passwords, threshold and uninstall prevention.
 * onCreate sets the singleton, loads the policy from preferences through MonitorConfParse, and
 * starts or stops AppMonitorService according to those flags. It then compares the stored version
 * with the running one to decide whether to launch the upgrade flow. Other components read or
 * change the policy through the synchronized accessors, or reload it with
 * readIfConfigFileExistsandDel, which prefers a server-sent config file over stored preferences.
 * It also intercepts registration of the Chromium proxy-change receiver and keeps that receiver
 * for later retrieval.
 */
package com.tellelin.avenger.monitor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvaro.work.VERSION;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.receiver.UpgradeBroadCastReceiver;
import com.tellelin.avenger.service.UpgradeService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Monitor extends Application {

	/**
	 * Filled through the add methods while MonitorConfParse loads a policy; reset() empties all
	 * three lists.
	 */
	protected ArrayList<String> mWhiteList = new ArrayList<String>();
	protected ArrayList<String> mBlackList = new ArrayList<String>();
	protected ArrayList<String> instsafelist = new ArrayList<String>();
	/**
	 * Set in onCreate before init runs, because isAppMonPolicyValidToRun reads the policy through
	 * getHandle().
	 */
	private static Monitor mMonitorHandle;
	private String mEnforceBlackList;
	private String mEnforceWhiteList;
	private String mDorestart;
	private String mPassword;
	private String mUserPassword;
	private static Logger logger = new Logger("Monitor");
	private static boolean DEBUG;
	/**
	 * Pattern with a numeric zone offset (Z), parsed with the US locale so day and month names are
	 * English whatever the device locale.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private Date date;
	private String mBlockMsg;
	private String mThreshold;
	private String mUninstallPrevention;
	private String hasappcontrolpolicylogo = "false";
	/**
	 * Preferences file and keys that keep the last version seen, which checkUpgrade compares
	 * against the running version.
	 */
	private static final String Version_Prefs = "Version";
	private static final String VERSION_CODE = "versionCode";
	private static final String VERSION_MAJOR = "versionMajor";
	private static final String VERSION_MINOR = "versionMinor";
	private static final String VERSION_BUILD = "versionBuild";
	private static Context mContext;
	/**
	 * Receiver held back from registration by registerReceiver; getProxyChangeListener returns it.
	 */
	private static BroadcastReceiver mProxyChangeReceiver;
	
	/* get singleton reference to self */
	public synchronized static Monitor getHandle() {

		return mMonitorHandle;
	}
	public synchronized static Context getAppContext() {
		return mContext;
	}
	/* init function of monitor */
	@Override
	public synchronized void onCreate() {

		super.onCreate();
		Logger.initialize(getApplicationContext());
		DEBUG = false;
		if (DEBUG) {
			logger.d("!!!!!!!!onCreate!!!!!!!");
		}
		VERSION.initialize(this);
		// The handle must be assigned before init(), since init reaches isAppMonPolicyValidToRun,
		// which dereferences getHandle().
		mMonitorHandle = this;
		mMonitorHandle.init();
		// mContext must be set before checkUpgrade, which passes it to WorkUtils, AccountHelper,
		// LocalBroadcastManager and startService.
		mContext = getApplicationContext();


		checkUpgrade();
	}

	/**
	 * Classifies the launch as new install, upgrade or unchanged. A version string such as
	 * "3.2.15" yields major 3, minor 2 and build 15; missing parts count as 0, and a non-numeric
	 * part makes Integer.parseInt throw. A stored server address marks an existing enrollment;
	 * without one, only the version is saved.
	 */
	private void checkUpgrade() {
		logger.d("Checking if this is upgrade or not");
		String currentVersion = VERSION.getVersionString();
		int currentVersionCode = VERSION.getVersionCode();
		String[] splitted = null;
		if(currentVersion !=null)
			splitted = currentVersion.split("\\.");
		int currentMajorVersion = getMajorVersion(splitted);
		int currentMinorVersion = getMinorVersion(splitted);
		int currentBuildVersion =  getBuildVersion(splitted);
		// Checking the Version 
		SharedPreferences spVersion = getSharedPreferences(Version_Prefs, MODE_PRIVATE);
		// Missing keys default to 0, so on a first run any positive current value compares as
		// newer.
		int oldVersionCode = spVersion.getInt(VERSION_CODE, 0);
		int oldVersionMajor = spVersion.getInt(VERSION_MAJOR, 0);
		int oldVersionMinor = spVersion.getInt(VERSION_MINOR, 0);
		int oldVersionBuild = spVersion.getInt(VERSION_BUILD, 0);

		// Get SharedPreferences object
		String serverIP = null;
        int port = -1;
        String mamServer = null;
        SharedPreferences mdmPrefs = null;
		mdmPrefs = getSharedPreferences("FileConn", MODE_PRIVATE);
		serverIP = mdmPrefs.getString("ip", null);
		mamServer = WorkUtils.getAppCURL(mContext);
		// With neither a FileConn IP nor an app-catalog URL, the account's server address is tried
		// as a last source.
		if(serverIP==null && mamServer==null){
			logger.d("This could be a MAM Only deployment");
			mamServer = AccountHelper.getServerAddress(mContext);
		}
		// Checking Prefs
		if ((serverIP==null) && (mamServer==null)) {
			logger.d("this is new install, just adding version");
		} else if (currentMajorVersion > oldVersionMajor || currentMinorVersion>oldVersionMinor ||
				currentBuildVersion > oldVersionBuild || currentVersionCode > oldVersionCode) {

			logger.d("this is upgrade");
			if (serverIP != null) {
				port = mdmPrefs.getInt("port", -1);
				StringBuffer serverAddress = new StringBuffer("");
				// The port is appended only when it is set and is not 443: "host" with 8443 gives
				// "host:8443", while with 443 or no port it gives "host".
				serverAddress.append(serverIP)
						.append((port != -1 && port != 443) ? ":" + port : "");
				doUpgradeTask(serverAddress.toString());
			} else {
				doUpgradeTask(mamServer);
			}
		} else {
			logger.d("this is not an upgrade");
			// Returning here leaves the stored version untouched.
			return;
		}
		// Add the new version to the shared Preferences now
		SharedPreferences.Editor edit = spVersion.edit();
		edit.putInt(VERSION_BUILD, currentBuildVersion);
		edit.putInt(VERSION_MAJOR, currentMajorVersion);
		edit.putInt(VERSION_MINOR, currentMinorVersion);
		edit.putInt(VERSION_CODE, currentVersionCode);
		edit.commit();

	}

	private void doUpgradeTask(String serverAddress) {
		// 1. register broadcast intent
		UpgradeBroadCastReceiver receiver = new UpgradeBroadCastReceiver();
		LocalBroadcastManager bc= LocalBroadcastManager.getInstance(mContext);
		IntentFilter filter = new IntentFilter("com.tellelin.avenger.broadcast.upgarde");
		bc.registerReceiver(receiver, filter);
		// 2. get the flags from the server
		getADSFlags(serverAddress);
	}
	void getADSFlags(String serverAddress) {
		// Start the upgrade service to fetch the flags
		if (serverAddress.length() > 0) {
            Intent intent = new Intent(mContext, UpgradeService.class);
			intent.putExtra("com.tellelin.avenger.extra.servername", serverAddress);
			intent.setAction("com.tellelin.avenger.action.upgarde");
			mContext.startService(intent);
		}
		logger.d("continuing with the upgrade...");

	}
	private int getBuildVersion(String[] splitted) {
		// Index 2 of the split version, or 0 when the version has fewer than three parts or is
		// null.
		return ((splitted != null && splitted.length > 2) ? Integer.parseInt(splitted[2]) : 0);
	}
	private int getMinorVersion(String[] splitted) {

		return ((splitted != null && splitted.length > 1)? Integer.parseInt(splitted[1]) : 0 ) ;
	}
	private int getMajorVersion(String[] splitted) {
		return ((splitted != null && splitted.length > 0) ? Integer.parseInt(splitted[0]) : 0);
	}

	/**
	 * Initialize monitor - read configuration and start the service
	 */
	protected synchronized void init() {

		if (DEBUG) {
			logger.i("Read from the Shared Prefs AppMonPrefsFile");
			logger.v("Read from the Shared Prefs AppMonPrefsFile");
		}

		MonitorConfParse.readFromPrefs(this, getApplicationContext());

		if (getDorestart() != null) {
			if (getDorestart().equals("true")) {
				if (DEBUG) {
					logger.d("Starting App Mon Service");
				}
				if(isAppMonPolicyValidToRun()) {
					/* start AppMonitor Service */
					Intent svc = new Intent(getApplicationContext(), AppMonitorService.class);
					startService(svc);
				} else {
					stopService(new Intent(getApplicationContext(), AppMonitorService.class));					
				}
			} else if (getDorestart().equals("false")) {
				if (DEBUG) {
					logger.d("!!!!!!!!!!!!Stopping Monitor Service!!!!!!!!");
				}
				stopService(new Intent(getApplicationContext(), AppMonitorService.class));
			}
		}
	}

	/**
	 * Returns true when a policy was loaded. An existing server config file takes precedence:
	 * state is reset first so the file's content is not mixed with the old lists, the file is
	 * parsed, and the result is written to preferences for later readFromPrefs calls. Otherwise
	 * existing preferences are reread without a reset here. With neither source, nothing changes
	 * and false is returned.
	 */
	public synchronized boolean readIfConfigFileExistsandDel(Context context) {

		boolean readPrefFile = false;
		boolean readConfFile = false;

		if (MonitorConfParse.configFileExists(context)) {

			/*
			 * File MonitorConfFile exists, erase the previous configuration
			 */
			reset();

			if (DEBUG) {
				logger.d("!!!!!!!!!Reading MonitorConfFile!!!!!!!!!sent from Server");
			}

			MonitorConfParse.readConfigFromFileandDel(this, context);

			readConfFile = true;

		} else if (MonitorConfParse.prefFileExists(context)) {

			if (DEBUG) {
				logger.d("!!!!!!!!!Reading MonitorPrefFile!!!!!!!!!from local SharedPref");
			}

			/*
			 * MonitorConfFile Does not exist
			 */
			MonitorConfParse.readFromPrefs(this, context);
			readPrefFile = true;
		}

		if (readConfFile) {

			if (DEBUG) {
				logger.d("Read Conf(Server)");
				logger.d("Read Conf(Server) Or Perf(localStore) File");
			}
			/* remember parsed data into Android preference store */
			MonitorConfParse.storeInPrefs(this, context);
			return true;
		}
		return readPrefFile;
	}

	public synchronized List<String> getWhitelist() {

		return mWhiteList;
	}

	public synchronized List<String> getBlacklist() {

		return mBlackList;
	}

	public synchronized String getEnforceBlackList() {

		return mEnforceBlackList;
	}

	public synchronized String getEnforceWhiteList() {

		return mEnforceWhiteList;
	}

	/**
	 * Maps null to "" so callers can call equals on the result directly.
	 */
	public synchronized String getDorestart() throws NullPointerException {

		return (mDorestart == null) ? "" : mDorestart;
	}

	/**
	 * True when at least one of blacklist enforcement, whitelist enforcement or uninstall
	 * prevention holds a value other than null or "false" (case-insensitive). For example, all
	 * three "false" gives false, and blacklist "true" alone gives true. Values are read through
	 * the singleton, not through this instance.
	 */
	public synchronized boolean isAppMonPolicyValidToRun() {

		return !((getHandle().getEnforceBlackList() == null || getHandle().getEnforceBlackList()
		        .equalsIgnoreCase("false")) &&
		         (getHandle().getEnforceWhiteList() == null || getHandle().getEnforceWhiteList()
		                 .equalsIgnoreCase("false")) && 
		                 (getHandle().getmUninstallPrevention() == null || getHandle().getmUninstallPrevention()
		                 .equalsIgnoreCase("false")) );
	}

	public synchronized String getBlockMsg() {

		return mBlockMsg;
	}

	public synchronized String getPasswd() {

		return mPassword;
	}

	public synchronized String getUserPasswd() {

		return mUserPassword;

	}

	public void addWhiteListElement(String element) {

		// Locks the list object itself rather than the Monitor instance, unlike the synchronized
		// accessors.
		synchronized (mWhiteList) {

			mWhiteList.add(element);
		}

		return;
	}

	/**
	 * The iterator walks the live list rather than a copy, so later add or reset calls affect it.
	 */
	public synchronized Iterator<String> getWhiteListIterator() {

		return mWhiteList.iterator();
	}

	public synchronized Iterator<String> getBlackListIterator() {

		return mBlackList.iterator();
	}

	public boolean isWhiteListEmpty() {

		synchronized (mWhiteList) {

			return mWhiteList.isEmpty();
		}

	}

	public boolean isBlackListEmpty() {

		synchronized (mBlackList) {

			return mBlackList.isEmpty();
		}
	}

	/**
	 * Clears the lists and policy values, but sets mUninstallPrevention to "false" instead of
	 * null; mBlockMsg, mUserPassword and hasappcontrolpolicylogo keep their values.
	 */
	public synchronized void reset() {

		mWhiteList.clear();
		mBlackList.clear();
		instsafelist.clear();
		mPassword = null;
		mEnforceBlackList = null;
		mEnforceWhiteList = null;
		mDorestart = null;
		date = null;
		mThreshold = null;
		mUninstallPrevention = "false";
	}

	public void addBlackListElement(String element) {

		synchronized (mBlackList) {

			mBlackList.add(element);
		}

		return;
	}

	public synchronized void setEnforceWhiteList(String enforceWhiteList) {
		mEnforceWhiteList = enforceWhiteList;
	}

	public synchronized String setBlockMsg(String msg) {

		mBlockMsg = msg;
		return msg;
	}

	public synchronized void setEnforceBlackList(String enforceBlackList) {

		mEnforceBlackList = enforceBlackList;
	}

	public synchronized void setPasswd(String passwd) {

		mPassword = passwd;
	}

	public synchronized void setUserPasswd(String passwd) {

		mUserPassword = passwd;
	}

	public synchronized void setDorestart(String dorestart) {

		mDorestart = dorestart;
	}

	public synchronized void setThreshold(String threshold) {

		mThreshold = threshold;
	}

	public synchronized String getDate() {
		// Formats with FORMATTER's pattern; date is null after reset() until setDate runs again.
		return FORMATTER.format(date);
	}

	/**
	 * Appends "0" until the text ends with "00", so a zone offset given as "+05" becomes "+0500"
	 * and matches Z; text already ending in "00" is unchanged. A parse failure is rethrown as an
	 * unchecked RuntimeException.
	 */
	public synchronized void setDate(String date) {

		while (!date.endsWith("00")) {
			date += "0";
		}
		try {
			this.date = FORMATTER.parse(date.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized boolean addtoSafeList(String safelistitem) {

		synchronized (instsafelist) {

			if (instsafelist == null) {
				instsafelist = new ArrayList<String>();
			}

			if (DEBUG) {
				logger.d("!!!!!!!! Adding to the list=" + safelistitem);
			}

			// Duplicates are added again; the result is the usual true from ArrayList.add.
			return instsafelist.add(safelistitem);
		}
	}

	/**
	 * Matches by substring: appName "com.example.mail" is found when any safe-list item is
	 * contained in it, such as "example". It returns true on the first hit, and false for an empty
	 * list or no hit.
	 */
	public synchronized boolean isPresentinSafeList(String appName) {

		synchronized (instsafelist) {

			if (instsafelist == null) {
				instsafelist = new ArrayList<String>();
			}

			if (DEBUG) {
				logger.d("____Looking to match = " + appName + " in the SafeList");
			}

			if (!instsafelist.isEmpty()) {

				for (String safelistitem : instsafelist) {

					/* Debug */
					if (DEBUG) {
						logger.d("SafeListItem =" + safelistitem + "...............");
					}

					if (appName.contains(safelistitem)) {
						if (DEBUG) {
							logger.d(">>>>>>>Found it safe List <<<<<<");
						}
						return true;
					}
				}
			}
		}

		if (DEBUG) {
			logger.d(">>>>>>>Could not find in safe List <<<<<<");
		}

		return false;
	}

	/**
	 * Only date and mPassword feed the hash, combined with the usual 31-multiplier scheme; null
	 * fields contribute 0.
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((mPassword == null) ? 0 : mPassword.hashCode());
		return result;
	}

	/* Just a debug Code to print out the lists */
	public void debugPrintLists() {

		// Nothing is logged unless DEBUG is true, and onCreate sets it to false.
		if (!mWhiteList.isEmpty()) {

			for (int i = 0; i < mWhiteList.size(); i++) {
				if (DEBUG) {
					logger.d("WhiteListElement" + i + "=" + mWhiteList.get(i));
				}
			}
		}
		if (!mBlackList.isEmpty()) {

			for (int i = 0; i < mBlackList.size(); i++) {
				if (DEBUG) {
					logger.d("BlackListElement" + i + "=" + mBlackList.get(i));
				}
			}
		}
	}

	public void printSafeList() {

		if (DEBUG) {

			if (!instsafelist.isEmpty()) {

				for (String safelistitem : instsafelist) {

					logger.d(">>>>>>> SafeListItem =" + safelistitem + "  <<<<<<<");
				}
			}
		}
	}

	/**
	 * Rereads stored preferences only; unlike readIfConfigFileExistsandDel, it neither checks for
	 * a server config file nor resets state.
	 */
	public synchronized boolean readFromPref(Context context) {

		boolean readPrefFile = false;
		if (MonitorConfParse.prefFileExists(context)) {

			if (DEBUG) {
				logger.d("!!!!!!!!!Reading MonitorPrefFile!!!!!!!!!from local SharedPref");
			}

			MonitorConfParse.readFromPrefs(this, context);
			readPrefFile = true;
		}

		return readPrefFile;

	}

	public synchronized String getThreshold() {

		return mThreshold;
	}

	/**
	 * Only reports whether SharedPoint.xml exists through MonitorConfParse.fileExists; nothing is
	 * read or removed here.
	 */
	public synchronized boolean readIfSharedPointConfigExistsandDel(Context ctxFile) {
		boolean readConfFile = false;
		readConfFile = MonitorConfParse.fileExists(ctxFile, "SharedPoint.xml");
		return readConfFile;
	}

	public synchronized String nameOfSharedPointConfig(Context ctx) {
		String val = MonitorConfParse.nameOfSharedPointConfigFile(ctx);
		if (DEBUG) {
			logger.v(val);
		}

		return val;
	}

	public synchronized String getmUninstallPrevention() {
		return mUninstallPrevention;
	}

	public synchronized void setmUninstallPrevention(String mUninstallPrevention) {
		this.mUninstallPrevention = mUninstallPrevention;
	}

	public synchronized String getHasAppControlPolicyLogo() {
		return hasappcontrolpolicylogo;
	}

	public synchronized void setHasAppControlPolicyLogo(String hasappcontrolpolicylogo) {
		this.hasappcontrolpolicylogo = hasappcontrolpolicylogo;
	}


	/*
    Hooking the com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver
     */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// When the Chromium ProxyReceiver registers for PROXY_CHANGE, it is stored instead of
		// being registered, and null is returned as if no sticky intent matched, so it gets no
		// proxy-change broadcasts through this context. Any other receiver or filter is registered
		// normally.
		if(receiver != null && "com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver"
				.equals(receiver.getClass().getName())){
			if (filter!= null && filter.hasAction("android.intent.action.PROXY_CHANGE")) {
				if (DEBUG) logger.d("hooked " + receiver.getClass().getName());
				mProxyChangeReceiver = receiver;
				return null;
			}
		}
		return super.registerReceiver(receiver, filter);
	}
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler)
	{
		// Same capture for the overload with a permission and a handler; the permission and
		// handler are dropped along with the registration.
		if(receiver != null && "com.android.org.chromium.net.ProxyChangeListener$ProxyReceiver"
				.equals(receiver.getClass().getName())){
			if (filter!= null && filter.hasAction("android.intent.action.PROXY_CHANGE")) {
				if (DEBUG) logger.d("hooked " + receiver.getClass().getName());
				mProxyChangeReceiver = receiver;
				return null;

			}
		}
		return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
	}
	/**
	 * Returns the receiver captured by registerReceiver, or null when none has registered yet.
	 */
	public BroadcastReceiver getProxyChangeListener() {
		return (mProxyChangeReceiver!=null? mProxyChangeReceiver:null);		
	}

}

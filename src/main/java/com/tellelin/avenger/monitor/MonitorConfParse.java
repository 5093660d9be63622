/*
 * Moves the app-control policy between three places: a policy XML file in the app's files
 * directory, the AppMonPrefsFile shared preferences, and the Monitor object.
 * readConfigFromFileandDel finds the file, parses it with a namespace-aware SAX reader whose
 * MonitorConfigXML handler fills Monitor.getHandle(), then deletes the file. storeInPrefs writes a
 * Monitor into the preferences and readFromPrefs rebuilds the handle from them. List entries are
 * kept under indexed keys such as whitelist0 and whitelist1, and the same key constants are used
 * for both writing and reading. clearAppMonPrefData wipes the stored policy and announces it with
 * a broadcast.
 */
package com.tellelin.avenger.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.renderscript.Element;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MonitorConfParse {
	private static Logger logger = new Logger("MonitorConfParse");
	private static boolean DEBUG = true;
	private static final String TAG = "MonitorConfParse";
	/**
	 * A complete sample policy in the layout MonitorConfigXML reads: names inside whitelist and
	 * blacklist elements, plus enforce flags, dorestart and prevent_uninstall as plain text
	 * elements.
	 */
	public static final String XML_APPMON_CONF = "<appcontrol><appcatalog><whitelist> <name>org.mozilla.firefox</name><name>com.google.android.youtube</name><name>com.android.browser</name></whitelist><blacklist><name>com.android.contacts</name><name>com.android.mms</name></blacklist></appcatalog><enforceblacklist>true</enforceblacklist> <enforcewhitelist>false</enforcewhitelist><password>a</password> <dorestart>true</dorestart><prevent_uninstall>false</prevent_uninstall></appcontrol>";
	protected static ArrayList<String> instsafelist = null;

	/**
	 * Used as key prefixes for list entries (whitelist0, blacklist3) and, in readFromPrefs, as
	 * substrings to spot those keys, which is why the enforce keys, which also contain these
	 * words, are excluded there.
	 */
	private final static String WHITE_LIST_TAG = "whitelist";
	private final static String BLACK_LIST_TAG = "blacklist";
	
	// map tags
	private final static String PASSWORD       = "password";
	/**
	 * Preference keys, each written by storeInPrefs and matched exactly in readFromPrefs, so
	 * renaming one strands any value already stored under the old name.
	 */
	private final static String USERPASSWORD       = "userpassword";
	private final static String DO_RESTART     = "dorestart";
	private final static String THRESHOLD     = "thresholdStartupTimer";
	private final static String ENFORCE_BLACK_LIST     = "enforceblacklist";
	private final static String ENFORCE_WHITE_LIST     = "enforcewhitelist";
	private final static String BLOCK_MSG     = "blockmsg";
	private final static String PREVENT_UNISTALL     = "prevent_uninstall";
	private static final String APP_CONTROL_POLICY_lOGO = "appcontrolpolicylogo";
	
	/**
	 * Matched as a substring of file names, so any file in the files directory whose name contains
	 * it counts as the policy file.
	 */
	public final static String APP_CONTROL_CONFIG = "appControlPolicyConfiguration";
	public final static String APP_SHARED_POINT_CONFIG = "SharedPoint.xml";
	public static final String PREFS_APPMON_NAME = "AppMonPrefsFile";

	private static final String POLICY_WORXWEB_WIPED_ACTION = "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_WIPED";
	
	ActivityManager am = null;

	/**
	 * Removes every stored app-control value with a synchronous commit, clears the secure browser
	 * policy preferences, then broadcasts POLICY_WORXWEB_WIPED_ACTION so receivers learn the
	 * policy was wiped.
	 */
	public static void clearAppMonPrefData(Context ctx){
		SharedPreferences monitorConfig = ctx.getSharedPreferences(PREFS_APPMON_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor clearEditor = monitorConfig.edit();
		clearEditor.clear();
		clearEditor.commit();
		/* Clear Secure Browser Shared Preferences file for Selective Wipe of Policy */
		MDMSharedPrefUtils.clearSharedPrefSecureBrowserPolicy(ctx);
		
		/* Send intent to Work Web about Selective Wipe of Policy */
		Intent mWebBroadcast = new Intent(POLICY_WORXWEB_WIPED_ACTION);
		ctx.sendBroadcast(mWebBroadcast);
		logger.d(TAG, "Sent broadcast intent of Secure Browser policy selectively wiped: " + POLICY_WORXWEB_WIPED_ACTION);
	}

	/**
	 * Replaces the whole preference file with the state of mMonitor; the first edit clears and
	 * commits every key, so a value the Monitor no longer has cannot survive from an earlier
	 * policy.
	 */
	public static void storeInPrefs(Monitor mMonitor, Context ctx) {
		SharedPreferences monitorConfig = ctx.getSharedPreferences(PREFS_APPMON_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor clearEditor=monitorConfig.edit();
        clearEditor.clear();
        clearEditor.commit();
        SharedPreferences.Editor editor = monitorConfig.edit();
		// Entries are numbered from 0 in iterator order, so a two-entry whitelist becomes the keys
		// whitelist0 and whitelist1.
		if (!mMonitor.isWhiteListEmpty()) {
			Iterator<String> eleProcTy = mMonitor.getWhiteListIterator();
			int i = 0;
			while (eleProcTy.hasNext()) {
				String element = eleProcTy.next().toString();
				editor.putString(WHITE_LIST_TAG + Integer.toString(i), element);
				i++;
				if (DEBUG) logger.d("Storing in WhiteList "+element);
			}
		}
		if (!mMonitor.isBlackListEmpty()) {
			Iterator<String> eleProcTy = mMonitor.getBlackListIterator();
			int i = 0;
			while (eleProcTy.hasNext()) {
				String element = eleProcTy.next().toString();
				editor.putString(BLACK_LIST_TAG + Integer.toString(i), element);
				i++;
				if (DEBUG) logger.d("Storing in BlackList "+element);
			}
		}
		editor.putString(ENFORCE_BLACK_LIST, mMonitor.getEnforceBlackList());
		editor.putString(ENFORCE_WHITE_LIST, mMonitor.getEnforceWhiteList());
		// The user password is only written alongside a password; with a password but no user
		// password, the userpassword key stays absent because of the earlier clear.
		if (mMonitor.getPasswd() != null){
			editor.putString(PASSWORD, mMonitor.getPasswd());
			if (mMonitor.getUserPasswd() != null){
				editor.putString(USERPASSWORD,mMonitor.getUserPasswd());
			}
				
		}else {
			/* Need to clear the Password Entry.*/
			 editor.remove(PASSWORD);
			 editor.remove(USERPASSWORD);
		}
		if (mMonitor.getThreshold() != null){
			editor.putString(THRESHOLD, mMonitor.getThreshold());
		}else
			editor.remove(THRESHOLD);
		editor.putString(DO_RESTART, mMonitor.getDorestart());
		editor.putString(BLOCK_MSG, mMonitor.getBlockMsg());
		// Optional values are written only when non-null, so after the clear their keys are simply
		// missing and readFromPrefs never calls their setters.
		if(mMonitor.getmUninstallPrevention() != null) {
			editor.putString(PREVENT_UNISTALL, mMonitor.getmUninstallPrevention());
		}
		if (mMonitor.getHasAppControlPolicyLogo() != null){
			editor.putString(APP_CONTROL_POLICY_lOGO, mMonitor.getHasAppControlPolicyLogo());
		}
		// One commit applies all puts and removes together; nothing from this editor reaches the
		// file before this line.
		editor.commit();
	} // To store in shared Prefs

	/**
	 * Updates only the userpassword key and keeps every other stored value, unlike storeInPrefs,
	 * which clears first.
	 */
	public static void storeUserPassword(Context context, String password) {
		SharedPreferences monitorConfig = context.getSharedPreferences(PREFS_APPMON_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = monitorConfig.edit();
		editor.putString(USERPASSWORD, password);
		editor.commit();
	}
	
	/**
	 * Checks two places: any file in the files directory whose name contains filename, then the
	 * shared_prefs directory beside it, where the name must match exactly or with .xml appended.
	 * For PREFS_APPMON_NAME the second loop matches AppMonPrefsFile.xml.
	 */
	public static boolean fileExists(Context context, String filename) {
		logger.d("getDirFile = "+ context.getFilesDir());
		logger.v("getDirFile = "+ context.getFilesDir());
		String[] fileList = context.getFilesDir().list();
		for (int i = 0; i < fileList.length; i++) {
			logger.d("Names of Files in apps Context package = " + fileList[i]);
			if (fileList[i].contains(filename)) {
				return true;
			}
		}
		File sharedPrefsDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
		logger.d("getFile = " + sharedPrefsDir);
		String[] fileListSharedPrefs = sharedPrefsDir.list();
		// The null check covers a missing shared_prefs directory, for which File.list returns
		// null.
		for (int i = 0; fileListSharedPrefs != null && i < fileListSharedPrefs.length; i++) {
			logger.d("Names of Files in Shared Context package = " + fileListSharedPrefs[i]);
			if (filename.equals(fileListSharedPrefs[i]) || (filename + ".xml").equals(fileListSharedPrefs[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first listed name containing APP_CONTROL_CONFIG, or null when none does;
	 * File.list promises no order, so with several matches the winner is not fixed.
	 */
	private static String nameOfConfigFile(Context context) {
		logger.d("getDirFile = "+ context.getFilesDir());
		String[] fileList = context.getFilesDir().list();
		String fileName = null;
		for (int i = 0; i < fileList.length; i++) {
			logger.d("Names of Files in apps Context package = " + fileList[i]);
			if (fileList[i].contains(APP_CONTROL_CONFIG)) {
				fileName = fileList[i];
				break;
			}
		}
		return fileName;
	}
	
	/**
	 * Unlike nameOfConfigFile, this needs an exact match with SharedPoint.xml, and returns null
	 * when it is absent.
	 */
	public static String nameOfSharedPointConfigFile(Context context) {
		logger.d("getDirFile = "+ context.getFilesDir());
		String[] fileList = context.getFilesDir().list();
		String fileName = null;
		for (int i = 0; i < fileList.length; i++) {
			logger.d("Names of Files in apps Context package = " + fileList[i]);
			if (fileList[i].equals(APP_SHARED_POINT_CONFIG)) {
				fileName = fileList[i];
				break;
			}
		}
		return fileName;
	}
	
	/**
	 * Goes through fileExists, so a shared_prefs file named appControlPolicyConfiguration.xml also
	 * makes this return true.
	 */
	public static boolean configFileExists(Context ctx) {
		boolean bRet = false;
		if (MonitorConfParse.fileExists(ctx, APP_CONTROL_CONFIG)) {
			bRet = true;
			if (DEBUG) logger.d("File exists with name"
					+ APP_CONTROL_CONFIG);
		}
		
		return bRet;
	}


	/**
	 * Rebuilds the Monitor handle from preferences: reset clears it first, then each stored key is
	 * sent by name to the matching setter. The numeric suffix of list keys is not parsed, so list
	 * order follows the map's iteration order rather than the stored index.
	 */
	public static void readFromPrefs(Monitor mMonitor, Context ctx) {
		logger.v("readFromPrefs");
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_APPMON_NAME,Context.MODE_PRIVATE);
		if(settings == null) {
			logger.e("Shared Prefs SETTING is NULL");
			return;
		}
		Map<String,?> prefMap = settings.getAll();
		logger.d("$$$$#### prefMap.size() ="+prefMap.size());
		logger.v("$$$$#### prefMap.size() ="+prefMap.size());
		Iterator< String > itKey = prefMap.keySet().iterator();
		mMonitor.getHandle().reset();
		while(itKey.hasNext())
		{
			String key = itKey.next().toString();
			logger.v("Got the key = "+key);			
			if (prefMap.get(key) != null) {
				// The check uses contains rather than equals because list keys carry an index, and
				// it excludes the enforce key because enforcewhitelist also contains whitelist.
				if (key.contains(WHITE_LIST_TAG)
						&& !key.equals(ENFORCE_WHITE_LIST)) {
					mMonitor.getHandle().addWhiteListElement(
							prefMap.get(key).toString());

					if (DEBUG) {
						logger.d("White List element from Prefs"
								+ prefMap.get(key));
						logger.v("White List element from Prefs"
								+ prefMap.get(key).toString());
					}
				}
				if (key.contains(BLACK_LIST_TAG)
						&& !key.equals(ENFORCE_BLACK_LIST)) {
					mMonitor.getHandle().addBlackListElement(
							prefMap.get(key).toString());
					if (DEBUG) {
						logger.d("Black List element from Prefs"
								+ prefMap.get(key));
						logger.v("Black List element from Prefs"
								+ prefMap.get(key).toString());
					}
				}
				if (key.equals(ENFORCE_BLACK_LIST)) {
					mMonitor.getHandle().setEnforceBlackList(
							prefMap.get(key).toString());
					if (DEBUG)
						logger.d("Enforce element from Prefs"
								+ prefMap.get(key).toString());
				}
				if (key.equals(ENFORCE_WHITE_LIST)) {
					mMonitor.getHandle().setEnforceWhiteList(
							prefMap.get(key).toString());
					if (DEBUG) {
						logger.d("Enforce White List element from Prefs"
								+ prefMap.get(key).toString());
						logger.v("Enforce White List element from Prefs"
								+ prefMap.get(key).toString());
					}
				}
				if (key.equals(PASSWORD) && prefMap.get(key) != null) {
					mMonitor.getHandle().setPasswd(prefMap.get(key).toString());
					if (DEBUG)
						logger.d("Password from Prefs");

				}
				if (key.equals(USERPASSWORD)){
					mMonitor.getHandle().setUserPasswd(prefMap.get(key).toString());
					if (DEBUG)
						logger.d("!!!!UserPassword from Prefs");
					
				}
				if (key.equals(DO_RESTART)) {
					mMonitor.getHandle().setDorestart(
							prefMap.get(key).toString());
					if (DEBUG) {
						logger.d("DO Restart from Prefs" + prefMap.get(key));
						logger.v("Black List element from Prefs"
								+ prefMap.get(key).toString());
					}
				}
				if (key.equals(BLOCK_MSG)) {
					mMonitor.getHandle().setBlockMsg(prefMap.get(key).toString());
					if (DEBUG)
						logger.d("Block Msg from Prefs" + prefMap.get(key));

				}
				if (key.equals(THRESHOLD)) {
					mMonitor.getHandle().setThreshold(prefMap.get(key).toString());
					if (DEBUG)
						logger.d("Threashold from Prefs" + prefMap.get(key));
				}
				
				if(key.equals(PREVENT_UNISTALL)){
					mMonitor.getHandle().setmUninstallPrevention(prefMap.get(key).toString());
						if (DEBUG)
							logger.d("Uninstall from Prefs" + prefMap.get(key));						
				}
				if (key.equals(APP_CONTROL_POLICY_lOGO)){
					mMonitor.getHandle().setHasAppControlPolicyLogo(prefMap.get(key).toString());
					if(DEBUG)
						logger.d("App Control Policy Logo Present : "+prefMap.get(key));
				}
		  	}
		}
		if (DEBUG && prefMap != null){
		Iterator< String > itKeytest = prefMap.keySet().iterator();
		Iterator<?> itValues = (prefMap.values()).iterator();
		while(itKeytest.hasNext())
		{
			itKeytest.next().toString();
		}
	
	}
	} 

	/**
	 * Leaves the Monitor untouched when no policy file is found. Otherwise it parses the file into
	 * Monitor.getHandle() and deletes it whatever the parse outcome, since parse errors are only
	 * logged. The lists are printed for debugging in both cases.
	 */
	public static void readConfigFromFileandDel(Monitor mStaticMonitorHandle, Context ctx) {
		if (DEBUG) logger.d("Reading Config from File = "+ APP_CONTROL_CONFIG);
		String fileName = nameOfConfigFile(ctx);
		if (fileName != null) {
			File appMonConfigStream = new File(ctx.getFilesDir(), fileName);
			SAXParseXML(appMonConfigStream);
			if (appMonConfigStream.delete())
				if (DEBUG) logger.d("Config File Deleted");
		}
		mStaticMonitorHandle.debugPrintLists();
	}

	/**
	 * Builds a SAX reader with a fresh MonitorConfigXML handler and streams the file through it;
	 * failures at each step are logged and not rethrown.
	 */
	private static void SAXParseXML(File appMonConfigStream) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// MonitorConfigXML matches the local names, which only a namespace-aware parser reports
		spf.setNamespaceAware(true);
		SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e) {
			logger.e("", e);
		} catch (SAXException e) {
			logger.e("", e);
		}
		XMLReader xr = null;
		try {
			xr = sp.getXMLReader();
		} catch (SAXException e) {
			logger.e("", e);
		}
		MonitorConfigXML myMonitorConfigHandler = new MonitorConfigXML();
		xr.setContentHandler(myMonitorConfigHandler);
		// Keep external entities out of the policy file
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			logger.e("", e);
		}
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(appMonConfigStream);
		} catch (FileNotFoundException e) {
			logger.e("", e);
		}
		try {
			xr.parse(new InputSource(inputStream));
		} catch (IOException e) {
			logger.e("", e);
		} catch (SAXException e) {
			logger.e("", e);
		} finally {
			// The stream is closed here whether parsing succeeded or threw.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.e("", e);
				}
			}
		}
	}

	/**
	 * Walks the file with an XmlPullParser and only logs events, including the dorestart text read
	 * through nextText; it sets no Monitor state.
	 */
	private void parseXML(File appMonConfigStream) {
		XmlPullParserFactory factory = null;
		try {
			factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			logger.e("", e);
		}
		factory.setNamespaceAware(true);
		XmlPullParser xpp = null;
		try {
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e) {
			logger.e("", e);
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream( appMonConfigStream);
		} catch (FileNotFoundException e) {
			logger.e("", e);
		}
		try {
			xpp.setInput(new InputStreamReader(fis));
		} catch (XmlPullParserException e) {
			logger.e("", e);
		}
		int eventType = 0;
		try {
			eventType = xpp.getEventType();
		} catch (XmlPullParserException e) {
			logger.e("", e);
		}
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				logger.d("!!!!!Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				logger.d("Start tag " + xpp.getName());
				if (xpp.getName().compareTo(DO_RESTART) == 0) {
					try {
						logger.d("!!!!!!!!!!~~~~~~~DORESTART "
								+ xpp.nextText());
					} catch (XmlPullParserException e) {
						logger.e("", e);
					} catch (IOException e) {
						logger.e("", e);
					}
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				logger.d("End tag " + xpp.getName());
			} else if (eventType == XmlPullParser.TEXT) {
				System.out.println("Text " + xpp.getText());
			}
		}
		System.out.println("End document");
	}

	/**
	 * Returns the node value of the first child of the first element named sTag, which for an
	 * element holding plain text is that text.
	 */
	private static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = ((Document) eElement).getElementsByTagName(sTag)
				.item(0).getChildNodes();
		Node nValue = nlList.item(0);
		return nValue.getNodeValue();
	}

	/**
	 * Logs each element with its index joined directly in front, so index 0 with com.android.mms
	 * gives at 0com.android.mms.
	 */
	private void debugPrintList(ArrayList aList) {
		for (int i = 0; i < aList.size(); i++) {
			logger.d("Element of List at " + i + aList.get(i));
		}
	}
	
	/**
	 * Same as fileExists with AppMonPrefsFile, so it finds the preference file as
	 * AppMonPrefsFile.xml in shared_prefs.
	 */
	public static boolean prefFileExists(Context context) {
		return fileExists(context, PREFS_APPMON_NAME);
	}
}

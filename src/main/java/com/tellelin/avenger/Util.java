/*
 * Gathers device, network and text helpers for an Android management agent, all as static methods
 * on Util. Its core is a set of device identifiers (IMEI, Wi-Fi and Bluetooth MAC, serial number,
 * a unique ID and getActiveSyncId's value), each read from the platform or a vendor API and then
 * cached in the "FileConfig" shared preferences. The cache serves as a fallback when a live read
 * fails. getUniqueId chooses among serial, IMEI and MAC and feeds getActiveSyncId's last fallback.
 * Other helpers convert IPv4 addresses, escape XML, substitute credentials into templates and run
 * shell commands through su.
 */
package com.tellelin.avenger;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.pelvaro.work.MAM.PolicyCheck;
import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Pwd;
import com.tellelin.avenger.compatibility.Ics;
import com.tellelin.avenger.configuration.AdminUtil;
import com.tellelin.avenger.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.avenger.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.avenger.htcmdm.HtcMdmAvailabilityCheck;
import com.tellelin.avenger.htcmdm.op.Op_GetActiveSyncDeviceId;
import com.tellelin.avenger.htcmdm.opresult.OpResult_GetActiveSyncDeviceId;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.Device;
import com.tellelin.avenger.samsungmdm.ExchangeActiveSync;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util 
{
	/**
	 * Parsed once at class load from the string form of the API level; the constants below are API
	 * levels compared against it.
	 */
	public static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
	public static final int HONEYCOMB = 11;
	public static final int ICS = 14;
	public static final int JELLYBEAN = 16;
	public static final int JELLYBEANMR2 = 18;


	static Logger logger = Logger.getLogger(Util.class.getSimpleName());
	/**
	 * Filled by the first getPackageName call and returned unchanged afterwards, whatever Context
	 * later calls pass.
	 */
	private static String packageName = null;
	
	public static String getPackageName(Context ctx)
	{
		if (packageName != null)
			return (packageName);

		packageName = new String(ctx.getPackageName());
		return (packageName);
	}

	public static long getIP(InetAddress a)
	{
		long res = 0;

		try
		{
			byte[] addr = a.getAddress();
			res += ((addr[0]+256L)%256L)<<24;
			res += ((addr[1]+256L)%256L)<<16;
			res += ((addr[2]+256L)%256L)<<8;
			res += (addr[3]+256L)%256L;
		}
		catch (Exception e)
		{
		}
		return (res);
	}

	/**
	 * Same packing as the InetAddress overload, but from dotted text; anything getIPasByteArray
	 * rejects yields 0.
	 */
	public static long getIP(String ip)
	{
		long res = 0;

		try
		{
			byte[] addr = getIPasByteArray(ip);
			if ((addr != null) && (addr.length == 4))
			{
				res += ((addr[0]+256L)%256L)<<24;
				res += ((addr[1]+256L)%256L)<<16;
				res += ((addr[2]+256L)%256L)<<8;
				res += (addr[3]+256L)%256L;
			}
		}
		catch (Exception e)
		{
			
		}
		return (res);
	}
	
	/**
	 * Returns null unless there are exactly four dot-separated integer parts. The byte cast keeps
	 * only the low 8 bits, so "192" is stored as -64, which getIP then maps back to 192.
	 */
	public static byte[] getIPasByteArray(String ip)
	{
		byte[] res;
		
		try
		{
			String[] elts = ip.split("\\.");
			if (elts.length != 4)
				res = null;
			else
			{
				res = new byte[4];

				for (int i=0; i<4; i++)
				{
					res[i] = (byte)Integer.parseInt(elts[i]);
				}
			}
		}
		catch (Exception e)
		{
			res = null;
		}
		return (res);
	}

	/**
	 * Keeps only the ASCII digits in order, so "a1b2" gives "12".
	 */
	public static String extractIntToString(String caract) 
	{
		String res = "";
		char bufInt[] = {'0','1','2','3','4','5','6','7','8','9'};
		char buf[] = new char[caract.length()];

		caract.getChars(0, caract.length(), buf, 0);

		for (int i=0; i<buf.length; i++) 
		{
			for (int j=0; j<bufInt.length; j++) 
			{
				if (buf[i] == bufInt[j]) 
				{
					res += String.copyValueOf(buf, i, 1);
				}
			}
		}
		// If no digit was appended, res still refers to the same literal, so this reference
		// comparison matches and "0" is returned.
		if (res == "") 
		{
			res = "0";
		}
		return res;
	}

	/**
	 * Cached across calls once computed; stays null, and is rebuilt on the next call, if hashing
	 * fails.
	 */
	private static String uniqueSdkId = null;

	/**
	 * Builds a device-specific string, hashes it with WorxCrypto and keeps the first 15 characters
	 * of the URL-safe Base64 text.
	 */
	public static String getUniqueSdkId(Context ctx)
	{
		if (uniqueSdkId != null)
			return(uniqueSdkId);

		String s = android.os.Build.FINGERPRINT;
		
		try
		{
			// Any failure reading the display just leaves those values out of the hashed string.
			WindowManager w = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display d = w.getDefaultDisplay();
			s += d.getWidth();
			s += d.getHeight();
			s += d.getPixelFormat();
		}
		catch (Exception e)
		{	
		}

		try
		{
			s += "_";
			// File.lastModified returns 0 when the path does not exist, so a missing directory
			// still adds a value here rather than throwing.
			s += new File("/data/data/com.android.launcher/lib").lastModified();
		}
		catch (Exception e)
		{
		}

		try
		{
			uniqueSdkId = Base64.encodeToString(WorxCrypto.performHash(256, s.getBytes()), Base64.URL_SAFE).substring(0, 15);
		}
		catch (Exception e)
		{
		}
		
		return (uniqueSdkId);
	}

	/**
	 * Returns the su process exit code, or -1 when su cannot start or any step throws.
	 */
	public static int su(String cmd)
	{
		int res = -1;
		Process process = null;
		try 
		{ 
			process = new ProcessBuilder("su").redirectErrorStream(true).start();
			DataOutputStream dos = new DataOutputStream(process.getOutputStream());
			dos.writeBytes(cmd+"\n"); 
			// Sending exit makes the root shell end after the command, so waitFor below can
			// return.
			dos.writeBytes("exit\n"); 
			dos.flush();
			dos.close();
			InputStream in = process.getInputStream();
			byte[] buf = new byte[1024];
			// Draining the merged output keeps the process from blocking on a full pipe before it
			// exits.
			while (in.read(buf) != -1)
			{
			}
			in.close();
			res = process.waitFor();
		} 
		catch (Throwable t) 
		{ 
		}
		finally
		{
			// Destroyed in every case, including after an exception.
			if (process != null)
				process.destroy();
		}
		return (res);
	}

	public static boolean isRooted(Context ctx)
	{
		return (PolicyCheck.isRooted(ctx));
	}

	/**
	 * Prefers an ID from a vendor API; a non-empty result is stored under "ActiveSyncId" and
	 * returned. Otherwise the stored value is returned. With neither, an ID is computed from
	 * getUniqueId on every call and is not stored.
	 */
	public static synchronized String getActiveSyncId(Context ctx)
	{
		String activeSyncId = null;

		if (Check.haveSamsungAPI(ctx))
		{
			activeSyncId = ExchangeActiveSync.getActiveSyncId(ctx);

			logger.d("Samsung ActiveSync="+activeSyncId);
		}
		else
		if (HtcMdmAvailabilityCheck.checkForHtcAPI())
		{
			IZpHtcMdmExecutor executor = HtcMdmExecutorLoader.load(ctx);
			if (executor != null)
			{
				try
				{
					Op_GetActiveSyncDeviceId op = executor.createOp_GetActiveSyncDeviceId();
					OpResult_GetActiveSyncDeviceId result = op.perform();
					// An HTC result counts only if the operation succeeded and returned a
					// non-empty string; any exception leaves activeSyncId null.
					if ((result.opWasSuccessful()) && (result.getResult_ActiveSyncDeviceId() != null) && (result.getResult_ActiveSyncDeviceId().length() > 0)) 
					{
						activeSyncId = result.getResult_ActiveSyncDeviceId();

						logger.d("HTC ActiveSync="+activeSyncId);
					}				
				}
				catch (Exception e)
				{
				}
			}
		}

		// Save/get from shared preferences
		String cachedActiveSyncId = null;
		SharedPreferences pref = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		cachedActiveSyncId = pref.getString("ActiveSyncId", null);

		// The literal text "null" is treated like a missing ID.
		if ((activeSyncId != null) && (!activeSyncId.equals("null")))
		{
			if ((cachedActiveSyncId == null) || (!cachedActiveSyncId.equals(activeSyncId)))
			{
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("ActiveSyncId", activeSyncId);
				edit.apply();
			}
			cachedActiveSyncId = activeSyncId;
		}
		else
		if (cachedActiveSyncId != null)
		{
			logger.d("Using cached ActiveSync="+cachedActiveSyncId);
		}
		else
		{
			activeSyncId = com.melveren.npcommon.util.ExchangeActiveSync.computeAndroidId(Util.getUniqueId(ctx));
			logger.d("ActiveSync="+activeSyncId);
			cachedActiveSyncId = activeSyncId;
		}

		return (cachedActiveSyncId);	
	}

	private static boolean haveManufacturerSerial(Context ctx)
	{
		return (Check.isSamsungAPIOnDevice(ctx));
	}

	/**
	 * Accepts only serials of 6 to 32 characters; others are logged and become null.
	 */
	private static String getManufacturerSerial(Context ctx)
	{
		String serial = null;

		if (Check.isSamsungAPIOnDevice(ctx))
		{
			serial = Device.getSerial(ctx);
		}

		if ((serial != null) && ((serial.length() < 6) || (serial.length() > 32)))
		{
			logger.w("Invalid serial number:["+serial+"]");
			serial = null;
		}

		return (serial);
	}

	/**
	 * Reads the ro.serialno system property through reflection, because SystemProperties is not
	 * public API. Values shorter than 6 characters are discarded.
	 */
	private static String getGenericSerial()
	{
		String serial = null;

		try
		{
			Class<?> c = Class.forName("android.os.SystemProperties");
			java.lang.reflect.Method get = c.getMethod("get", String.class);
			serial = (String) (get.invoke(c, "ro.serialno"));
			if ((serial != null) && (serial.length() < 6))
			{
				serial = null;
			}
		}
	    catch (Exception e)
	    {
	    	logger.w("android.os.SystemProperties.get() not found");
	    }

		return (serial);
	}

	/**
	 * Looks for a serial only when "MDM_SERIAL" is still empty, and stores any serial it finds
	 * there. When a serial is already stored, the local variable stays null, so this call returns
	 * null.
	 */
	private static synchronized String getSerial(Context ctx)
	{
		String serial = null;
		
		try
		{
			boolean deviceAlreadyEnrolled = false;
			SharedPreferences pref = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
			String cachedSerial = pref.getString("MDM_SERIAL", "");
			if (cachedSerial.isEmpty())
			{
				try
				{
					// If the enrollment state cannot be read, the device is treated as enrolled,
					// so the manufacturer serial is skipped and only the generic serial is tried.
					deviceAlreadyEnrolled = (WorkUtils.getDeviceId(ctx) != null) || MAMHelper.isAnyMAMAccountConfigured(ctx);

					logger.d("Fetching serial. Device already enrolled="+deviceAlreadyEnrolled);
				}
				catch (Throwable t)
				{
					deviceAlreadyEnrolled = true;
					logger.e("Could not get enrollment state", t);
				}

				// Use manufacturer provided serial number if allowed 
				if (!deviceAlreadyEnrolled)
				{
					if (haveManufacturerSerial(ctx))
					{
						serial = getManufacturerSerial(ctx);
						logger.d("Manufacturer serial:["+serial+"]");
					}
				}	
				
				// Use generic serial number if nothing else yet found
				if (serial == null)
				{
					serial = getGenericSerial();
					logger.d("Generic serial:["+serial+"]");
				}
				
				if (serial != null)
				{
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("MDM_SERIAL", serial);
					edit.apply();
				}	
			}
		}
		catch (Exception e)
		{
			logger.w("getSerial", e);
			serial = null;
		}

		return (serial);
	}

	/**
	 * Returns the current Wi-Fi MAC in upper case and stores it under "WIFIMAC" when it changed.
	 * If the live read fails, it returns the stored value, or null when nothing is stored.
	 */
	public static synchronized String getMAC(Context ctx)
	{
		String mac = null;

		try
		{
			WifiInfo wi;
			WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			wi = wm.getConnectionInfo();
			if (wi != null)
			{
				mac = wi.getMacAddress().toUpperCase();
			}
		}
		catch (Exception e)
		{
		}
		
		SharedPreferences pref = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		String cachedMac = pref.getString("WIFIMAC", "");
		if ((mac != null) && (!mac.equals(cachedMac)))
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("WIFIMAC", mac);
			// commit writes synchronously, unlike the apply calls used for other keys.
			edit.commit();
		}
		if ((mac == null) && (cachedMac.length() > 0))
		{	
			mac = cachedMac;
		}

		return (mac);
	}

	/**
	 * Returns the stored "MDM_UID", picking and storing one on first use. The cached value is
	 * revalidated on each call.
	 */
	public static synchronized String getUniqueId(Context ctx)
	{
		SharedPreferences pref = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		
		String cachedUID = pref.getString("MDM_UID", null);
		String uid;

		if (cachedUID == null)
		{
			// Enrollment is judged here with isMAMAccountMissing, while getSerial uses
			// isAnyMAMAccountConfigured.
			boolean deviceAlreadyEnrolled = (WorkUtils.getDeviceId(ctx) != null) || WorkUtils.isMAMAccountMissing(ctx) == false;

			// An unenrolled device with a manufacturer serial prefers the serial over the IMEI;
			// otherwise the IMEI comes first. The MAC is the last resort in both cases.
			if (!deviceAlreadyEnrolled && haveManufacturerSerial(ctx))
			{
				uid = getSerial(ctx);
				if (uid == null)
					uid = getIMEI(ctx);
			}
			else
			{
				uid = getIMEI(ctx);
				if (uid == null)
					uid = getSerial(ctx);
			}
			if (uid == null)
				uid = getMAC(ctx);

			if (uid != null)
			{
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("MDM_UID", uid);
				edit.apply();
				cachedUID = uid;
			}
			else
			{
				cachedUID = null;
			}
		}
		else
		{
			// Verify still valid, before returning.
			if (!cachedUID.equals(getManufacturerSerial(ctx)) &&
				!cachedUID.equals(getGenericSerial()) && 
				!cachedUID.equals(getIMEI(ctx)) && 
				!cachedUID.equals(getMAC(ctx))) 
			{
				// If the stored ID matches none of the current serials, IMEI or MAC, null is
				// returned; the stored preference is left in place.
				cachedUID = null;
			}
		}

		return (cachedUID);
	}
	
	/**
	 * Returns the telephony device ID, caching it under "IMEI" and falling back to the cache when
	 * the live read is null.
	 */
	public static synchronized String getIMEI(Context ctx)
	{
		String imei = null;

		try
		{
			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
    		if ((imei != null) && (imei.length() < 6))
    		{
    			imei = null;
    		}
		}
		catch (Exception e)
		{
    	}

		// On emulator-like models, a missing or all-zero ID is replaced by getUniqueSdkId, and
		// that value is not cached.
		if (((imei == null) || (imei.equals("000000000000000"))) && 
			(Build.MODEL.equals("FULL AOSP") || Build.MODEL.equals("sdk") || Build.MODEL.equals("generic") || (Build.MODEL.contains("Emulator"))))
		{
			imei = getUniqueSdkId(ctx);
		}
		else
		{
			SharedPreferences pref = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
			String cachedIMEI = pref.getString("IMEI", "");
			if ((imei != null) && (!imei.equals(cachedIMEI)))
			{
				if (cachedIMEI.isEmpty())
				{
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("IMEI", imei);
					edit.commit();
				}
				else if ((imei.length() == (cachedIMEI.length() + 1)) && (imei.startsWith(cachedIMEI)))
				{	
					imei = cachedIMEI;
					WorkUtils.setIgnoreNewIMEI(ctx, true);
				}
				else
				{
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("IMEI", imei);
					edit.commit();
				}
			}
			if ((imei == null) && (cachedIMEI.length() > 0))
			{	
				imei = cachedIMEI;
			}
		}

		return (imei);
	}
	
	/**
	 * Same read, store and fallback pattern as getMAC, for the Bluetooth adapter address under
	 * "BTMAC"; a device without an adapter gets only the stored value.
	 */
	public static synchronized String getBTMAC(Context ctx)
	{
		String mac = null;

		try
		{
			BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
			if (bt != null)
			{
				mac = bt.getAddress().toUpperCase();
			}
		}
		catch (Exception e)
		{
		}

		SharedPreferences pref = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
		String cachedMac = pref.getString("BTMAC", "");
		if ((mac != null) && (!mac.equals(cachedMac)))
		{
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("BTMAC", mac);
			edit.commit();
		}
		if ((mac == null) && (cachedMac.length() > 0))
		{	
			mac = cachedMac;
		}

		return (mac);
	}
	
	@SuppressWarnings("unchecked")
	public static void sendUnlockKeyStoreIntent(Context ctx)
	{
		logger.d("sendUnlockKeyStoreIntent");
		try
		{
			// Obtain the Credentials instance through reflection
			Class classeCredentials = Class.forName("android.security.Credentials");
			java.lang.reflect.Method getInstanceCredentials = classeCredentials.getMethod("getInstance");
			Object instanceCredentials = getInstanceCredentials.invoke(null);

			// Find and call unlock(Context) on it
			Class credentialsClass = Class.forName("android.security.Credentials");
	        Method[] methods = credentialsClass.getDeclaredMethods();
	        for (int i=0; i < methods.length; i++)
	        {
	            System.out.println(methods[i].toString());
	            if (methods[i].toString().equals("public void android.security.Credentials.unlock(android.content.Context)"))
	            {
	            	methods[i].invoke(instanceCredentials, ctx);
	            }
	        }
		}
		catch (Throwable t)
		{
			logger.e("", t);
		}
	}

	/**
	 * Replaces %EWUSER%, %EWDOMAIN% and %EWPASSWORD% with the stored login's parts and password,
	 * optionally XML-escaped for attribute values.
	 */
	public static String replaceVariables(Context ctx, String phrase, boolean encodeToXml)
	{
		SharedPreferences settings = ctx.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
		String zdmFullUser = settings.getString("user", "");
		String zdmUser = zdmFullUser;
		String zdmDomain = "";
		String zdmPassword = Pwd.get(ctx, settings);
		if (zdmPassword == null)
			zdmPassword = "";
		int at = zdmFullUser.indexOf("@");
		if (at >= 0)
		{
			zdmUser = zdmFullUser.substring(0, at);
			zdmDomain = zdmFullUser.substring(at + 1);
		}
		else
		{
			int slash = zdmFullUser.indexOf("\\");
			if (slash >= 0)
			{
				zdmDomain = zdmFullUser.substring(0, slash);
				zdmUser = zdmFullUser.substring(slash + 1);
			}
		}
		if (encodeToXml)
		{
			// quoteReplacement stops '$' or '\' in a value from being read as group references by
			// replaceAll.
			phrase = phrase.replaceAll("%EWUSER%",
				Matcher.quoteReplacement(appendQuotedXmlString(
					new StringBuffer(), zdmUser, true).toString()));
			phrase = phrase.replaceAll("%EWDOMAIN%",
				Matcher.quoteReplacement(appendQuotedXmlString(
					new StringBuffer(), zdmDomain, true).toString()));
			phrase = phrase.replaceAll("%EWPASSWORD%",
				Matcher.quoteReplacement(appendQuotedXmlString(
					new StringBuffer(), zdmPassword, true).toString()));
		}
		else
		{
			phrase = phrase.replaceAll("%EWUSER%", Matcher.quoteReplacement(zdmUser));
			phrase = phrase.replaceAll("%EWDOMAIN%", Matcher.quoteReplacement(zdmDomain));
			phrase = phrase.replaceAll("%EWPASSWORD%", Matcher.quoteReplacement(zdmPassword));
		}

		return phrase;
	}

	/**
	 * Appends s escaped for XML text or, when for_attribute is set, for attribute values. A null
	 * or empty s leaves sb unchanged.
	 */
	public static StringBuffer appendQuotedXmlString(StringBuffer sb, String s, boolean for_attribute) 
	{
		if (s == null)
			return sb;
		final int length = s.length();
		if (length == 0)
			return sb;
		
		boolean doNotQuote = true;
		// The first pass only decides whether any escaping is needed, stopping at the first
		// character that needs it. It throws for any character below 0x20, including tab and
		// newline.
		for (int i = 0; i != length; i++) {
			final char c = s.charAt(i);
			if (c < 0x20) {
				throw new IllegalArgumentException("No control character is allowed in XML");
			}
			if (c <= '>')
			{
				switch (c)
				{
				case '<':
				case '>':
				case '&':
					doNotQuote = false;
					break;

				case '\'':
				case '"':
					if (for_attribute)
					{
						doNotQuote = false;
					}
					break;
				}
			}
			if (!doNotQuote)
				break;
		}
		// On this path the string is appended unchanged, so non-ASCII characters are not turned
		// into references. Likewise "it's" with for_attribute false stays as is.
		if (doNotQuote)
		{
			sb.append(s);
		} 
		else 
		{
			// The second pass escapes each character; for example "a<b" becomes "a&lt;b", and with
			// for_attribute a quote becomes "&quot;".
			for (int i = 0; i < length; i++) 
			{
				char c = s.charAt(i);

				switch (c)
				{
				case '"':
					if (for_attribute)
					{
						sb.append("&quot;");
					}
					else
					{
						sb.append(c);
					}
					break;

				case '\'':
					if (for_attribute)
					{
						sb.append("&apos;");
					}
					else
					{
						sb.append(c);
					}
					break;

				case '<':
					sb.append("&lt;");
					break;

				case '>':
					sb.append("&gt;");
					break;
					
				case '&':
					sb.append("&amp;");
					break;
					
				default:
					if ((c >= 0x20) && (c < 0x80)) 
					{
						sb.append(c);
					} 
					else if (c > 0x9F)
					{
						// Non-ASCII chars become decimal references, so 'é' (0xE9) becomes
						// "&#233;". The range 0x80..0x9F throws.
						sb.append("&#").append((int) c).append(';');
					} 
					else
					{
						throw new IllegalArgumentException("No control character is allowed in XML");
					}
				}
			}
		}
		
		return sb;
	}
	
	// vérifier si entrée char est nombre
	public static boolean isInputStringNumber(String info) {		
		Pattern pattern = Pattern.compile("[0-9]*");  
		Matcher matchResult = pattern.matcher(info);  		

		return matchResult.matches();
	}
	
	// vérifier si entrée char est valid
	public static boolean isInputValid(String patString, String info) {		
		Pattern pattern = Pattern.compile(patString);  
		Matcher matchResult = pattern.matcher(info);  		

		return matchResult.matches();
	}
	
	/**
	 * Throws only on the main thread; a thread without a Looper has myLooper null and passes.
	 */
	public static void mustBeBackground()
	{
		if (Looper.getMainLooper() == Looper.myLooper())
		{
			throw new RuntimeException("This must not called from the UI thread.");
		}
	}

	public static String getBasebandVersion()
	{
		// API 14 and later use Ics, older levels use AdminUtil.
		return ((Util.SDK_VERSION >= ICS)? Ics.getBasebandVersion() : AdminUtil.getBasebandVersion());
	}
	
	static public boolean isSDCardAvailable()
	{
		// Only the fully mounted state counts, so read-only media gives false.
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? true : false);
	}
	
	static public boolean isSDCardRemoved()
	{
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED) ? true : false);
	}
	
	/**
	 * Maps the telephony network type to a display label. UNKNOWN uses the localized string, and
	 * any unlisted type, such as NETWORK_TYPE_1xRTT, gives "Unknown value (7)".
	 */
	public static String getReseau(Context context)
	{
		final TelephonyManager mTelephonyManager = getTelephonyManager(context);
		String typeReseau;

		int valReseau = mTelephonyManager.getNetworkType();
		switch (valReseau)
		{
			case TelephonyManager.NETWORK_TYPE_CDMA: typeReseau = "3G"; break;
			case TelephonyManager.NETWORK_TYPE_EDGE: typeReseau = "EDGE"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: typeReseau = "3G"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: typeReseau = "3G"; break;
			case TelephonyManager.NETWORK_TYPE_GPRS: typeReseau = "GPRS"; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA: typeReseau = "3.5G"; break;
			case TelephonyManager.NETWORK_TYPE_HSPA: typeReseau = "3G"; break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: typeReseau = "3G"; break;
			case TelephonyManager.NETWORK_TYPE_UMTS: typeReseau = "UMTS"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B: typeReseau = "3G"; break;
			case TelephonyManager.NETWORK_TYPE_HSPAP: typeReseau = "3.5G"; break;
			case TelephonyManager.NETWORK_TYPE_LTE: typeReseau = "4G"; break;
			// Unknown 
			case TelephonyManager.NETWORK_TYPE_UNKNOWN: 
			default: 
			{
				if (valReseau == TelephonyManager.NETWORK_TYPE_UNKNOWN)
				{
					typeReseau = context.getString(R.string.networkTypeUnknown);
				}
				else
				{
					typeReseau = "Unknown value (" + valReseau + ")";
				}
				break;
			}
		}
		
		return typeReseau;
	}
	
	/**
	 * Returns the raw device ID, without the validation, caching and emulator handling done by
	 * getIMEI.
	 */
	public static String getNumIMEI(Context context)
	{
		final TelephonyManager mTelephonyManager = getTelephonyManager(context);
		
		return mTelephonyManager.getDeviceId();
	}
	
	public static String getOperator(Context context)
	{
		final TelephonyManager mTelephonyManager = getTelephonyManager(context);
		
		return mTelephonyManager.getNetworkOperatorName();
	}
	
	public static WifiManager getManagerWifi(Context context)
	{
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	public static TelephonyManager getTelephonyManager(Context context)
	{
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public static String getAppVersion()
	{
		return KernelService.ewVersion;
	}
	
	public static String getAppRevision()
	{
		return String.valueOf(KernelService.ewRevision);
	}
	
	/**
	 * Strips at most one slash from each end: "/a/b/" gives "a/b", "//x" gives "/x", and "/" gives
	 * "".
	 */
	public static String removeLeadingAndEndingSlash(String str)
	{
		String result = str;
		
		if (str == null)
		{
			return null;
		}
		
		// If the string has a leading slash, remove it.
		if (str.length() > 0 && str.charAt(0) == '/')
		{
			result = str.substring(1);
		}
		
		// If the string has an ending slash, remove it.
		if (result.length() > 0 && result.charAt(result.length() - 1) == '/')
		{
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}
}

package com.tellelin.avenger.configuration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.compatibility.Honeycomb;
import com.tellelin.avenger.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.avenger.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.avenger.htcmdm.HtcMdmAvailabilityCheck;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.Container;
import com.tellelin.avenger.samsungmdm.Kiosk;
import com.tellelin.avenger.samsungmdm.Security;
import com.tellelin.avenger.samsungmdm.Version;
import com.tellelin.avenger.sonymdm.SecureSD;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.CRC32;

public class DeviceInfo {
	static Logger logger = Logger.getLogger("DeviceInfo");
    private static TelephonyManager telManager; 
    private static boolean touchdownFound;
    private static String xDpi;
    private static String yDpi;
    private static String screenWidth = null;
    private static String screenHeight = null;
    private static String screenColors = null;
    private static String screenSize = null;
    private static Long appSignatureHash = null;
    
    public DeviceInfo(TelephonyManager tm) {
    	telManager = tm;
    }
    
    // Retrieve information and build inventory list
    @SuppressWarnings("deprecation")
	public InventoryServiceHandler information(Context ctx) {
    	
    	ArrayList<InventoryCommand> cmd = new ArrayList<InventoryCommand>();
		
    	// Inventory
    	cmd.add(new InventoryCommand(1, android.os.Build.MODEL));
    	cmd.add(new InventoryCommand(2, "Android"));
    	cmd.add(new InventoryCommand(3, android.os.Build.VERSION.RELEASE));
    	
    	//IMEI
    	cmd.add(new InventoryCommand(4, Util.getIMEI(ctx)));
    	
    	
    	// Software Version
    	cmd.add(new InventoryCommand(6, KernelService.ewVersion));
    	cmd.add(new InventoryCommand(7, "" + KernelService.ewRevision));
    	
    	// IMSI
    	cmd.add(new InventoryCommand(10, getNumIMSI()));
    	
    	// ICCID
    	cmd.add(new InventoryCommand(60, getNumICCID()));
    	
    	// Carrier
    	cmd.add(new InventoryCommand(11, getCurrentCarrier()));
    	
    	// Current MCC and MNC
    	cmd.add(new InventoryCommand(41, getCurrentMcc()));
    	cmd.add(new InventoryCommand(42, getCurrentMnc()));
    	
    	// SIM carrier, MCC and MNC
    	cmd.add(new InventoryCommand(43, getSimCarrier()));
    	cmd.add(new InventoryCommand(44, getSimMcc()));
    	cmd.add(new InventoryCommand(45, getSimMnc()));
    	
    	// App Signature Hash
    	Long signature = getSignatureHash(ctx);
    	if (signature != null)
    		cmd.add(new InventoryCommand(9, signature.toString()));
    	
    	// Has Samsung API
    	boolean haveSamsungAPI =  Check.haveSamsungAPI(ctx);
    	cmd.add(new InventoryCommand(53, haveSamsungAPI ? "1" : "0"));
    	
    	// Samsung Version 
    	if (Check.isSamsungAPIOnDevice(ctx)) { 	
    		cmd.add(new InventoryCommand(54, Version.getSdkVersion(ctx)));
    	}
        
    	// Samsung Kiosk Mode
    	if (haveSamsungAPI && Version.getSdkVersionInt(ctx) >= 3) {
        	cmd.add(new InventoryCommand(64, Kiosk.isEnabled(ctx) ? "1" : "0"));
        }
    	
    	// Have Knox API
    	boolean haveKnoxAPI =  Check.haveKnoxAPI(ctx);
    	cmd.add(new InventoryCommand(62, haveKnoxAPI ? "1" : "0"));
    	
    	// Have Container
    	if (haveKnoxAPI) {
    		cmd.add(new InventoryCommand(70, Container.exists(ctx) ? "1" : "0"));
    	}
    	
    	// Knox Version 
    	if (Check.isKnoxAPIOnDevice(ctx)) {
    		cmd.add(new InventoryCommand(63, Version.getKnoxVersion(ctx)));
    	}
    	
    	// Have Amazon API
    	cmd.add(new InventoryCommand(68, com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctx) ? "1" : "0")); 
        
    	// Have Sony API
    	boolean haveSonyAPI = com.tellelin.avenger.sonymdm.Check.haveSonyAPI(ctx);
    	cmd.add(new InventoryCommand(71, haveSonyAPI ? "1" : "0")); 
        
    	// Sony Version
    	if (haveSonyAPI) {  
    		cmd.add(new InventoryCommand(72, com.tellelin.avenger.sonymdm.Version.getSdkVersion(ctx)));
    	}
    	
    	// Have Htc API
    	if (HtcMdmAvailabilityCheck.checkForHtcAPI()) {
    		IZpHtcMdmExecutor htcExec = HtcMdmExecutorLoader.load(ctx);
    		cmd.add(new InventoryCommand(57, htcExec == null ? "0": "1"));
    		if (HtcMdmExecutorLoader.getVersion(ctx) != null)
    			cmd.add(new InventoryCommand(58, HtcMdmExecutorLoader.getVersion(ctx)));
    	}
    	else
    		cmd.add(new InventoryCommand(57, "0"));
    	
    	// Is Touchdown installed, and return settings
    	touchdownFound = (TouchDownActivate.getTDPackageName(ctx) != null);
    	cmd.add(new InventoryCommand(50, touchdownFound ? "1" : "0"));
        if (touchdownFound) {
            // if no configuration xml/action for TD is still pending,
            // request TD settings and wait for them with timeout
            if (KernelService.cptXmlAndActionTDStillCurrent > 0)
            	SHTP.Sleep(1000);
            if (KernelService.cptXmlAndActionTDStillCurrent <= 0) {
            	@SuppressWarnings("unused")
                TouchDownActivate getTDets = new TouchDownActivate(ctx, TouchDownActivate.GET_SETTINGS);
            	int cpt = 0;
            	do {
            		cpt++;
            		SHTP.Sleep(1000);
            	} while (cpt != 5 && TouchDownActivate.getSettings == null);
            	if (TouchDownActivate.getSettings == null) // always send a xml even empty
            		TouchDownActivate.getSettings = "";
            	logger.d("xml td settings " + TouchDownActivate.getSettings);
            	cmd.add(new InventoryCommand(51, TouchDownActivate.getSettings));
            }
            else {
            	logger.d("XML configuration or action pending");
            }
        }
        else  
        	cmd.add(new InventoryCommand(51, ""));
    	
    	// Phone Number
    	String msisdn = getPhoneNumber();
    	if (msisdn != null)
    		cmd.add(new InventoryCommand(46, msisdn));
    	
    	// MAC Addresses 
    	String wifiMac = Util.getMAC(ctx);
    	if (wifiMac != null)
    		cmd.add(new InventoryCommand(48, wifiMac));
    	String btMac = Util.getBTMAC(ctx);
    	if (btMac != null)
    		cmd.add(new InventoryCommand(73, btMac));

    	// Baseband
    	String radio = Util.getBasebandVersion();
    	if (radio != null)
    		cmd.add(new InventoryCommand(56, radio));
    	
    	// CPU Type
    	cmd.add(new InventoryCommand(12, Build.CPU_ABI));
    	
    	// Total and available Memory
    	MemInfo memInfo = get_meminfo();
    	if (memInfo != null) {
    		cmd.add(new InventoryCommand(14, "" + ((long) memInfo.total * 1024)));
    		cmd.add(new InventoryCommand(17, "" + ((long) memInfo.available * 1024)));
    	}
    	
    	// Firmware
    	cmd.add(new InventoryCommand(16, android.os.Build.DISPLAY));
    	
    	// Screen Resolution
    	if (screenWidth == null) {
	        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        DisplayMetrics metrics = new DisplayMetrics();
	        display.getMetrics(metrics);
	        metrics.widthPixels = fixVirtualKeys(metrics.widthPixels);
	        metrics.heightPixels = fixVirtualKeys(metrics.heightPixels);
	        if (metrics.widthPixels > metrics.heightPixels) {
	        	int tmpX = metrics.widthPixels;
	        	metrics.widthPixels = metrics.heightPixels;
	        	metrics.heightPixels = tmpX;
	        	float tmpD = metrics.xdpi;
	        	metrics.xdpi = metrics.ydpi;
	        	metrics.ydpi = tmpD;
	        }
	        xDpi = "" + Math.round(metrics.xdpi);
	        yDpi = "" + Math.round(metrics.ydpi);
	        screenWidth = "" + metrics.widthPixels;
	        screenHeight = "" + metrics.heightPixels;
	
	        PixelFormat pf = new PixelFormat();
	        PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pf);
	        screenColors = "" + (long)Math.pow(2, pf.bitsPerPixel);
	        
	        Double screenWidthInches = new Double(metrics.widthPixels).doubleValue() / metrics.xdpi;
	        Double screenHeightInches = new Double(metrics.heightPixels).doubleValue() / metrics.ydpi;
	        screenSize = "" + 
		        	(Math.rint(Math.sqrt(screenWidthInches * screenWidthInches + 
		        						 screenHeightInches * screenHeightInches) * 10) / 10.0);
    	}
    	cmd.add(new InventoryCommand(21, screenWidth));
    	cmd.add(new InventoryCommand(22, screenHeight));
    	cmd.add(new InventoryCommand(23, screenColors));
    	cmd.add(new InventoryCommand(52, screenSize));
    	cmd.add(new InventoryCommand(66, xDpi));
    	cmd.add(new InventoryCommand(67, yDpi));

        // Get memory in the "/data/data/<packagename>"
		String localdir = Environment.getDataDirectory().getAbsolutePath() + "/data/" + Util.getPackageName(ctx);
		StatFs dataFs = new StatFs(localdir); 
		cmd.add(new InventoryCommand(15, "" + (((long)dataFs.getAvailableBlocks()) * dataFs.getBlockSize())));
		cmd.add(new InventoryCommand(18, "" + (((long)dataFs.getBlockCount()) * dataFs.getBlockSize())));
    	
    	// Get SD card memory
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs sdFs = new StatFs(sd);
		if (sdFs.getBlockCount() > 0) {
			cmd.add(new InventoryCommand(27, sd));
			cmd.add(new InventoryCommand(28, "" + (((long)sdFs.getBlockCount()) * sdFs.getBlockSize())));
			cmd.add(new InventoryCommand(29, "" + (((long)sdFs.getAvailableBlocks()) * sdFs.getBlockSize())));
		}
    	
    	// Battery Level and Plugged
    	BatteryWatcher.get(ctx);
		if (BatteryWatcher.percent >= 0)
			cmd.add(new InventoryCommand(24, "" + BatteryWatcher.percent));
		if (BatteryWatcher.plugged >= 0)
			cmd.add(new InventoryCommand(26, "" + Math.min(1, BatteryWatcher.plugged)));
					
    	// Rooted and version
		cmd.add(new InventoryCommand(36, Util.isRooted(ctx) ? "1" : "0"));
    	cmd.add(new InventoryCommand(38, "" + Util.SDK_VERSION));

    	// Activesync Id
		String activeSyncId = Util.getActiveSyncId(ctx);
		if (activeSyncId != null)
			cmd.add(new InventoryCommand(40, activeSyncId));
		
    	// Is Storage encrypted
		boolean bEncrypted =false;
		if (Util.SDK_VERSION >= 11) 
			bEncrypted = Honeycomb.honeycombIsStorageEncryptionActive(ctx);
		if (!bEncrypted && Check.haveSamsungAPI(ctx)) 
			bEncrypted = Security.isEncrypted(ctx, 1);
		cmd.add(new InventoryCommand(47, bEncrypted ? "1" : "0"));

    	// Is SD Card encrypted, have encryption API
		if (Check.haveSamsungAPI(ctx)) {
			cmd.add(new InventoryCommand(59, Security.isEncrypted(ctx, 2) ? "1" : "0"));
		} else if (com.tellelin.avenger.sonymdm.Check.haveSonyAPI(ctx)) {
			cmd.add(new InventoryCommand(59, SecureSD.isEncrypted(ctx) ? "1" : "0"));
		}
		
    	// Is Active Sync password set
		cmd.add(new InventoryCommand(49, AdminUtil.isActivePasswordSufficient(ctx) ? "1" : "0"));
				
    	// Is ZSA Policy Installed
		cmd.add(new InventoryCommand(61, Cert.hasZsaPolicy(ctx) ? "1" : "0"));
		
		// Top level inventory command
    	InventoryServiceHandler inventor = new InventoryServiceHandler(new InventoryCommand(1));
    	
        inventor.setCmdList(cmd);
    	return inventor;
    }   

    public String getNumIMSI() {
        return telManager.getSubscriberId();
    } 
    
    public String getNumICCID() {
        return telManager.getSimSerialNumber();
    } 
    
    public String getSimCarrier() {
        return telManager.getSimOperatorName();
    } 
    
    private String getSimMcc() {
    	String mcc = "";
    	try {
    		mcc = telManager.getSimOperator();
    		if (!mcc.equals("")) {
    			mcc = mcc.substring(0, 3);
    		}
    	} catch (Exception e) {
    		
    	}
    	return mcc;
    }
    
    private String getSimMnc() {
    	String mnc = "";
    	try {
    		mnc = telManager.getSimOperator();
    		if (!mnc.equals("")) {
    			mnc = mnc.substring(3);
    		}
    	} catch (Exception e) {
    		
    	}
    	return mnc;
    }
    
    private String getCurrentCarrier() {
        return telManager.getNetworkOperatorName();
    } 
    
    private String getCurrentMcc() {
    	String mcc = "";
    	try {
    		mcc = telManager.getNetworkOperator();
    		if (!mcc.equals("")) {
    			mcc = mcc.substring(0, 3);
    		}
    	} catch (Exception e) {
    		
    	}
    	return mcc;
    }
    
    private String getCurrentMnc() {
    	String mnc = "";
    	try {
    		mnc = telManager.getNetworkOperator();
    		if (!mnc.equals("")) {
    			mnc = mnc.substring(3);
    		}
    	} catch (Exception e) {
    		
    	}
    	return mnc;
    }

    private String getPhoneNumber() {
    	try {
	    	String ret = telManager.getLine1Number();
	    	if (ret == null || ret.length() <= 0)
	    		return null;
	    	return ret;
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    private class MemInfo {
    	int total = 0;
    	int available = 0;
    }
    private MemInfo get_meminfo() {
        MemInfo info;
    	try {
			Scanner scan_file = new Scanner(new File("/proc/meminfo"));
			boolean foundTotal = false, foundFree = false, foundCached = false;
			info = new MemInfo();
			while (!foundTotal || !foundFree || !foundCached) {
				String line = scan_file.nextLine().toLowerCase();
				if (line.startsWith("memtotal:")) {
					Scanner scan_line = new Scanner(line);
					scan_line.next();
					info.total = Integer.parseInt(scan_line.next());
					foundTotal = true;
				} else if (line.startsWith("memfree:")) {
					Scanner scan_line = new Scanner(line);
					scan_line.next();
					info.available += Integer.parseInt(scan_line.next());
					foundFree = true;
				} else if (line.startsWith("cached:")) {
					Scanner scan_line = new Scanner(line);
					scan_line.next();
					info.available += Integer.parseInt(scan_line.next());
					foundCached = true;
				}
			}
			scan_file.close();
	    } catch (Exception e) {
	    	info = null;
		}
		return info;
    }
    
    private int fixVirtualKeys(int size) {
		if (size == 504 || size == 552)
			size = 600;
		else if (size == 704 || size == 752)
			size = 800;
		else if (size == 1184 || size == 1196 || size == 1232)
			size = 1280;
		else if (size == 928 || size == 976)
			size = 1024;
		else if (size == 1776)
			size = 1920;
				
    	return size;
    }
    
    @SuppressWarnings("deprecation")
	private Long getSignatureHash(Context ctx) {
    	if (appSignatureHash != null)
    		return appSignatureHash;
    	
    	Signature[] sigs;
    	try {
    		sigs = ctx.getPackageManager().getPackageInfo(Util.getPackageName(ctx), PackageManager.GET_SIGNATURES).signatures;
    	} catch (Exception e) {
    		logger.e("", e);
			return null;
		}
    	if (sigs.length == 0)
    		return null;
    	
		CRC32 hash = new CRC32();
		hash.update(sigs[0].toByteArray());
		appSignatureHash = hash.getValue();
    	return appSignatureHash;
    }
    
}

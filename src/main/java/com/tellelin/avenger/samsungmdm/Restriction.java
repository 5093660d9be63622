/*
 * Pushes a device restriction policy to Samsung's enterprise policy service, with a fresh policy
 * object doing nothing until fields are set. apply reads each non-null field of a Restriction,
 * calls the matching RestrictionPolicy, ApplicationPolicy, LocationPolicy, PhoneRestrictionPolicy
 * or RoamingPolicy setter, and sends refusals to error, which only logs them. After the base
 * settings, it hands the same cfg to the version-gated helpers. apply writes back into cfg, so a
 * caller that reuses the object afterwards sees the rewritten tethering and limit values.
 * selectiveWipe builds a mostly permissive cfg and runs it through apply.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.RoamingPolicy;
import android.app.enterprise.VpnPolicy;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;

import java.util.List;

/**
 * A restriction policy in which a null field leaves that setting unchanged. apply logs refused
 * settings rather than throwing, so one failure does not stop the rest.
 */
public class Restriction {
	/**
	 * Shared by every static method here through error, so all refusal warnings go to this one
	 * named logger.
	 */
	final static Logger logger = Logger.getLogger("samsungmdm.Restriction");
	// keywords of the screen capture applications toggled on old SDK versions
	private static final String[] SCREEN_CAPTURE_APPS_KEYWORDS = {"screen", "capture" };
	
	/**
	 * Each Boolean is three-state: null skips the setting, true allows it and false restricts it,
	 * and unboxing happens only after the null check.
	 */
	public Boolean allowAndroidBrowser;
	public Boolean allowAndroidMarket;
	public Boolean allowBackgroundData;
	public Boolean allowBackup;
	public Boolean allowBluetooth;
	public Boolean allowBluetoothTethering;
	public Boolean allowCamera;
	public Boolean allowCellularData;
	public Boolean allowClipboard;
	public Boolean allowFactoryReset;
	public Boolean allowHomeKey;
	public Boolean allowLocation;
	public Boolean allowMicrophone;
	public Boolean allowMockLocation;
	public Boolean allowNFC;
	public Boolean allowNonMarketApps;
	public Boolean allowScreenCapture;
	public Boolean allowSdCard;
	public Boolean allowSettingsChanges;
	public Boolean allowTethering;
	public Boolean allowUsbDebugging;
	public Boolean allowUsbMassStorage;
	public Boolean allowUsbMediaPlayer;
	public Boolean allowUsbTethering;
	public Boolean allowVoiceDialer;
	public Boolean allowWiFi;
	public Boolean allowWiFiTethering;
	public Boolean allowYouTube;
	/**
	 * Only apply's data-call limit step reads these three, treating null or any value of zero or
	 * less as no limit, and it overwrites them in cfg.
	 */
	public Long limitByDay;
	public Long limitByWeek;
	public Long limitByMonth;
	public Boolean allowRoamingData;
	public Boolean allowRoamingPush;
	public Boolean allowRoamingSync;
	/**
	 * apply's own body never reads this field or any declared after it; they reach the device only
	 * as part of cfg passed to the version-gated helpers.
	 */
	public Boolean allowOTAUpgrade;
	public Boolean allowPowerOff;
	public Boolean allowRoamingVoiceCalls;
	public Boolean allowUsbHostStorage;
	public Boolean allowWifiDirect;
	public Boolean allowOnlySecureConnections;
	public Boolean allowAndroidBeam;
	public Boolean allowAudioRecord;
	public Boolean allowVideoRecord;
	public Boolean allowSBeam;
	public Boolean allowSVoice;
	public Boolean allowClipboardShare;
	public Boolean allowStopSystemApp;
	public Boolean allowEnforceMultifactorAuthentication;
	public Boolean allowUserPolicyChanges;
	public Boolean allowEnforceAuthForContainer;
	public Boolean allowDateTimeChangeEnabled;
	public Boolean allowEnableTimaKeystore;
	public Boolean allowEnableODETrustedBootVerification;
	public Boolean allowEnableGoogleApps;
	public Boolean allowEnableRebootBanner;
	public Boolean allowMoveAppsToContainer;
	public Boolean allowAuthenticationSmartCardEmail;
	public Boolean allowAuthenticationSmartCardBrowser;
	public Boolean allowImportFiles;
	public Boolean allowCCMode;
	public Boolean allowExportFiles;
	public Boolean allowUseSecureKeypad;
	public Boolean allowIncomingMms;
	public Boolean allowIncomingSms;
	public Boolean allowOutgoingMms;
	public Boolean allowOutgoingSms;
	public Boolean allowShareList;
	public Boolean allowEnableAuditLog;
	public Boolean allowEnableAuthentication;
	public Boolean allowUserAddProfiles;
	public Boolean allowWifiStateChangeAllowed;
	
	/**
	 * Leaves every field null, so each of apply's own steps skips until fields are assigned.
	 */
	public Restriction() {}
	
	/**
	 * Applies cfg in a fixed order and mutates it: tethering sub-fields and data limits are
	 * rewritten. Version-gated groups run last, and each runs when the device version reaches its
	 * threshold, so newer devices also get every earlier group.
	 */
	public static void apply(Context ctx, Restriction cfg)
	{
		
		// The service is looked up by its string name and cast. getSystemService returns null for
		// an unknown name, and the next line would then throw.
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager)ctx.getSystemService("enterprise_policy");  
		RestrictionPolicy rp = edm.getRestrictionPolicy();
		ApplicationPolicy ap = edm.getApplicationPolicy();
		PhoneRestrictionPolicy prp = edm.getPhoneRestrictionPolicy();
		RoamingPolicy rop = edm.getRoamingPolicy();
		VpnPolicy vp = edm.getVpnPolicy();
		// vp is used only by the version-4 helper, and lp only by the location step.
		LocationPolicy lp = edm.getLocationPolicy();

		// Scratch pair reused by every block: each sets restriction to the label that error will
		// log before it can be used.
		String restriction;
		Boolean value; 
		
		// these ones must be set first
		
		value = cfg.allowTethering;
		restriction = "allowTethering";
		// The sub-field override below runs even when setTethering is refused, because it depends
		// only on the requested value.
		if(value != null) {
			if(!rp.setTethering(value)) error(restriction, value);
			// Turning tethering off overrides any per-type value in cfg, so Bluetooth, USB and
			// Wi-Fi tethering are then applied as off below.
			if(!value) {
				// These writes land in the caller's object, not a copy, so cfg reads false for all
				// three after apply returns.
				cfg.allowBluetoothTethering = false;
				cfg.allowUsbTethering = false;
				cfg.allowWiFiTethering = false;
			}
		}

		value = cfg.allowBackgroundData;
		restriction = "allowBackgroundData";
		if(value != null) {
			if(!rp.setBackgroundData(value)) error(restriction, value);
		}
		
		value = cfg.allowBackup;
		restriction = "allowBackup";
		if(value != null) {
			if(!rp.setBackup(value)) error(restriction, value);
		}
		
		value = cfg.allowBluetooth;
		restriction = "allowBluetooth";
		if(value != null) {
			if(!rp.allowBluetooth(value)) error(restriction, value);
		}

		// Runs after the tethering block, so with allowTethering false this reads the forced false
		// whatever the caller set.
		value = cfg.allowBluetoothTethering;
		restriction = "allowBluetoothTethering";
		if(value != null) {
			if(!rp.setBluetoothTethering(value)) error(restriction, value);
		}
		
		value = cfg.allowBackgroundData;
		restriction = "allowBackgroundData";
		if(value != null) {
			if(!rp.setBackgroundData(value)) error(restriction, value);
		}
		
		value = cfg.allowCamera;
		restriction = "allowCamera";
		if(value != null) {
			if(!rp.setCameraState(value)) error(restriction, value);
		}
		
		value = cfg.allowCellularData;
		restriction = "allowCellularData";
		if(value != null) {
			if(!rp.setCellularData(value)) error(restriction, value);
		}

		value = cfg.allowClipboard;
		restriction = "allowClipboard";
		if(value != null) {
			if(!rp.setClipboardEnabled(value)) error(restriction, value);
		}

		value = cfg.allowFactoryReset;
		restriction = "allowFactoryReset";
		if(value != null) {
			if(!rp.allowFactoryReset(value)) error(restriction, value);
		}
		
		value = cfg.allowHomeKey;
		restriction = "allowHomeKey";
		if(value != null) {
			if(!rp.setHomeKeyState(value)) error(restriction, value);
		}

		value = cfg.allowLocation;
		restriction = "allowLocation";
		if (value != null) {
			// Location is switched per provider. A null provider list changes nothing, and each
			// refused provider is logged separately.
			List<String> providers = lp.getAllLocationProviders();
			if (providers != null) {
				for (String provider : providers) {
					if (!lp.setLocationProviderState(provider, value)) {
						error(restriction + " " + provider, value);
					}
				}
			}
		}
		
		value = cfg.allowMicrophone;
		restriction = "allowMicrophone";
		if(value != null) {
			if(!rp.setMicrophoneState(value)) error(restriction, value);
		}
		
		value = cfg.allowMockLocation;
		restriction = "allowMockLocation";
		if(value != null) {
			if(!rp.setMockLocation(value)) error(restriction, value);
		}
		
		value = cfg.allowNFC;
		restriction = "allowNFC";
		if(value != null) {
			if(!rp.setEnableNFC(value)) error(restriction, value);
		}

		value = cfg.allowNonMarketApps;
		restriction = "allowNonMarketApps";
		if(value != null) {
			if(!rp.setAllowNonMarketApps(value))
				error(restriction, value);
		}
		
		value = cfg.allowScreenCapture;
		restriction = "allowScreenCapture";
		if(value != null) {
			if(!rp.setScreenCapture(value)) error(restriction, value);
			// On platform versions below 14, apps matching the keywords are also switched, and
			// this runs whether or not setScreenCapture succeeded.
			if (Util.SDK_VERSION < 14) {
			    Apps.setEnabled(ctx, SCREEN_CAPTURE_APPS_KEYWORDS, value);
			}
		}
		
		value = cfg.allowSdCard;
		restriction = "allowSdCard";
		if(value != null) {
			if(!rp.setSdCardState(value)) error(restriction, value);
		}
		
		value = cfg.allowSettingsChanges;
		restriction = "allowSettingsChanges";
		if(value != null) {
			if(!rp.allowSettingsChanges(value)) error(restriction, value);
		}

		value = cfg.allowBackgroundData;
		restriction = "allowBackgroundData";
		if(value != null) {
			if(!rp.setBackgroundData(value)) error(restriction, value);
		}
		
		value = cfg.allowUsbDebugging;
		restriction = "allowUsbDebugging";
		if(value != null) {
			if(!rp.setUsbDebuggingEnabled(value)) error(restriction, value);
		}
		
		value = cfg.allowUsbMassStorage;
		restriction = "allowUsbMassStorage";
		if(value != null) {
			if(!rp.setUsbMassStorage(value)) error(restriction, value);
		}
		
		value = cfg.allowUsbMediaPlayer;
		restriction = "allowUsbMediaPlayer";
		if(value != null) {
			// Kies availability follows the media player setting, but its result is not checked.
			rp.setUsbKiesAvailability(value);
			// Only this result decides whether a failure is logged under allowUsbMediaPlayer.
			if(!rp.setUsbMediaPlayerAvailability(value)) error(restriction, value);
		}
		
		value = cfg.allowUsbTethering;
		restriction = "allowUsbTethering";
		if(value != null) {
			if(!rp.setUsbTethering(value)) error(restriction, value);
		}
		
		value = cfg.allowWiFi;
		restriction = "allowWiFi";
		if(value != null) {
			if(!rp.allowWiFi(value)) error(restriction, value);
		}

		value = cfg.allowWiFiTethering;
		restriction = "allowWiFiTethering";
		if(value != null) {
			if(!rp.setWifiTethering(value)) error(restriction, value);
		}

		// These application toggles return no result here, so nothing is logged for them.
		if (cfg.allowAndroidBrowser != null) {
			// Already known non-null here, so auto-unboxing cannot throw.
			if(cfg.allowAndroidBrowser) ap.enableAndroidBrowser();
			else ap.disableAndroidBrowser();
		}
		
		if (cfg.allowAndroidMarket != null) {
			if(cfg.allowAndroidMarket) ap.enableAndroidMarket();
			else ap.disableAndroidMarket();
		}

		if (cfg.allowVoiceDialer != null) {
			if(cfg.allowVoiceDialer) ap.enableVoiceDialer();
			else ap.disableVoiceDialer();
		}
		
		if (cfg.allowYouTube != null) {
			if(cfg.allowYouTube) ap.enableYouTube();
			else ap.disableYouTube();
		}
		
		// A missing or non-positive limit becomes Long.MAX_VALUE, meaning no limit for that
		// period. The limit is enabled only if at least one period is real. For example, day=-1,
		// week=500, month=null enables it with (MAX, 500, MAX). When all three become MAX, limits
		// are disabled and setLimitOfDataCalls is not called.
		if(cfg.limitByDay != null || cfg.limitByWeek != null || cfg.limitByMonth != null) {
			if(cfg.limitByDay == null || cfg.limitByDay <= 0) cfg.limitByDay = Long.MAX_VALUE;
			if(cfg.limitByWeek == null || cfg.limitByWeek <= 0) cfg.limitByWeek = Long.MAX_VALUE;
			if(cfg.limitByMonth == null || cfg.limitByMonth <= 0) cfg.limitByMonth = Long.MAX_VALUE;
			
			// A primitive boolean is boxed into value so the same error helper can log it. For
			// example, (MAX, 500, MAX) gives true, and three MAX values give false.
			value = !(cfg.limitByDay == Long.MAX_VALUE && cfg.limitByWeek == Long.MAX_VALUE && cfg.limitByMonth == Long.MAX_VALUE);
			restriction = "setDataCallLimitEnabled";
			// If enabling or disabling is refused, the limits are not sent. On a successful
			// disable nothing more happens.
			if(!prp.setDataCallLimitEnabled(value)) error(restriction, value);
			else if(value) {
				restriction = "setLimitOfDataCalls";
				// On failure the three limits are logged space-separated, such as
				// "9223372036854775807 500 9223372036854775807" for the example above.
				if(!prp.setLimitOfDataCalls(cfg.limitByDay, cfg.limitByWeek, cfg.limitByMonth))
					error(restriction, "" + cfg.limitByDay + " " + cfg.limitByWeek + " " + cfg.limitByMonth);
			}
			
		}
		
		// Roaming results are not checked.
		if(cfg.allowRoamingData != null) rop.setRoamingData(cfg.allowRoamingData);
		if(cfg.allowRoamingPush != null) rop.setRoamingPush(cfg.allowRoamingPush);
		if(cfg.allowRoamingSync != null) rop.setRoamingSync(cfg.allowRoamingSync);
		
		// The first two checks compare the enum ordinal from edm against int constants, the Knox
		// check uses Version.getKnoxVersionInt and the last uses Version.getSdkVersionInt. They
		// are independent ifs, so a device at version 4 runs both the version-3 and version-4
		// helpers.
		if (edm.getEnterpriseSdkVer().ordinal() >= Version.ENTERPRISE_SDK_VERSION_3) {
			RestrictionV3.apply(rp, rop, cfg);
		}

		if (edm.getEnterpriseSdkVer().ordinal() >= Version.ENTERPRISE_SDK_VERSION_4) {
			RestrictionV4.apply(rp, vp, cfg);
		}
		if (Version.getKnoxVersionInt(ctx) >= Version.KNOX_ENTERPRISE_SDK_VERSION_2_0) {
			Knox2Restriction.apply(rp, ctx, cfg);
		}
		if (Version.getSdkVersionInt(ctx) >= Version.ENTERPRISE_SDK_VERSION_5) {
			RestrictionV5.apply(edm, ctx, cfg);
		}
	}
	
	/**
	 * Only logs a warning; value must be non-null.
	 */
	protected static void error(String restriction, Object value)
	{
		// value.toString() is called directly. Callers here pass a non-null Boolean that has been
		// null-checked or boxed from a primitive, or a built String.
		logger.w("Could not set " + restriction + " to " + value.toString());
	}
	
	/**
	 * Resets by applying a policy that allows everything. The -1 limits become MAX_VALUE in apply,
	 * which disables the data-call limit. Fields not set here stay null and are left unchanged.
	 */
	public static void selectiveWipe(Context ctx)
	{
		// A fresh local object, so the fields apply rewrites are discarded when this method
		// returns.
		Restriction cfg = new Restriction();
		
		cfg.allowAndroidBrowser = true;
		cfg.allowAndroidMarket = true;
		cfg.allowBackgroundData = true;
		cfg.allowBackup = true;
		cfg.allowBluetooth = true;
		cfg.allowBluetoothTethering = true;
		cfg.allowCamera = true;
		cfg.allowCellularData = true;
		cfg.allowClipboard = true;
		cfg.allowFactoryReset = true;
		cfg.allowHomeKey = true;
		cfg.allowLocation = true;
		cfg.allowMicrophone = true;
		cfg.allowMockLocation = true;
		cfg.allowNFC = true;
		cfg.allowNonMarketApps = true;
		cfg.allowScreenCapture = true;
		cfg.allowSdCard = true;
		cfg.allowSettingsChanges = true;
		cfg.allowTethering = true;
		cfg.allowUsbDebugging = true;
		cfg.allowUsbMassStorage = true;
		cfg.allowUsbMediaPlayer = true;
		cfg.allowUsbTethering = true;
		cfg.allowVoiceDialer = true;
		cfg.allowWiFi = true;
		cfg.allowWiFiTethering = true;
		cfg.allowYouTube = true;
		// Negative, so apply turns each into Long.MAX_VALUE and calls
		// setDataCallLimitEnabled(false).
		cfg.limitByDay = -1L;
		cfg.limitByWeek = -1L;
		cfg.limitByMonth = -1L;
		cfg.allowRoamingData = true;
		cfg.allowRoamingPush = true;
		cfg.allowRoamingSync = true;
			// From here on the fields are not read by apply's own body, so they take effect only
			// through the version-gated helpers.
			cfg.allowOTAUpgrade = true;
			cfg.allowPowerOff = true;
			cfg.allowRoamingVoiceCalls = true;
			cfg.allowUsbHostStorage = true;
			cfg.allowWifiDirect = true;
			cfg.allowOnlySecureConnections = true;
			cfg.allowAndroidBeam = true;
			cfg.allowAudioRecord = true;
			cfg.allowVideoRecord = true;
			cfg.allowSBeam = true;
			cfg.allowSVoice = true;
			cfg.allowClipboardShare = true;
			cfg.allowStopSystemApp = true;

		// All base settings go through the same per-field refusal logging as any other cfg. A
		// refused setting does not stop the rest, and the version gates still decide which extra
		// groups run.
		apply(ctx, cfg);
	}
	
}

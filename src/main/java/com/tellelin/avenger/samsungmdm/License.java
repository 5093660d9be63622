/*
 * Routes license keys to the Knox or the enterprise license path and reports the enterprise
 * result. Keys beginning with "KLM" go to KnoxLicense after a capability check. Any other key is
 * handled here, with its own pending state and the CRC32 kept in the ELM_SETTINGS preferences, so
 * one Knox and one enterprise activation can be pending together. setStatus answers the pending
 * reference, clears it and lowers the shared counter in KernelService.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;

import java.util.zip.CRC32;

public class License {
	final private static Logger logger = Logger.getLogger("SamsungLicense");

	/**
	 * Name of the preferences file holding this class's key CRC32.
	 */
	public static final String ELM_SETTINGS = "elmSettings";
	
	private static SHTP commandShtp = null;
	private static Long commandReference = null;
	
	public static void configure(SHTP shtp, Context ctx, String key, Long reference) throws Exception {
		if(key.startsWith("KLM")) {
			if (!Check.isKLMSOnDevice(ctx)) {
				throw new Exception("device is not KLMS capable");
			}
			KnoxLicense.configure(shtp, ctx, key, reference);
		} else {
			if(commandReference != null) throw new Exception("ELM license is already being processed");
			
			EnterpriseLicenseManager em = EnterpriseLicenseManager.getInstance(ctx);
			
			commandShtp = shtp;
			CRC32 crc32 = new CRC32();
			crc32.update(key.getBytes());
			// check if the license key has already been activated
			if(crc32.getValue() == getKeyCRC32(ctx) && Check.haveSamsungAPI(ctx)) {
				logger.d("ELM license already activated");
				new Response(commandShtp, ServicesEnumeration.XML_CONFIG, 0, reference);
				
				return;
			}
			// Written before activateLicense and kept even if that call throws.
			setKeyCRC32(ctx, crc32.getValue());
			try {
					// key is set and is processing
					logger.i("Setting new ELM license key");
					commandReference = reference;
					em.activateLicense(key);
		
			} catch(Exception e) {
					commandReference = null;
					throw e;
			}
			// one more pending operation until the license status comes back
			KernelService.cptXmlAndActionTDStillCurrent++;
		}
	}
	
	public static void setStatus(String status, int errCode, Context ctx) {
		Check.resetStatus();
		
		if(commandShtp == null || commandReference == null) return;
		
		if(status.equalsIgnoreCase("success"))
			new Response(commandShtp, ServicesEnumeration.XML_CONFIG, 0, commandReference, true);
		else
			new Response(commandShtp, ServicesEnumeration.XML_CONFIG, errCode, commandReference, true);
		commandReference = null;

		// Lowered only when positive, so the counter cannot go below zero.
		if(KernelService.cptXmlAndActionTDStillCurrent > 0)
			KernelService.cptXmlAndActionTDStillCurrent--;

		// Unlike the Knox path, policies are refreshed after each answered status while the API is
		// reported available, whether or not anything changed.
		if (Check.haveSamsungAPI(ctx)) {
		    // clear managed flag to ensure the device policies are reapplied
			TellelinHelper.safeRefreshMDMPolicies(ctx);
		}
	}

	private static void setKeyCRC32(Context ctx, long keyCRC32) {
		if (keyCRC32 == getKeyCRC32(ctx)) {
			return;
		}
		// store value in local preferences
		SharedPreferences prefs = ctx.getSharedPreferences(ELM_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("keyCRC32", keyCRC32);
		prefsEditor.commit();
	}

	private static long getKeyCRC32(Context ctx) {
		// read value from local preferences
		SharedPreferences prefs = ctx.getSharedPreferences(ELM_SETTINGS, Context.MODE_PRIVATE);
		return prefs.getLong("keyCRC32",0);
	}
	
}

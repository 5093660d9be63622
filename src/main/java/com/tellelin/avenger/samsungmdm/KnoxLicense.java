/*
 * Activates a Knox license key and reports the outcome. configure hashes the key with CRC32 and
 * asks KnoxEnterpriseLicenseManager to activate it, unless that hash matches the one kept in the
 * klmsSettings preferences and the license is marked valid; otherwise it stores the new hash
 * first. commandShtp and commandReference hold the pending request until setStatus records
 * validity, answers that reference and clears it, so only one activation can be pending.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.ReadConfig;

import java.util.zip.CRC32;

public class KnoxLicense {
	final private static Logger logger = Logger.getLogger("SamsungKnoxLicense");
	private static SHTP commandShtp = null;
	/**
	 * Non-null only while an activation is pending; configure refuses new keys until setStatus or
	 * a failed call clears it.
	 */
	private static Long commandReference = null;
	
	public static void selectiveWipe(Context ctx) {
		// clear klms related settings
		SharedPreferences prefs = ctx.getSharedPreferences("klmsSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.clear();
		prefsEditor.commit();		
	}
	
	public static void configure(SHTP shtp, Context ctx, String key, Long reference) throws Exception {
		if(commandReference != null) throw new Exception("KLMS license is already being processed");
		
		KnoxEnterpriseLicenseManager em = KnoxEnterpriseLicenseManager.getInstance(ctx);
		
		commandShtp = shtp;
		CRC32 crc32 = new CRC32();
		crc32.update(key.getBytes());
		// check if the license key has already been activated and the status is "success"
		if(ReadConfig.isValidKLMS(ctx) && crc32.getValue() == getKeyCRC32(ctx)) {
			logger.d("KLMS license already activated");
			new Response(commandShtp, ServicesEnumeration.XML_CONFIG, 0, reference);
			
			return;
		}
		
		// Written before activation and kept if activateLicense throws; the check above also needs
		// isValidKLMS, so a stored hash alone skips nothing.
		setKeyCRC32(ctx,crc32.getValue());
		// key is set and is processing
		try {
			logger.i("Setting new KLMS license key");
			// Set before the call so that a status reaching setStatus finds a reference to answer.
			commandReference = reference;
			em.activateLicense(key);
		} catch(Exception e) {
			commandReference = null;
			throw e;
		}
		// one more pending operation until the license status comes back
		KernelService.cptXmlAndActionTDStillCurrent++;
	}
	
	public static void setStatus(String status, int errCode, Context ctx) {
		Check.resetStatus();
		
		boolean isSuccess = status.equalsIgnoreCase("success");
		
		// If the stored validity is false and the status is "success", this gives true and
		// triggers the refresh below; if the stored validity is true and the status is "SUCCESS",
		// it gives false.
		boolean policyPush = isSuccess != ReadConfig.isValidKLMS(ctx);
		ReadConfig.setValidKLMS(ctx,isSuccess);
		
		if(commandShtp == null || commandReference == null) return;
		
		if(isSuccess)
			new Response(commandShtp, ServicesEnumeration.XML_CONFIG, 0, commandReference, true);
		else
			new Response(commandShtp, ServicesEnumeration.XML_CONFIG, errCode, commandReference, true);
		commandReference = null;
		
		// Lowered only when positive, so the counter never goes below zero.
		if(KernelService.cptXmlAndActionTDStillCurrent > 0)
			KernelService.cptXmlAndActionTDStillCurrent--;
		
		if (policyPush) {
			// clear managed flag to ensure the device policies are reapplied
			TellelinHelper.safeRefreshMDMPolicies(ctx);
		}
	}
	
	private static void setKeyCRC32(Context ctx, long keyCRC32) {
		if (keyCRC32 == getKeyCRC32(ctx)) {
			return;
		}
		// store value in local preferences
		SharedPreferences prefs = ctx.getSharedPreferences("klmsSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putLong("keyCRC32", keyCRC32);
		prefsEditor.commit();
	}

	private static long getKeyCRC32(Context ctx) {
		// read value from local preferences
		SharedPreferences prefs = ctx.getSharedPreferences("klmsSettings", Context.MODE_PRIVATE);
		return prefs.getLong("keyCRC32",0);
	}
}

/*
 * Enforces a fixed device password through the enterprise password policy and can lift those
 * restrictions again.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;

import com.pelvaro.work.log.Logger;

import java.util.regex.Pattern;

public class Password {
	static Logger logger = Logger.getLogger("samsungmdm.Password");
	
	public static void enforce(Context ctx, String pattern) throws Exception {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager)ctx.getSystemService("enterprise_policy");  
		PasswordPolicy pp = edm.getPasswordPolicy();
		
		// configure password policy
		if(!pp.setRequiredPasswordPattern(Pattern.quote(pattern))) {
			throw new Exception("Could not enforce password pattern");
		}
		
		// set password to the pattern
		DevicePolicyManager dpm = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if(!dpm.resetPassword(pattern, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
			// Restrictions are removed before throwing so the required pattern is not left in
			// place without a matching password; if relax throws, its exception is the one raised.
			relax(ctx);
			throw new Exception("Could not set password");
		}
	}
	
	public static void relax(Context ctx) throws Exception
	{
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager)ctx.getSystemService("enterprise_policy");  
		PasswordPolicy pp = edm.getPasswordPolicy();
		
		if(!pp.deleteAllRestrictions()) {
			throw new Exception("Could not remove password pattern");
		}
	}
	
	public static void test(Context ctx)
	{
		try {
			// Errors are only logged, never passed to the caller.
			enforce(ctx, "1234");
		} catch (Exception e) {
			logger.e("", e);
		}
	}
}

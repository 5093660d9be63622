/*
 * Applies nine Boolean settings through policy objects fetched from the enterprise device manager,
 * each only when its config field is non-null. The result of each call is only written to the
 * debug log and is never checked. A refused change therefore does not stop the remaining settings,
 * and it raises nothing to the caller.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

public class RestrictionV5 extends Restriction {
	public static void apply(EnterpriseDeviceManager edm, Context ctx,
			Restriction cfg) {
		Boolean v;
		// Each policy object is fetched again from edm for every call. String concatenation turns
		// the returned value into log text, so no result is kept.
		if ((v = cfg.allowWifiStateChangeAllowed) != null)
			logger.d("cfg.allowWifiStateChangeAllowed "
					+ edm.getWifiPolicy().setWifiStateChangeAllowed(v));
		if ((v = cfg.allowUserAddProfiles) != null)
			logger.d("cfg.allowUserAddProfiles "
					+ edm.getVpnPolicy().allowUserAddProfiles(v));
		if ((v = cfg.allowUserPolicyChanges) != null)
			logger.d("cfg.allowUserPolicyChanges "
					+ edm.getWifiPolicy().setAllowUserPolicyChanges(v));
		if ((v = cfg.allowIncomingMms) != null)
			logger.d("cfg.allowIncomingMms "
					+ edm.getPhoneRestrictionPolicy().allowIncomingMms(v));
		if ((v = cfg.allowIncomingSms) != null)
			logger.d("cfg.allowIncomingSms "
					+ edm.getPhoneRestrictionPolicy().allowIncomingSms(v));
		if ((v = cfg.allowOutgoingMms) != null)
			logger.d("cfg.allowOutgoingMms "
					+ edm.getPhoneRestrictionPolicy().allowOutgoingMms(v));
		if ((v = cfg.allowOutgoingSms) != null)
			logger.d("cfg.allowOutgoingSms "
					+ edm.getPhoneRestrictionPolicy().allowOutgoingSms(v));
		if ((v = cfg.allowDateTimeChangeEnabled) != null)
			logger.d("cfg.allowDateTimeChangeEnable "
					+ edm.getDateTimePolicy().setDateTimeChangeEnabled(v));
		if ((v = cfg.allowEnableRebootBanner) != null)
			logger.d("cfg.allowDateTimeChangeEnabled "
					+ edm.getSecurityPolicy().enableRebootBanner(v));
	}
}

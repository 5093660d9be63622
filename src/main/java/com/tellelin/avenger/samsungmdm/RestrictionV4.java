/*
 * Pushes each Boolean set in a Restriction config to the matching device policy call and reports
 * any call that returns false through error, with the setting's name and value. A null field is
 * skipped, so an option left unset in the config leaves that device setting unchanged.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.VpnPolicy;

public class RestrictionV4 extends Restriction {
	public static void apply(RestrictionPolicy restrictionPolicy, VpnPolicy vpnPolicy, Restriction cfg) {
		Boolean v;
		String n;
		if ((v = cfg.allowUsbHostStorage) != null)
			if (!restrictionPolicy.allowUsbHostStorage(v))
				error(n = "allowUsbHostStorage", v);
		if ((v = cfg.allowWifiDirect) != null)
			if (!restrictionPolicy.allowWifiDirect(v))
				error(n = "allowWifiDirect", v);
		// This one setting goes through the VPN policy object rather than the restriction policy.
		// A failure here is reported the same way as the others.
		if ((v = cfg.allowOnlySecureConnections) != null)
			if (!vpnPolicy.allowOnlySecureConnections(v))
				error(n = "allowOnlySecureConnections", v);
		if ((v = cfg.allowAndroidBeam) != null)
			if (!restrictionPolicy.allowAndroidBeam(v))
				error(n = "allowAndroidBeam", v);
		if ((v = cfg.allowAudioRecord) != null)
			if (!restrictionPolicy.allowAudioRecord(v))
				error(n = "allowAudioRecord", v);
		if ((v = cfg.allowVideoRecord) != null)
			if (!restrictionPolicy.allowVideoRecord(v))
				error(n = "allowVideoRecord", v);
		if ((v = cfg.allowSBeam) != null)
			if (!restrictionPolicy.allowSBeam(v))
				error(n = "allowSBeam", v);
		if ((v = cfg.allowSVoice) != null)
			if (!restrictionPolicy.allowSVoice(v))
				error(n = "allowSVoice", v);
		if ((v = cfg.allowClipboardShare) != null)
			if (!restrictionPolicy.allowClipboardShare(v))
				error(n = "allowClipboardShare", v);
		if ((v = cfg.allowStopSystemApp) != null)
			if (!restrictionPolicy.allowStopSystemApp(v))
				error(n = "allowStopSystemApp", v);
	}
}

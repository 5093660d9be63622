/*
 * Applies the over-the-air upgrade, power-off and roaming voice call settings from a Restriction
 * to the given policies.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.RoamingPolicy;

public class RestrictionV3 extends Restriction {
    public static void apply(RestrictionPolicy rp, RoamingPolicy rop, Restriction cfg)
    {
		Boolean value;
		String restriction;
		
		value = cfg.allowOTAUpgrade;
		restriction = "allowOTAUpgrade";
		// A null field leaves that setting unchanged; a false return from the policy passes the
		// name and value to error.
		if(value != null) {
			if(!rp.allowOTAUpgrade(value)) error(restriction, value);
		}
		
		value = cfg.allowPowerOff;
		restriction = "allowPowerOff";
		if(value != null) {
			if(!rp.allowPowerOff(value)) error(restriction, value);
		}
		
		if(cfg.allowRoamingVoiceCalls != null) rop.setRoamingVoiceCalls(cfg.allowRoamingVoiceCalls);
    }
}

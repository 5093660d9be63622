/*
 * Sets the Knox smart card email policy that requires, or stops requiring, card credentials for
 * one email account inside the current Knox container, and returns the policy call's result.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

/**
 * To configure Smart card authentication policy.
 * <p>
 * API's are added in KNOX container
 */

public class AuthenticationCAC {

	public static boolean cacEmail(Context context, String email, boolean isRequired, boolean isContainer) throws Exception {
        // Throws unless called for a container on Knox 2.0 or later, before any Knox manager is
        // used.
        if (!isContainer)
            throw new Exception("Cannot apply containerBarrier outside of container");
        if(Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
            throw new Exception("Knox API < 2.0");
        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        // The manager is bound to the container id from Container.getId, so the policy applies
        // only there.
        KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
        SmartCardEmailPolicy policy = kmcm.getSmartCardEmailPolicy();
        return policy.requireCredentials(email, isRequired);
        
    }

}

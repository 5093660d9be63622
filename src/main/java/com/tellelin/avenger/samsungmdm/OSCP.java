/*
 * Turns certificate revocation checking and OCSP checking on or off together for one package
 * inside the Knox container given by Container.getId.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.certificate.CertificatePolicy;
import com.sec.enterprise.knox.container.KnoxContainerManager;

public class OSCP {
	public static boolean enableOcsp (Context ctx, boolean enableOcsp, String packageName, boolean isContainer) throws Exception{
		boolean result = false;
		if(!isContainer)
			throw new Exception("Knox API not create");
		if (Version.getKnoxVersionInt(ctx) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
			throw new Exception("Knox API < 2.0");
		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		KnoxContainerManager kmcm = ekm.getKnoxContainerManager(ctx, Container.getId(ctx));
		CertificatePolicy certPolicy = kmcm.getCertificatePolicy();
		// OCSP is set only after revocation checking succeeds; the result is true only when both
		// calls return true, so a false does not show which step failed.
		boolean resultRevok = certPolicy.enableRevocationCheck(packageName, enableOcsp);
		if (resultRevok) {
			boolean resultOcsp = certPolicy.enableOcspCheck(packageName, enableOcsp);
			if (resultOcsp) {
				result = true;
			}
		}
		return result;
	}
}

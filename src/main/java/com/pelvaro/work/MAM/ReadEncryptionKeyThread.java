/*
 * Background thread that fetches encryption keys for one app when the policies in its bundle
 * enable encryption. It parses the bundle's "Policies" string, requests keys for the app's own
 * vault named by the package, and then requests keys for the security-group vault if the policy
 * names one. A DeliveryServicesException is printed and ends the thread.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

public class ReadEncryptionKeyThread extends Thread {

	private Context m_context;	
	private Bundle m_bundle;
	private String m_pkgName;
	private int m_profileId;
	
	public ReadEncryptionKeyThread(Context applicationContext, AndroidDatabaseHelper db_h, Bundle bundle, String appPkgName, int profileId){
		m_context = applicationContext;
		m_bundle = bundle;
		m_pkgName = appPkgName;
		m_profileId = profileId;
	}
	
	@Override
	public void run() {
		try {
			PolicyParser pp = new PolicyParser(m_bundle.getString("Policies"));

			if(EncryptionKeyManager.isEncryptionEnabled(pp))
			{
				DSClientExecutionContext dscontext = new DSClientExecutionContext(null, m_context);
				EncryptionKeyManager ekm = new EncryptionKeyManager(m_context, m_profileId);
				// The package name is used both as the requesting app and as the vault name for
				// the app's own keys.
				ekm.getEncryptionKeys( dscontext, m_pkgName, m_pkgName, pp, m_bundle);
				String securityGroup = EncryptionKeyManager.getSecurityGroupVaultName(pp);
				if(securityGroup != null) {
					// Runs only after the app's own keys were fetched without an exception. A
					// failure there skips this fetch.
					ekm.getEncryptionKeys( dscontext, m_pkgName, securityGroup, pp, m_bundle);
				}
			}
		} catch (DeliveryServicesException e) {
			e.printStackTrace();
		}
	}

}

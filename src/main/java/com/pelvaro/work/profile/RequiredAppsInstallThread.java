/*
 * Runs ProfileHelper.updateRequiredApps for one profile on its own thread. A static lock shared by
 * all instances makes these updates run one at a time across all profiles, and a
 * DeliveryServicesException is printed, ending the thread.
 */
package com.pelvaro.work.profile;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

public class RequiredAppsInstallThread extends Thread {

	private DSClientExecutionContext m_threadExecutionContext;
	private ProfileData m_profileData;
	private static Object m_ResourceEnumerationLock = new Object();

	public RequiredAppsInstallThread(
			DSClientExecutionContext dsContext,
			ProfileData profileData) {

		m_threadExecutionContext = dsContext;
		m_profileData = profileData;
	}

	public void run() {
		try {

			synchronized (m_ResourceEnumerationLock) {
				ProfileHelper.updateRequiredApps(m_threadExecutionContext,
						m_profileData);
			}
		} catch (DeliveryServicesException e) {
			e.printStackTrace();
		}
	}

}

/*
 * Holds the MDM device management endpoint and whether enrollment is required; DSServiceEndpoints
 * creates it lazily and forwards its MDM getters and setters to it. The endpoint starts null and
 * the flag false.
 */
package com.pelvaro.work.deliveryservices.endpointservice;

public class MDMDeviceManagementServiceInfo {

	private Endpoint m_mdmDeviceManagementServiceEndpoint;
    private boolean m_mdmEnrollmentRequired = false;
    

    public Endpoint getMDMDeviceManagementServiceEndpoint() {
		return m_mdmDeviceManagementServiceEndpoint;
	}
	public void setMDMDeviceManagementServiceEndpoint(
			Endpoint mdmDeviceManagementServiceEndpoint) {
		this.m_mdmDeviceManagementServiceEndpoint = mdmDeviceManagementServiceEndpoint;
	}
	public boolean isMDMEnrollmentRequired() {
		return m_mdmEnrollmentRequired;
	}
	public void setMDMEnrollmentRequired(boolean enrollmentRequired) {
		this.m_mdmEnrollmentRequired = enrollmentRequired;
	}


}

/*
 * Implements the device-check interface by passing each of its three calls unchanged to a
 * DeviceManagementServiceClient. It returns that client's result and lets its
 * DeliveryServicesException propagate, adding no validation, headers or retries of its own.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

public class DSDeviceCheckClient implements IDeviceCheckClient {
	/**
	 * Set once in the constructor and used by every call; it is not null-checked, so a null client
	 * fails on the first call.
	 */
	DeviceManagementServiceClient m_deviceManagementServiceClient;
	
	public DSDeviceCheckClient(DeviceManagementServiceClient deviceManagementServiceClient) {
		m_deviceManagementServiceClient = deviceManagementServiceClient;
	}
	
	@Override
	public DSDeviceStateCheckResult getDeviceStatusUsingDeviceToken(DSClientExecutionContext executionContext, String deviceToken)
            throws DeliveryServicesException {
		return m_deviceManagementServiceClient.getDeviceStatusUsingDeviceToken(executionContext, deviceToken);
	}

	@Override
	public DSDeviceStateCheckResult getDeviceStatusUsingDeviceId(DSClientExecutionContext executionContext)
	        throws DeliveryServicesException {
		return m_deviceManagementServiceClient.getDeviceStatusUsingDeviceId(executionContext);
	}
	
	@Override
	public DSDeviceStateCheckResult getDeviceAndAppStatusUsingDeviceId(DSClientExecutionContext executionContext, String appId, boolean bFirstTimeLaunch)
	        throws DeliveryServicesException {
		return m_deviceManagementServiceClient.getDeviceAndAppStatusUsingDeviceId(executionContext, appId, bFirstTimeLaunch);
	}

}

/*
 * Three ways a device check client reports device state, each returning a DSDeviceStateCheckResult
 * and signalling failure through DeliveryServicesException.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

public interface IDeviceCheckClient {
	public DSDeviceStateCheckResult getDeviceStatusUsingDeviceToken(
			DSClientExecutionContext exeContext, String deviceToken)
			throws DeliveryServicesException;

	public DSDeviceStateCheckResult getDeviceStatusUsingDeviceId(
			DSClientExecutionContext exeContext) throws DeliveryServicesException;

	/**
	 * Unlike the other two, this takes a properties string and an isAppCheck flag.
	 */
	public DSDeviceStateCheckResult getDeviceAndAppStatusUsingDeviceId(
			DSClientExecutionContext exeContext, String properties, boolean isAppCheck) throws DeliveryServicesException;	
}

/*
 * Task result that adds the device check outcome, which stays null when no check result was
 * produced.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class DSDeviceStateCheckTaskResult extends DeliveryServicesResult {

    public DSDeviceStateCheckResult m_deviceCheckResult;

}

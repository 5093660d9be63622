/*
 * Plain holder for a device registration outcome: device id, device token and properties, each
 * null until set.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.results;

import com.pelvaro.work.deliveryservices.devicemanagement.DevicePropertiesDto;

public class DSDeviceRegistrationResult {
    public String                  deviceID         = null;
    public String                  deviceToken      = null;
    public DevicePropertiesDto     deviceProperties = null;
}

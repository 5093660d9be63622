/*
 * Outcome of a device state check. Device state and app state both start as Unknown until a client
 * fills them in.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.results;

import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;

public class DSDeviceStateCheckResult {
    public DeviceManagementConstants.DeviceState deviceState = DeviceManagementConstants.DeviceState.Unknown;
    public DeviceManagementConstants.AppState    appState    = DeviceManagementConstants.AppState.Unknown;
}

/*
 * Pairs a device state with an app state; both start as Unknown until a caller assigns them.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

public class DeviceAndAppStateResult {
	
	public DeviceManagementConstants.DeviceState deviceState = DeviceManagementConstants.DeviceState.Unknown; 
    public DeviceManagementConstants.AppState appState = DeviceManagementConstants.AppState.Unknown; 
}

package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

// Used to check device state using device Id
public class DSDeviceStateCheckTaskWithDeviceIdParams extends DSDevicStateCheckTaskParams {
    public String deviceId;

    /**
     * The task chooses its query by this type; deviceId is not passed to the client call.
     */
    public DSDeviceStateCheckTaskWithDeviceIdParams(URL deviceCheckURL, String deviceId) {
        super(deviceCheckURL);
        this.deviceId = deviceId;
    }
}

package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

// Used to check device state using device token
public class DSDeviceStateCheckTaskWithTokenParams extends DSDevicStateCheckTaskParams {
    public String deviceToken;

    /**
     * The task passes deviceToken unchanged to getDeviceStatusUsingDeviceToken.
     */
    public DSDeviceStateCheckTaskWithTokenParams(URL deviceCheckURL, String deviceToken) {
        super(deviceCheckURL);
        this.deviceToken = deviceToken;
    }
}

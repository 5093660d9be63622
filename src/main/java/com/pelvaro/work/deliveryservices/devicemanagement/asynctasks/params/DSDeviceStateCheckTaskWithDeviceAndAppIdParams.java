/*
 * Adds an app id and a first-launch flag to the device id params, for the device-and-app status
 * query.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

public class DSDeviceStateCheckTaskWithDeviceAndAppIdParams extends DSDeviceStateCheckTaskWithDeviceIdParams {
    public String appId;
    public boolean bFirstTimeLaunch;

    public DSDeviceStateCheckTaskWithDeviceAndAppIdParams(URL deviceCheckURL, String deviceId, String appId,
            boolean bFirstTimeLaunch) {
        super(deviceCheckURL, deviceId);
        // Keeps the text after the last dot, so "a.b.c" gives "c". Only an empty or all-dots appId
        // falls back to the raw value.
        String[] splitArray = appId.split("\\.");
        if (splitArray.length > 0 && !splitArray[splitArray.length - 1].isEmpty()) {
            this.appId = splitArray[splitArray.length - 1];
        } else {
            this.appId = appId;
        }
        this.bFirstTimeLaunch = bFirstTimeLaunch;
    }
}

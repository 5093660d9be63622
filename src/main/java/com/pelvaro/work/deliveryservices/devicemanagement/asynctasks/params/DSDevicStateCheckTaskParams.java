/*
 * Base params holding the device check URL. The task chooses its query by which subclass is
 * passed.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

public class DSDevicStateCheckTaskParams {
    public URL deviceCheckURL;

    public DSDevicStateCheckTaskParams(URL deviceCheckURL) {
        this.deviceCheckURL = deviceCheckURL;
    }
}

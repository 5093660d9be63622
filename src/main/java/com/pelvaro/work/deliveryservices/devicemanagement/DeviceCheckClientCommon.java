/*
 * Turns the value of an app-state response header into an AppState; AGDeviceCheckClient uses it
 * when a 200 response carries that header.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import org.apache.http.Header;

public class DeviceCheckClientCommon {
	private static final Logger m_logger = Logger.getLogger(DeviceCheckClientCommon.class);

    /**
     * Matching ignores case, and both Enable and Enabled map to Enable; for example "disabled"
     * gives Disabled and "NOTFOUND" gives NotFound. An empty value or any other text throws
     * DeliveryServicesException with StatusErrorAppBadState, so Unknown is never returned.
     */
    public static DeviceManagementConstants.AppState getAppState(Header httpHeader)
            throws DeliveryServicesException {

        DeviceManagementConstants.AppState appState = DeviceManagementConstants.AppState.Unknown;
        // The header must be non-null; its value is read without a check.
        String appStateString = httpHeader.getValue();

        if (TextUtils.isEmpty(appStateString)) {
            m_logger.e("Received an empty app state string in app state header");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAppBadState);
        } else if (DeviceManagementConstants.APP_STATE_ENABLE.equalsIgnoreCase(appStateString) ||
                DeviceManagementConstants.APP_STATE_ENABLED.equalsIgnoreCase(appStateString)) {
            appState = DeviceManagementConstants.AppState.Enable;
        } else if (DeviceManagementConstants.APP_STATE_DISABLED.equalsIgnoreCase(appStateString)) {
            appState = DeviceManagementConstants.AppState.Disabled;
        } else if (DeviceManagementConstants.APP_STATE_NOT_FOUND.equalsIgnoreCase(appStateString)) {
            appState = DeviceManagementConstants.AppState.NotFound;
        } else {
            m_logger.e("Received invalid app state: " + appStateString);
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAppBadState);
        }

        m_logger.d("Recieved app state: " + appState.name());

        return appState;
    }
}

/*
 * Static helpers for storefront requests that share no state. They map subscription-state strings
 * to flags and turn device-state response headers into an AsyncTaskStatus or a
 * DeliveryServicesException. They also build a username/password form map and check a UTC token
 * expiry string.
 */
package com.pelvaro.work.deliveryservices.utilities;

import android.os.Build;
import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class StoreFrontUtilities {
    public static String getCurrentOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isFavoriteBasedOnSubscriptionState(String subscriptionState) {
        boolean isFavorite = false;
        // Null or unlisted states give false, because the literals call equals on the argument.
        // subscribed, approved, subscribedPendingUnsubscribe, pending, pendingUnsubscribe and
        // denied give true.
        if ("subscribed".equals(subscriptionState) || "approved".equals(subscriptionState)
                || "subscribedPendingUnsubscribe".equals(subscriptionState)
                || "pending".equals(subscriptionState)
                || "pendingUnsubscribe".equals(subscriptionState)) {
            isFavorite = true;
        }

        // also mark "denied" subscriptions as favorite
        if ("denied".equals(subscriptionState)) {
            isFavorite = true;
        }

        return isFavorite;
    }

    public static boolean isSubscriptionDenied(String subscriptionState) {
        return "denied".equals(subscriptionState);
    }

    /**
     * Narrower than the favorite check: the pending states and denied give false here.
     */
    public static boolean isSubscribedOrApproved(String subscriptionState) {
        return "approved".equals(subscriptionState) || "subscribed".equals(subscriptionState);
    }

    public static AsyncTaskStatus getDeviceStateAsyncTaskStatus(Header[] headers,
            AsyncTaskStatus defaultAsyncTaskStatus) {
        // The default survives any device state other than Lock or Wipe, including Unknown.
        AsyncTaskStatus asyncTaskStatus = defaultAsyncTaskStatus;
        DeviceManagementConstants.DeviceState deviceState = DeviceManagementConstants.DeviceState.Unknown;
        try {
            deviceState = DeviceManagementUtility.getDeviceStateFromHeaders(headers);
            Logger.d("getAsyncTaskStatusFromForbiddenResponse", "Received device state: "
                    + deviceState.name());
            switch (deviceState) {
                case Lock:
                    asyncTaskStatus = AsyncTaskStatus.StatusErrorDeviceStatusLocked;
                    break;
                case Wipe:
                    asyncTaskStatus = AsyncTaskStatus.StatusErrorDeviceStatusWiped;
                    break;
                default:
                    break;
            }
        } catch (DeliveryServicesException e) {
            e.printStackTrace();
            asyncTaskStatus = e.getErrorCode();
        }
        return asyncTaskStatus;
    }

    public static DeliveryServicesException getDSExceptionForForbiddenResponse(HttpResponse response,
            AsyncTaskStatus defaultAsyncTaskStatus) {
        // The exception is returned, not thrown, so the caller decides whether to throw it.
        return new DeliveryServicesException(getDeviceStateAsyncTaskStatus(
                response.getAllHeaders(), defaultAsyncTaskStatus));
    }

    public static Map<String, String> createDataMap(String userName, String password, String domain) {
        Map<String, String> dataMap = new HashMap<String, String>();

        if (!TextUtils.isEmpty(userName)) {
            if (!TextUtils.isEmpty(domain)) {
                dataMap.put("username", domain.concat("\\").concat(userName));
            } else {
                dataMap.put("username", userName);
            }
        }

        if (!TextUtils.isEmpty(password)) {
            dataMap.put("password", password);
        }

        return dataMap;
    }

    // Enum to identify the source of the StoreInformation
    public static enum StoreInformationSource {
        /**
         * Records whether a StoreInformation came from a service record or a discovery document.
         */
        SourceServiceRecord, SourceDiscoveryDocument
    }

    /**
     * Compares the given UTC expiry time with the current time.
     * 
     * @param tokenExpiryInfo expiration in UTC with pattern
     *            "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     * @return true if the value is null or blank or lies after the current time, false otherwise
     */
    public static boolean isTokenExpired(String tokenExpiryInfo) throws ParseException {
        boolean result = true;
        // Null or empty input returns true without parsing.
        if (!TextUtils.isEmpty(tokenExpiryInfo)) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe. A
            // string that does not match the pattern makes parse throw ParseException.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date d = sdf.parse(tokenExpiryInfo);

            // Only a time strictly after now gives true; an equal or earlier time gives false.
            if (d.compareTo(new Date()) > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }
}

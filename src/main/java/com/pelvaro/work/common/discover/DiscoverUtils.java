/*
 * Classifies a user-entered string as an email address, a server address or invalid.
 */
package com.pelvaro.work.common.discover;

import android.webkit.URLUtil;

import com.pelvaro.work.Utils;
import com.pelvaro.work.common.discover.Constants.AddressType;

public class DiscoverUtils {

    public static AddressType getAddressType(String emailOrServerAddress) {
        AddressType addressType = AddressType.INVALID_ADDRESS;

        // An empty string is invalid; input is not trimmed here and must be non-null.
        if (!emailOrServerAddress.equals("")) {
            // The UPN test runs first, so anything it accepts counts as email even if it could
            // also parse as a URL.
            if (Utils.isUPN(emailOrServerAddress)) {
                addressType = AddressType.EMAIL_ADDRESS;
            } else {
                String addr = null;
                if (!emailOrServerAddress.startsWith("http://") && !emailOrServerAddress.startsWith("https://")) {
                    addr = "https://" + emailOrServerAddress;
                } else {
                    addr = emailOrServerAddress;
                }

                if (URLUtil.isValidUrl(addr)) {
                    addressType = AddressType.SERVER_ADDRESS;
                }
            }
        }

        return addressType;
    }
}

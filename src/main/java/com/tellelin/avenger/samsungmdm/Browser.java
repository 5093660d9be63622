/*
 * Applies a browser lockdown profile through Samsung policy. Without isKnox it targets the
 * device-wide Android browser; with isKnox it targets the browser apps and browser policy inside
 * the Knox container. The container path relies on Check for Knox availability and on Container
 * for the container id, its browser policy and enabling or disabling apps. Both paths end in one
 * shared block that sets the popup, JavaScript, cookie, autofill and fraud-warning settings.
 */
package com.tellelin.avenger.samsungmdm;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BrowserPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

public class Browser {

    static Logger logger = Logger.getLogger("samsungmdm.Browser");

    //
    // Samsung MDM API Browser Functions
    //
  
    // Configure the Browser using Samsung MDM Api with the given configuration. Supports Knox Browser
    // configuration. 
    public static void configure(Context context, boolean isKnox,
                                 boolean disableBrowser, boolean disablePopup, boolean disableJavaScript,
                                 boolean disableCookies, boolean disableAFill, boolean forceFraudWarning,
                                 String httpProxyAdrress, String httpProxyAdrressPort, String proxyServers) throws Exception {
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        ApplicationPolicy ap = edm.getApplicationPolicy();
        BrowserPolicy bp = null;
        if (isKnox) {
            if (!Check.haveKnoxAPI(context)) {
                throw new Exception("Knox API not available");
            }
            // Both browser packages are toggled before the version check below, so on Knox below
            // 2.0 they are already changed when the exception is thrown. A package that fails to
            // toggle is only logged.
            enable(context, "com.android.browser", !disableBrowser);
            enable(context, "com.sec.android.app.sbrowser", !disableBrowser);
            if (!disableBrowser) {
                // bp is read only by the settings block at the end, and that block runs only when
                // the browser stays enabled.
                bp = Container.getBrowser(context);
                if (bp == null)
                    throw new Exception("Knox container not available");
            }
            if (Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0) {
                throw new Exception("Knox API < 2.0");
            }
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(context, Container.getId(context));
            BrowserPolicy browserPolicy = kmcm.getBrowserPolicy();
            // The earlier proxy is cleared first, so an empty address does not keep the old proxy.
            // When the port is non-empty it is appended after a colon: "proxy" and "3128" give
            // "proxy:3128". Both strings must be non-null.
            browserPolicy.clearHttpProxy();
            if (!httpProxyAdrressPort.equals(""))
                browserPolicy.setHttpProxy((httpProxyAdrress + ":" + httpProxyAdrressPort));
            else
                browserPolicy.setHttpProxy(httpProxyAdrress);
        } else {
            bp = edm.getBrowserPolicy();
            if (disableBrowser)
                ap.disableAndroidBrowser();
            else
                ap.enableAndroidBrowser();
        }
        if (!disableBrowser) {
            // Each disable flag is inverted into an enable setting, so disablePopup=true calls
            // setPopupsSetting(false); forceFraudWarning is passed through unchanged.
            bp.setPopupsSetting(!disablePopup);
            bp.setJavaScriptSetting(!disableJavaScript);
            bp.setCookiesSetting(!disableCookies);
            bp.setAutoFillSetting(!disableAFill);
            bp.setForceFraudWarningSetting(forceFraudWarning);
            // proxyServers is applied only when the Knox version is at least 2.2. This test also
            // runs on the non-Knox path.
            if (Version.getKnoxVersionInt(context) >= Version.KNOX_ENTERPRISE_SDK_VERSION_2_2) {
                bp.setHttpProxy(proxyServers);
            }
        }
    }
  
    // Enables or disables the given package in the Knox container; returns false if that failed.
    private static boolean enable(Context context, String aPackage, boolean shouldEnable) {
        // Any Exception from Container.enableApp is logged with the package name and turned into
        // false, so one failing package does not stop configure.
        boolean result = true;
        try {
            Container.enableApp(context, aPackage, shouldEnable);
        } catch (Exception e) {
            logger.d(aPackage + " " + e.getMessage());
            result = false;
        }
        return result;
    }
}

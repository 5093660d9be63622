/*
 * Fills a caller-supplied Bundle with the sign-on state of a managed app's profile: whether the
 * user counts as logged on, the last saved update time, the network location, gateway use, whether
 * a switch to the policy's preferred gateway is needed, and any enterprise log-on reason.
 * fillMAMAuthInfo reads the Policies string from that same Bundle, loads the profile, reads two
 * values from GenericSecretVault, and combines profile state with connectivity. When there is no
 * profile, default values are written instead.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.util.ConnectivityUtils;

import java.nio.ByteBuffer;

public class MAMAuthInfo
{
    private static final Logger m_logger = Logger.getLogger(MAMAuthInfo.class);

    public static void fillMAMAuthInfo(Context context,
                                       AndroidDatabaseHelper db,
                                       int profileid,
                                       Bundle appInfo)
    {
        // These defaults are written unchanged when profileid is -1 or the profile cannot be
        // loaded: not logged on, time 0, location Unknown, no gateway use and an empty reason.
        boolean isLoggedOn = false;
        boolean isUsingAG = false;
        boolean isSwitchGatewaysRequired = false;
        String enterpriseLogOnReason = "";
        long updateTime = 0;
        String networkLocation = NetworkLocationDiscoveryUtil.NetworkLocation.Unknown.name();

        ProfileData profileData = null;
        if (profileid != -1)
        {
            try
            {
                // A lookup failure is only printed; profileData stays null, so the defaults are
                // returned.
                profileData = ProfileManager.getProfile(db, profileid);
            }
            catch (DeliveryServicesException e)
            {
                e.printStackTrace();
            }
        }
        if(profileData != null)
        {
            long lastSavedTime = 0;
            byte[] savedLastUpdatedTime = GenericSecretVault.getValue(context,"UpdatedTime");
            if (savedLastUpdatedTime != null)
            {
                // The saved value must hold at least 8 bytes; the first 8 are read as a big-endian
                // long and later reported as LogOnOffTime.
                lastSavedTime  = ByteBuffer.wrap(savedLastUpdatedTime).getLong();
            }

            byte[] enterpriseLogonReasonBytes = GenericSecretVault.getValue(context, "enterpriseLogonReason");
            if (enterpriseLogonReasonBytes != null)
            {
                // A non-zero reason becomes a tagged string. For example, 1 (the value
                // MAMProvider.onTimeChange stores after a clock rollback) yields
                // "enterpriseLogonRequired:1"; 0 leaves the reason empty.
                int reason = ByteBuffer.wrap(enterpriseLogonReasonBytes).getInt();
                if (reason != 0)
                {
                    enterpriseLogOnReason = "enterpriseLogonRequired:" + reason;
                }
            }

            // Policies must already be in appInfo, because the same Bundle is read here and
            // written at the end.
            String policies = appInfo.getString("Policies");
            String agFQDN = new PolicyParser(policies).getAuthenticationAGFQDN();
            NetworkLocation nwLocation = profileData.getNetworkLocation(context);
            networkLocation = nwLocation.name();

            isLoggedOn = isLoggedOn(profileData, agFQDN, nwLocation);

            // The switch flag is evaluated only when the user is not logged on to the preferred
            // gateway, the profile has gateway info, the policy names a gateway FQDN and the
            // device is not Inside. It is true when the profile is not configured with that
            // gateway.
            if (!isLoggedOn && profileData.m_agInfo != null && !TextUtils.isEmpty(agFQDN))
            {
                if (nwLocation != NetworkLocation.Inside)
                {
                    if (!ProfileHelper.isConfiguredWithPrefferedAG(profileData, agFQDN))
                    {
                        isSwitchGatewaysRequired = true;
                    }
                    else
                    {
                        isSwitchGatewaysRequired = false;
                    }
                    m_logger.d("Is switch to preffered gateway required = " + isSwitchGatewaysRequired);
                }
            }


            //network connected and user is logged in,  or offline auth valid

            isLoggedOn = (ConnectivityUtils.isNetworkConnected(context) && isLoggedOn) || profileData.isOfflineAuthValid();
            updateTime = lastSavedTime;
            isUsingAG = profileData.getAGAuthenticationInfo().isGoingViaAG();
        } 
        
        appInfo.putBoolean("LoggedOn", isLoggedOn);
        appInfo.putLong("LogOnOffTime", updateTime);
        appInfo.putString("NetworkLocation", networkLocation);
        appInfo.putBoolean("UsingAG", isUsingAG);
        appInfo.putBoolean("switchGatewaysRequired", isSwitchGatewaysRequired);
        appInfo.putString("enterpriseLogonReason", enterpriseLogOnReason);
    }

    /**
     * Starts from the profile's own logged-in flag. When the device is not Inside and both gateway
     * info and a policy FQDN exist, it also requires being logged on to that preferred gateway;
     * being logged in through another gateway gives false.
     */
    private static boolean isLoggedOn(ProfileData profileData, String agFQDN, NetworkLocation nwLocation)
    {
        
        boolean isloggedon = profileData.isLoggedIn();
        if (isloggedon && profileData.m_agInfo != null && !TextUtils.isEmpty(agFQDN) && nwLocation != NetworkLocation.Inside)
        {
            isloggedon = ProfileHelper.isLoggedOnToPrefferedAG(profileData, agFQDN);
            m_logger.d("Is connected to the required gateway = " + isloggedon);
        }

        return isloggedon;
    }
    
    /**
     * True only when the BackgroundServices policy string is non-empty and the profile reports STA
     * as configured.
     */
    private static boolean hasBackgroundServiceAndSTA(PolicyParser parser, ProfileData profileData)
    {
        return !TextUtils.isEmpty(parser.getString("BackgroundServices")) && profileData.isSTAConfigured();
    }
    
    //If BG Services policy is set, and STA configuration is successful,
    //return false
    private static boolean isSBPolicyEnabled(PolicyParser parser, ProfileData profileData)
    {
        // A null parser gives false; otherwise true needs NetworkAccess equal to
        // NetworkAccessTunneled plus either PreferredVpnMode SecureBrowse or EnableVPNModeSwitch
        // set.
        if (parser != null)
        {
            String tunnelPolicy = parser.getString("NetworkAccess");
            boolean bSSOPolicy = parser.getBoolean("EnableVPNModeSwitch");
            String tunnelMode = parser.getString("PreferredVpnMode");
            if ("NetworkAccessTunneled".equals(tunnelPolicy)
                    && ("SecureBrowse".equals(tunnelMode) || bSSOPolicy)
                    && !hasBackgroundServiceAndSTA(parser, profileData))
            {
                return true;
            }
        }
        return false;
    }
}

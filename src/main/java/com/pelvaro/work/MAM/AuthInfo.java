/*
 * Holds one profile's authentication state: the outcome of the attempt, the profile data loaded
 * from the database, tokens and response bundles, and the device-management state. The constructor
 * starts every result at "not done" or Unknown and sets the device-management id to -1.
 * loadFromDatabase fills in the profile fields and can mark the result PROFILE_MISSING or
 * PROFILE_INVALID. setAuthResult(AsyncTaskStatus) converts a task status into an AuthResult. Other
 * code reads and writes most fields directly.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.Constants;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;

/**
 * Contains authentication information of SF Account Profile.
 */
public class AuthInfo
{
    private static final Logger m_logger = Logger.getLogger(AuthInfo.class);
    /**
     * Changed only through the setAuthResult overloads and by the failure paths of
     * loadFromDatabase.
     */
    private MAMAppInfo.AuthResult wAuthResult;

    /**
     * user challenged or not during obtain authentication
     */
    public boolean bUserChallenged;

    public ProfileData wProfileData;
    //-////////// HELPER VARIABLES //////////-//
    public int wProfileType;
    protected String wResourcesAddress;
    protected int wDataAccountId;
    private String wProfileName;

    //-////////// AUTHENTICATION //////////-//
    public MAMAppInfo.RefreshResult wRefreshResult;
    /**
     * holds SAML token in XML
     */
    public String wSAMLTokenXML;
    /**
     * holds StA ticket (String)
     */
    public String wSTATicket;
    public DeliveryServicesAuthenticationException wSFChallenge;
    public Bundle wKeyBundle;
    public Bundle wResponseBundle;

    //-////////// DEVICE MANAGEMENT //////////-//
    public DeviceManagementConstants.DeviceState deviceState;
    public DeviceManagementConstants.AppState appState;
    /**
     * Stays -1 until loadFromDatabase copies the profile's id.
     */
    public int deviceManagementId;

    public AuthInfo()
    {
        wAuthResult = MAMAppInfo.AuthResult.NOT_AUTHENTICATED;
        wRefreshResult = MAMAppInfo.RefreshResult.NOT_PERFORMED;
        deviceState = DeviceManagementConstants.DeviceState.Unknown;
        appState = DeviceManagementConstants.AppState.Unknown;
        deviceManagementId = -1;
    }

    public void setAuthResult(MAMAppInfo.AuthResult aAuthResult)
    {
        wAuthResult = aAuthResult;
    }

    public MAMAppInfo.AuthResult getAuthResult()
    {
        return wAuthResult;
    }

    /**
     * Returns true only for StatusSuccess, StatusUserPromptedAuthenticationSuccess and
     * StatusSSLCertificateRejected. Every other status sets an error result and returns false. For
     * example, StatusUserCancelled gives CANCELLED and false, and StatusBadCredentials gives
     * CREDENTIAL_ERROR and false.
     */
    public boolean setAuthResult(AsyncTaskStatus authtaskresult)
    {
        boolean bOK = false;
        if(authtaskresult == AsyncTaskStatus.StatusSuccess)
        {
            setAuthResult(MAMAppInfo.AuthResult.SUCCESSFUL);
            bOK = true;
        }
        else if(authtaskresult == AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess)
        {
            setAuthResult(MAMAppInfo.AuthResult.SUCCESSFUL);
            // Only ever set to true here and never reset by this method, so a true value left by
            // an earlier call survives later calls with other statuses.
            bUserChallenged = true;
            bOK = true;
        }
        else if(authtaskresult == AsyncTaskStatus.StatusSSLCertificateRejected)
        {
            // Returns true even though the result is CANCELLED, so a true return does not by
            // itself mean SUCCESSFUL; check getAuthResult.
            setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
            bOK = true;
        }
        else if(authtaskresult == AsyncTaskStatus.StatusAGAuthenticationFailed
                || authtaskresult == AsyncTaskStatus.StatusSFFormsReceived
                || authtaskresult == AsyncTaskStatus.StatusSFUpdateCredentials)
        {
            setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
        }
        else if(authtaskresult == AsyncTaskStatus.StatusOfflinePasswordInvalid
            || authtaskresult == AsyncTaskStatus.StatusBadCredentials
            || authtaskresult == AsyncTaskStatus.StatusOfflinePasswordMaxRetriesReached)
        {
            setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
        }
        else if(authtaskresult == AsyncTaskStatus.StatusUserCancelled
            || authtaskresult == AsyncTaskStatus.StatusErrorSilentAuthFailed)
        {
            setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
        }
        else
        {
            // Only an unknown-host status maps to NETWORK_UNREACHABLE; any status not matched
            // above becomes GATEWAY_ERROR.
            if(authtaskresult == AsyncTaskStatus.StatusUnknownHostException)
            {
                setAuthResult(MAMAppInfo.AuthResult.NETWORK_UNREACHABLE);
            }
            else
                setAuthResult(MAMAppInfo.AuthResult.GATEWAY_ERROR);
        }

        return bOK;
    }

    /**
     * Returns false with PROFILE_MISSING when the lookup throws or finds nothing. It returns false
     * with PROFILE_INVALID when the profile type is not 2, 3 or 4. Otherwise it returns true and
     * loads the device-management id and state.
     */
    public boolean loadFromDatabase(Context ctx, int profileId)
    {
        boolean bOKToContinue = true;
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(ctx);
        try
        {
            wProfileData = ProfileManager.getProfile(db, profileId);
        }
        catch (DeliveryServicesException e)
        {
            // The exception is swallowed and the lookup is treated as a missing profile.
            e.printStackTrace();
            wProfileData = null;
        }

        if(wProfileData != null)
        {
            wProfileName = wProfileData.m_account.getUserName();
            wProfileType = wProfileData.m_account.m_profileType;
            wResourcesAddress = wProfileData.getAccountServices().m_resourceAddress;
            // Name, type and resource address are already stored before this check, so a profile
            // of type 1 still leaves those fields filled, even though the method returns false.
            if(wProfileType != 4
                && wProfileType != 3
                && wProfileType != 2)
            {
                wAuthResult = MAMAppInfo.AuthResult.PROFILE_INVALID;
                bOKToContinue = false;
            }
        }
        else
        {
            wAuthResult = MAMAppInfo.AuthResult.PROFILE_MISSING;
            bOKToContinue = false;
        }

        if(bOKToContinue && wProfileData != null)
        {
            deviceManagementId = wProfileData.getDeviceManagementId();
            // deviceState keeps its constructor value Unknown when the profile has no valid
            // device-management id.
            if (deviceManagementId != Constants.INVALID_DEVICE_MANAGEMENT_ID)
                deviceState = DeviceManagementConstants.DeviceState.fromInt(DeviceManagementTableHelper.getLastKnownDeviceState(db, profileId));
        }
        // The database is closed before logging; logProfileCapabilities reads only fields that are
        // already loaded.
        db.close();

        // Logging runs only on success because logProfileCapabilities dereferences wProfileData
        // without a null check.
        if(bOKToContinue)
            logProfileCapabilities();
        return bOKToContinue;
    }


    /**
     * outputs a few log statements to assist support
     */
    private void logProfileCapabilities() {
        //check device management
        if (deviceManagementId == Constants.INVALID_DEVICE_MANAGEMENT_ID)
            m_logger.e("*** Profile does not support device management");

        //check STA
        if (!wProfileData.getAccountServices().isSTATicketServiceConfigured())
            m_logger.e("*** Profile does not support STA Ticket Service");

        //check policy
        if (!wProfileData.getAccountServices().isPolicyServiceConfigured())
            m_logger.e("*** Profile does not support Policy Service");

        // Login state is logged at debug level; the missing-capability checks above use error
        // level.
        if (wProfileData.isLoggedIn())
            m_logger.d("*** Profile currently logged in");
        else
            m_logger.d("*** Profile currently logged out");

    }

    public ProfileData getProfileData()
    {
        // Returns null before loadFromDatabase runs or after it fails to find the profile.
        return wProfileData;
    }

    public String getProfileName()
    {
        return this.wProfileName;
    }

    public void setProfileName(String profileName)
    {
        // A later loadFromDatabase call that finds the profile overwrites this value with the
        // account's user name.
        this.wProfileName = profileName;
    }
}

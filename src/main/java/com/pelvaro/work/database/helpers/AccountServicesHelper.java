/*
 * Reads and writes per-profile service settings held in the AccountServices table, keyed by
 * profileId. Endpoint data from delivery services is copied into an AccountServices object field
 * by field, skipping any missing or blank endpoint or string so earlier stored values stay, and is
 * then saved with one update() call. Lookups for the STA ticket address query the table directly
 * by profile and feed the availability checks, the last of which also needs a non-empty background
 * services policy. Row removal on profile deletion works on a passed-in database rather than the
 * helper.
 */
package com.pelvaro.work.database.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.AccountServices;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;

/**
 * This is the helper class to manage the AccountServices table.
 *
 */
public class AccountServicesHelper
{
    /**
     * Returns the STATicketServiceAddress of the first row for the profile, or null when no row
     * matches; the cursor is closed before returning either way.
     */
    private static String getSTATicketServiceAddress(AndroidDatabaseHelper dbHelper, int profileid)
    {
        String staTicketServiceAddress = null;
        String whereClause = "profileId = ?";
        // profileid is passed as a bound argument rather than joined into the SQL.
        String[] whereArgs = new String[] { String.valueOf(profileid) };
        Cursor cursor = dbHelper.getDatabase().query("AccountServices",
                new String[] { "STATicketServiceAddress" }, whereClause,
                whereArgs, null, null, null);
        if (cursor.moveToFirst())
        {
            staTicketServiceAddress = cursor.getString(cursor
                    .getColumnIndex("STATicketServiceAddress"));
        }
        cursor.close();
        return staTicketServiceAddress;
    }

    public static boolean isSTAURLAvailable(AndroidDatabaseHelper dbHelper, int profileid)
    {
        boolean isstaurlavailable = false;

        String staticketserviceurl = getSTATicketServiceAddress(dbHelper, profileid);
        // Both a missing row (null) and an empty stored string count as unavailable.
        if (!TextUtils.isEmpty(staticketserviceurl))
        {
            isstaurlavailable = true;
        }
        return isstaurlavailable;
    }

    /**
     * Delegates to AccountServices, adding no checks of its own.
     */
    public static AccountServices getAccountServices(AndroidDatabaseHelper dbHelper, int profileid)
    {
        return AccountServices.getAccountServices(dbHelper, profileid);
    }

    /**
     * Method to update the client certificate service url in to the AccountServices table.
     *
     * @param accountServices
     */
    public static void updateAccountServicesAuthEndpointInformation(AccountServices accountServices,
            DSServiceEndpoints dmEndpoints)
    {
        // A null accountServices makes the call do nothing, not even the save.
        if (accountServices != null)
        {
            if (!isEndpointEmptyOrNull(dmEndpoints.getClientCertServiceEndpoint()))
            {
                accountServices.m_clientCertificateServiceAddress = dmEndpoints.getClientCertServiceEndpoint().endpointUrl
                        .toExternalForm();
            }
            // Saved even when the endpoint was skipped, so unchanged fields are written back as
            // they are.
            accountServices.update();
        }
    }

    /**
     * Method to update the service endpoint urls in to the AccountServices table.
     *
     * @param accountServices
     */
    public static void updateAccountServicesEndpointInformation(AccountServices accountServices,
            DSServiceEndpoints dmEndpoints)
    {
        if (accountServices != null)
        {
            // Each field below is overwritten only when the new value is present and non-empty;
            // otherwise the value already in accountServices is kept and saved again.
            if (!isEndpointEmptyOrNull(dmEndpoints.getMAMDeviceManagementServiceEndpoint()))
            {
                accountServices.m_mamDeviceManagementEndpointAddress = dmEndpoints.getMAMDeviceManagementServiceEndpoint().endpointUrl
                        .toExternalForm();
            }
            if (!isEndpointEmptyOrNull(dmEndpoints.getDeviceKeyManagementServiceEndpoint()))
            {
                accountServices.m_keyManagementServiceAddress = dmEndpoints.getDeviceKeyManagementServiceEndpoint().endpointUrl
                        .toExternalForm();
            }
            if (!isEndpointEmptyOrNull(dmEndpoints.getDevicePolicyServiceEndpoint()))
            {
                accountServices.m_policyServiceAddress = dmEndpoints.getDevicePolicyServiceEndpoint().endpointUrl
                        .toExternalForm();
            }
            if (!isEndpointEmptyOrNull(dmEndpoints.getResourcesAutoProvisionEndpoint()))
            {
                accountServices.m_resourceAddress = dmEndpoints.getResourcesAutoProvisionEndpoint().endpointUrl
                        .toExternalForm();
            }
            if (!isEndpointEmptyOrNull(dmEndpoints.getDeviceShareFileTokenServiceEndpoint()))
            {
            }
            if (!isEndpointEmptyOrNull(dmEndpoints.getSTATicketServiceEndpoint()))
            {
                accountServices.m_STATicketServiceAddress = dmEndpoints.getSTATicketServiceEndpoint().endpointUrl
                        .toExternalForm();
            }
            if (!TextUtils.isEmpty(dmEndpoints.getGTAChatToken()))
            {
                accountServices.m_GTAChatToken = dmEndpoints.getGTAChatToken();
            }
            if (!TextUtils.isEmpty(dmEndpoints.getGTATicketServiceEmail()))
            {
                accountServices.m_GTATicketServiceEmailAddress = dmEndpoints.getGTATicketServiceEmail();
            }
            // The MDM endpoint sits inside a separate info object, which is checked for null
            // before its endpoint is read.
            if (dmEndpoints.getMDMDeviceManagementServiceInfo() != null)
            {
                Endpoint ep = dmEndpoints.getMDMDeviceManagementServiceInfo().getMDMDeviceManagementServiceEndpoint();
                if (!isEndpointEmptyOrNull(ep))
                {
                    accountServices.m_mdmDeviceManagementServiceAddress = ep.endpointUrl.toExternalForm();
                }
            }
            if (!TextUtils.isEmpty(dmEndpoints.getSupportEmail()))
            {
                accountServices.m_supportEmail = dmEndpoints.getSupportEmail();
            }
            if (!TextUtils.isEmpty(dmEndpoints.getSupportPhone()))
            {
                accountServices.m_supportPhone = dmEndpoints.getSupportPhone();
            }

            // One update() writes every field at once after all copies are done.
            accountServices.update();
        }

    }

    public static void updateShareFileTokenServiceEndpoint(AccountServices accountServices,
            String shareFileTokenServiceEndPoint)
    {
        // An empty or null address leaves the stored one unchanged, but the row is still updated.
        if (!TextUtils.isEmpty(shareFileTokenServiceEndPoint))
        {
            accountServices.m_sharefileTokenServiceAddress = shareFileTokenServiceEndPoint;
        }
        accountServices.update();
    }

    private static boolean isEndpointEmptyOrNull(Endpoint ep)
    {
        // For example, a non-null endpoint whose URL is null counts as empty, and the
        // short-circuit order keeps toExternalForm from being called on a null URL.
        return (ep == null) || (ep.endpointUrl == null) || (TextUtils.isEmpty(ep.endpointUrl.toExternalForm()));
    }

    /**
     * Method to delete the AccountServices when the Profile is deleted.
     *
     * @param db
     * @param profileRowId
     */
    protected static void onDeleteProfile(SQLiteDatabase db, int profileRowId)
    {
        String whereClause = "profileId = ?";
        // The int profile row id is turned into a string for the selection argument; every row for
        // that profile is removed.
        String[] whereArgs = new String[] { Long.toString(profileRowId) };
        db.delete("AccountServices", whereClause, whereArgs);
    }

    /**
     * Util method to check for background services policy and sta url availability.
     *
     * @param policyParser
     */
    public static boolean hasBackgroundServiceAndSTA(AndroidDatabaseHelper dbHelper, int profileId,
            PolicyParser policyParser)
    {
        boolean hasservice = false;
        // Any non-empty policy value counts, whatever its text, and the STA lookup runs only after
        // it passes.
        if (!TextUtils.isEmpty(policyParser.getString("BackgroundServices")))
        {
            if (isSTAURLAvailable(dbHelper, profileId))
            {
                hasservice = true;
            }
        }
        return hasservice;

    }

}

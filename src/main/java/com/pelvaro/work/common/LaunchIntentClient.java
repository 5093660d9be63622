/*
 * Chooses the intent that opens the app's main screen, using the account profiles in the local
 * database, or work-profile state or an incoming invitation when there are none. The first
 * getLaunchIntent queries every profile for its _id and profileType. It takes the MDM launch path
 * for legacy upgrades or a ZDM first profile, and sends other first profiles to AllInOneActivity
 * with their row id. Otherwise it falls back to silent enrollment, an invitation or injection
 * intent, or FTUActivity. The second variant makes the same choice for one account looked up by
 * store address and user name.
 */
package com.pelvaro.work.common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelvaro.work.EMM.AndroidWork.SilentEnrollmentActivity;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;
import com.tellelin.avenger.configuration.AdminUtil;
import com.tellelin.avenger.enroll.Authentication;

public class LaunchIntentClient
{
    private static final Logger m_logger = Logger.getLogger("LaunchIntentClient");

    //for getting the work launcher intent
    public static Intent getLaunchIntent(Context context, Intent intentObj)
    {
        // Runs on every launch, before the profile query and whichever branch is taken.
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        Intent outIntent;
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        Cursor cur = AccountHelper.getAllProfilesWithColumns(dbHelper, new String[] {"_id",
            "profileType"});

        // The legacy upgrade check takes precedence over the profile contents; the cursor is
        // passed along unread.
        if (TellelinHelper.isMDMLegacyUpgrade(context)) // Legacy upgrade scenario
        {
            outIntent = TellelinHelper.getMDMAccountLaunchIntent(context, cur);
        }
        else
        {
            //Launch WebStore using account details
            if (cur.moveToFirst())
            {
                // Only the first returned row decides the path, even when several profiles exist.
                m_logger.d("Account found. Logging in to the first account");
                int profileType = cur.getInt(cur.getColumnIndex("profileType"));

                // Profile type 5 is an MDM account
                if (profileType == com.pelvaro.work.database.helpers.Constants.PROFILE_TYPE_ZDM)
                {
                    outIntent = TellelinHelper.getMDMAccountLaunchIntent(context, cur);
                }
                else
                {
                    outIntent = getWebStoreLaunchIntent(context, cur);
                }
            }
            else
            {
                boolean isWorkProfileProvisioned = AdminUtil.isWorkProfileProvisioned(context);

                if (isWorkProfileProvisioned)
                {
                    outIntent = getSilentEnrollmentIntent(context);
                    m_logger.d("Doing Silent Enrollment after profile provisioning");
                }
                else
                {
                    m_logger.d("No account found. Launching FTU flow");
                    //Check for invitation intent if no accounts found
                    outIntent = TellelinHelper.getMDMInvitationOrInjectionIntent(context, intentObj);
                    // A null result means neither an invitation nor an injection was found for
                    // intentObj.
                    if (outIntent == null)
                    {
                        //No accounts and no injection/invitation. Take the user to FTUActivity
                        outIntent = new Intent(context, FTUActivity.class);
                    }
                    else //Handle ECP invitation, Inject the credentials if any
                    {
                        //Get gateway information from the database
                        String invitationURL = intentObj.getData().toString();
                        // The host name comes from the incoming intent's data URI, so this branch
                        // expects intentObj to carry one.
                        String ecpServerAddress = Authentication.getHostnameFromInvitationURL(invitationURL);
                        try
                        {
                            //Injection/Invitation needs to have logon credentials from the database
                            TellelinHelper.getServerInfoFromTellelinDatabase(context, ecpServerAddress);
                        }
                        catch (NetworkDiscoveryException e)
                        {
                            // Both failures are only reported; the invitation intent is still
                            // returned.
                            Utils.displayAlertInAgent(context, context.getString(R.string.autentTrustError));
                            m_logger.e("Auto Discovery Services Network exception", e);
                        }
                        catch (Exception e)
                        {
                            m_logger.e("Exception in getting server info", e);
                        }
                    }
                }
            }
        }//end -- else for upgrade scenario

        // Closed on every branch that returns normally, after the helpers that read the cursor
        // have finished with it.
        cur.close();

        return outIntent;
    }

    //for getting the work launcher intent of a given account
    public static Intent getLaunchIntent(AndroidDatabaseHelper dbHelper, Context context, String storeAddress,
        String username) throws DeliveryServicesException
    {
        Intent outIntent;
        Account accountInfo = AccountHelper.getAccount(dbHelper, storeAddress, username);

        // A profile id of -1 is treated as not found, the same as a missing account.
        if (accountInfo == null || accountInfo.m_profileId == -1)
        {
            m_logger.e("Store with this ID has not been found");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
        }

        //Launch WebStore using account details
        m_logger.d("Account found. Logging in to the first account");

        if (accountInfo.m_profileType == com.pelvaro.work.database.helpers.Constants.PROFILE_TYPE_ZDM)
        {
            outIntent = TellelinHelper.getMDMAccountLaunchIntent(context, accountInfo);
        }
        else
        {
            outIntent = getWebStoreLaunchIntent(context, accountInfo);
        }

        return outIntent;
    }

    /**
     * With a MAM or MAM_MDM server this returns null when there is no profile or the first profile
     * is ZDM; other server types open AllInOneActivity without an account row id.
     */
    public static Intent getWebStoreLaunchIntent(Context context)
    {
        Intent outIntent;
        ServerType serverType = WorkUtils.getServerType(context);

        if (serverType == ServerType.MAM_MDM_TYPE || serverType == ServerType.MAM_TYPE)
        {
            outIntent = getWebStoreLaunchIntentForMAM(context);
        }
        else
        {
            outIntent = new Intent(context, AllInOneActivity.class);
            outIntent.putExtra(Constants.TYPE_OF_SERVER_INTENT_KEY, serverType.name());
        }

        return outIntent;
    }

    private static Intent getWebStoreLaunchIntentForMAM(Context context)
    {
        Intent outIntent = null;
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        Cursor c = AccountHelper.getAllProfilesWithColumns(dbHelper, new String[] {"_id",
            "profileType"});

        if (c.moveToFirst())
        {
            int profileType = c.getInt(c.getColumnIndex("profileType"));

            // A ZDM first profile yields no web store intent here, leaving outIntent null.
            if (profileType != com.pelvaro.work.database.helpers.Constants.PROFILE_TYPE_ZDM)
            {
                outIntent = getWebStoreLaunchIntent(context, c);
            }
        }

        c.close();
        return outIntent;
    }

    /**
     * The cursor must already be positioned on a row that includes the _id column.
     */
    private static Intent getWebStoreLaunchIntent(Context context, Cursor c)
    {
        Intent outIntent = new Intent(context, AllInOneActivity.class);
        outIntent.putExtra(Constants.ACCOUNT_DB_ROW_ID_INTENT_KEY, c.getInt(c.getColumnIndex("_id")));

        ServerType serverType;

        // The server type put in the intent depends only on MDM enrollment, whatever the profile:
        // enrolled gives MAM_MDM_TYPE, otherwise MAM_TYPE.
        if (WorkUtils.isMDMEnrolled(context))
        {
            serverType = ServerType.MAM_MDM_TYPE;
        }
        else
        {
            serverType = ServerType.MAM_TYPE;
        }

        outIntent.putExtra(Constants.TYPE_OF_SERVER_INTENT_KEY, serverType.name());

        return outIntent;
    }

    /**
     * Mirrors the cursor version, taking the row id from m_profileId instead of the _id column.
     */
    private static Intent getWebStoreLaunchIntent(Context context, Account accountInfo)
    {
        Intent outIntent = new Intent(context, AllInOneActivity.class);
        outIntent.putExtra(Constants.ACCOUNT_DB_ROW_ID_INTENT_KEY, accountInfo.m_profileId);

        ServerType serverType;

        if (WorkUtils.isMDMEnrolled(context))
        {
            serverType = ServerType.MAM_MDM_TYPE;
        }
        else
        {
            serverType = ServerType.MAM_TYPE;
        }

        outIntent.putExtra(Constants.TYPE_OF_SERVER_INTENT_KEY, serverType.name());

        return outIntent;
    }

    /**
     * Used only when no account exists but the work profile is already provisioned.
     */
    private static Intent getSilentEnrollmentIntent(Context context)
    {
        return new Intent(context, SilentEnrollmentActivity.class);
    }
}

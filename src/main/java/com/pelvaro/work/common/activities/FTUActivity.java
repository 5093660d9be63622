/*
 * Runs the first-time-use screen: it first wipes earlier SDK, MAM, device-admin and
 * pinned-certificate state, then waits for the user to enter an email or server address and tap
 * logon. That input goes to an asynchronous discovery task, and the discovered server type picks
 * one of three routes. ZDM servers lead to MDM enrollment, with an optional MAM-only detour. One
 * access-gateway type adds the account directly through AddAccountTask. Any other type hands the
 * discovered data to FTUAddAccountActivity. Discovery failures show a retry dialog with a
 * status-specific message, and each success path that starts another activity also finishes this
 * one.
 */
package com.pelvaro.work.common.activities;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;

import com.pelvaro.work.Constants;
import com.pelvaro.work.Result;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.OfflinePasswordCreationActivity;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandlerWithoutProgressDialog;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.DiscoverUtils;
import com.pelvaro.work.common.discover.asynctasks.AutoDiscoverTask;
import com.pelvaro.work.common.discover.asynctasks.params.AutoDiscoverTaskParams;
import com.pelvaro.work.common.discover.results.AutoDiscoveryTaskResult;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.profile.management.asynctasks.AddAccountTask;
import com.pelvaro.work.profile.management.asynctasks.params.AddAccountTaskParams;
import com.pelvaro.work.views.CustomEditText;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.configuration.AdminFunction;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Screen state is only the input field and the logon button; the discovery and account-creation
 * callbacks are anonymous classes that capture the typed address and the progress handler created
 * for each discovery.
 */
public class FTUActivity extends UICallbackActivity
{
    private static final Logger         m_logger                           = Logger.getLogger("FTUActivity");

    // this textfield can have a email address entered by the user or a server
    // address
    private CustomEditText              m_emailOrServerAddressEditText;
    /**
     * Its click listener is attached in welcome(), and its id is also passed to the progress
     * handler built in discoverServer.
     */
    private Button                      m_logonButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // set up logging for the first-time-use flow.
        Logger.setLoggingForFTU(this);
        m_logger.d("oncreate()");

        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ftu);

        // Runs on every onCreate, before any view is wired, so each time this screen is created
        // any earlier account configuration is wiped before the user can start discovery.
        clearState();

        m_emailOrServerAddressEditText = (CustomEditText) findViewById(R.id.emailOrServerAddress);

        // Same key this activity puts into the FTUAddAccountActivity intent; when a caller
        // supplies a non-empty value the field is prefilled, otherwise the layout's contents are
        // left alone.
        String emailOrServerAddress = getIntent().getStringExtra(
                "userInputEmailOrServerAddressIntentKey");
        if (!TextUtils.isEmpty(emailOrServerAddress))
        {
            m_emailOrServerAddressEditText.setText(emailOrServerAddress);
        }

        m_logonButton = (Button) findViewById(R.id.logon_ftu);

        // Only wires the button; no discovery runs until the user taps logon.
        welcome();
    }

    /**
     * Clear all the state
     */
    private void clearState()
    {
        // This clears all the settings in the SDK.
        TellelinHelper.clearZDMSettingsWithoutDeletingDeviceId(this);
        // MAM settings are cleared separately after the SDK settings; the device id kept by the
        // previous call is the only state preserved.
        WorkUtils.clearMAMSettings(this);
        // clear the device administrator, if we are a device administrator
        DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Identifies the AdminFunction receiver, the component whose device-administrator rights
        // are dropped next.
        ComponentName mDeviceAdmin = new ComponentName(this, AdminFunction.class);
        mDPM.removeActiveAdmin(mDeviceAdmin);
        
        // Forgets every certificate pinned on first sight, so the server certificate seen during
        // the next discovery counts as first seen again.
        FirstSeenCertificatePinningManager.getInstance().clearAllPinnedCertificates();
   
    }

    private void welcome()
    {
        m_logger.d("welcome()");

        m_logonButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text is read at click time and not trimmed, so whitespace-only input is not
                // empty to TextUtils.isEmpty and is sent to discovery.
                final String emailOrServerAddress = m_emailOrServerAddressEditText.getText()
                        .toString();
                discoverServer(emailOrServerAddress);
            }

        });
    }

    /**
     * Checks the network first, then that the input is non-empty, and only then starts
     * AutoDiscoverTask; each failed check shows an alert instead. It is also re-entered from the
     * MAM dialog's "no" button with a MAM server URL, which starts a fresh discovery whose own
     * result picks the route again.
     */
    private void discoverServer(final String emailOrServerAddress)
    {
        // first check if the network service is available
        if (Utils.isNetworkAvailable(this))
        {
            if (!TextUtils.isEmpty(emailOrServerAddress))
            {
                // Input validation is through
                AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(this);

                AutoDiscoverTaskParams params = new AutoDiscoverTaskParams(
                        emailOrServerAddress, dbHelper);

                // One handler serves both discovery and the later AddAccountTask; it receives the
                // spinner view id and the logon button id, and every callback below dismisses it
                // before acting.
                final AsyncTaskEventSinks.UIEventSink uiCallback = new AsyncTaskEventHandlerWithoutProgressDialog(
                        this, R.id.spinner_progress_view, R.id.logon_ftu);

                new AutoDiscoverTask(
                        this.getApplicationContext(),
                        this,
                        uiCallback,
                        new AutoDiscoverTask.AccountDiscoverTaskCallback()
                        {
                            @Override
                            public void onAccountDiscoverySucceeded(
                                    AutoDiscoveryTaskResult adResult)
                            {
                                // The discovery outcome is read from the task result's public
                                // field; the handler is dismissed before any branch so no route
                                // leaves the spinner showing.
                                final AutoDiscoveryResult result = adResult.m_Result;
                                uiCallback.dismiss();

                                m_logger.d("Account discovery succeeded");
                                if (TellelinHelper.isZDMServerType(result.getServerType()))
                                {
                                    final Context context = FTUActivity.this;
                                    // The MAM server address comes from stored settings, not from
                                    // the discovery result.
                                    final String mamServerAddress = WorkUtils
                                            .getAppCURL(context);
                                    // The user is offered a choice only when MDM enrollment is
                                    // optional and a MAM address is stored; if enrollment is
                                    // required or no MAM address exists, the code goes straight to
                                    // enrollment in the else branch.
                                    if (!WorkUtils.isMDMEnrollRequired(context)
                                            && !TextUtils.isEmpty(mamServerAddress))
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(FTUActivity.this);
                                        builder.setMessage(context.getResources().getString(R.string.mdmEnrollementOptional));
                                        // "Yes" starts the same MDM enrollment intent as the else
                                        // branch below, using the discovery result and the
                                        // original input, then closes this screen.
                                        builder.setPositiveButton(context.getString(R.string.yes),
                                                new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int id)
                                                            {
                                                                dialog.cancel();
                                                                Intent intent = TellelinHelper.getMDMEnrollmentIntent(
                                                                        FTUActivity.this, result, emailOrServerAddress);
                                                                FTUActivity.this.startActivity(intent);
                                                                finish();
                                                            }
                                                        });

                                        // "No" skips enrollment and reruns discovery against the
                                        // stored MAM address; this screen stays open for that
                                        // second pass unless the address cannot be parsed.
                                        builder.setNegativeButton(
                                                context.getString(R.string.no),
                                                new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int id)
                                                    {
                                                        dialog.cancel();
                                                        try
                                                        {
                                                            URL mamServerAddressUrl = getURL(mamServerAddress);
                                                            discoverServer(mamServerAddressUrl.toString());
                                                        } catch (MalformedURLException e)
                                                        {
                                                            // A MalformedURLException from the URL constructor
                                                            // lands here: the user is told no MAM address was
                                                            // found and the screen closes without starting
                                                            // anything.
                                                            e.printStackTrace();
                                                            Utils.displayAlertInAgent(
                                                                FTUActivity.this,
                                                                FTUActivity.this.getString(R.string.mamServerAddressNotFound));
                                                            finish();
                                                        }
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        // The dialog is built and then shown through the shared
                                        // Utils helper rather than builder.show().
                                        Utils.showAlertDialog(alert);
                                    }
                                    else
                                    {
                                        // Enrollment required or no MAM address: go straight to
                                        // MDM enrollment and close this screen.
                                        Intent intent = TellelinHelper.getMDMEnrollmentIntent(
                                                FTUActivity.this, result, emailOrServerAddress);
                                        FTUActivity.this.startActivity(intent);
                                        finish();
                                    }
                                }
                                else if (result.getServerType() == Constants.ServerType.ACCESS_GATEWAY_EE_CERT_ONLY_WITH_ACCOUNT_SERVICE)
                                {
                                    // Only the discovered URL, the user's input, the server type,
                                    // the gateway auth result and the key manager are filled in;
                                    // the other four arguments are passed as empty strings or
                                    // null.
                                    AccountInputData data = new AccountInputData(result.getUrl(),
                                            emailOrServerAddress, result.getServerType(), "", null,
                                            "", null, result.getAGAuthResult(),
                                            result.getKeyManager());

                                    // Each outcome of account creation dismisses the shared
                                    // handler; only offline-password and success leave this
                                    // screen, while failure and cancellation keep it open for
                                    // another attempt.
                                    AddAccountTask.AddAccountTaskCallback addAccountTaskCallback = new AddAccountTask.AddAccountTaskCallback()
                                    {
                                        @Override
                                        public void onAccountCreationOfflinePasswordRequired(
                                                PreAccountCreationData preAccountCreationData)
                                        {
                                            // The isFinishing guard keeps a late callback from
                                            // starting the password screen or finishing an
                                            // activity that is already closing.
                                            if (!isFinishing())
                                            {
                                                uiCallback.dismiss();
                                                OfflinePasswordCreationActivity
                                                        .startActivity(FTUActivity.this, preAccountCreationData);
                                                finish();
                                            }
                                        }

                                        @Override
                                        public void onAccountCreationSucceeded(Intent intent)
                                        {
                                            m_logger.d("account creation succeeded");

                                            uiCallback.dismiss();
                                            startActivity(intent);
                                            finish();
                                        }

                                        @Override
                                        public void onAccountCreationFailed(Result result)
                                        {
                                            m_logger.d("account creation failed");
                                            // return the lock,
                                            TellelinHelper.returnSharedActivityLock();
                                            // Dismissed after the lock is returned and before the
                                            // dialog, so the spinner is gone even when the
                                            // activity is finishing and no dialog appears.
                                            uiCallback.dismiss();
                                            if (!isFinishing())
                                            {
                                                String errorString = result
                                                        .getErrorString(FTUActivity.this);
                                                // Shows the error from the Result with a retry
                                                // option; the cancel callback is empty, so
                                                // cancelling leaves the user on this screen with the
                                                // input intact.
                                                Utils.showReportDialogWithRetry(FTUActivity.this,
                                                        FTUActivity.this, errorString, -1,
                                                        new Utils.IOnDialogCanceled()
                                                        {
                                                            @Override
                                                            public void onDialogCanceled()
                                                            {
                                                            }
                                                        });
                                            }
                                        }

                                        @Override
                                        public void onAccountCreationCancelled()
                                        {
                                            // Cancellation only removes the progress UI; no dialog
                                            // is shown and the screen stays as it was.
                                            uiCallback.dismiss();
                                        }
                                    };

                                    // Add the account directly with the discovered server data.
                                    new AddAccountTask(FTUActivity.this,
                                            getApplicationContext(), uiCallback,
                                            addAccountTaskCallback)
                                            .execute(new AddAccountTaskParams(FTUActivity.this,
                                                    data));
                                }
                                else
                                {
                                    // set the key manager
                                    FTUAddAccountActivity.m_keyManager = result.getKeyManager();
                                    // The key manager travels through the static field set just
                                    // above, not through the intent; the four extras carry the
                                    // input, URL, server type and gateway auth result.
                                    Intent intent = new Intent(FTUActivity.this,
                                            FTUAddAccountActivity.class);
                                    intent.putExtra(
                                            "userInputEmailOrServerAddressIntentKey",
                                            emailOrServerAddress);
                                    intent.putExtra("serverAddressIntentKey",
                                            result.getUrl());
                                    intent.putExtra("serverTypeIntentKey",
                                            result.getServerType());
                                    intent.putExtra(
                                            "agAuthResultKey",
                                            result.getAGAuthResult());

                                    FTUActivity.this.startActivity(intent);

                                    // Finishing after the start means back navigation from the
                                    // add-account screen does not return here.
                                    finish();
                                }
                            }

                            /**
                             * failure callback.
                             */
                            @Override
                            public void onAccountDiscoveryFailed(
                                    AutoDiscoveryTaskResult adresult)
                            {
                                // Dismissed first so the retry dialog below never appears over a
                                // running spinner.
                                uiCallback.dismiss();

                                m_logger.d("Account discovery failed: "
                                        + adresult.getStatus().name());

                                // An email-shaped input is stored as the username even though
                                // discovery failed, so the address is kept for later steps.
                                if (DiscoverUtils.getAddressType(emailOrServerAddress) == com.pelvaro.work.common.discover.Constants.AddressType.EMAIL_ADDRESS)
                                {
                                    TellelinHelper.storeUsername(FTUActivity.this, emailOrServerAddress);
                                }

                                // no error dialog is shown here when the SSL certificate was rejected
                                if (adresult.getStatus() != AsyncTaskStatus.StatusSSLCertificateRejected) {
                                    // Generic message by default; the chain below overrides it for
                                    // four specific statuses, e.g. StatusSocketTimeout selects the
                                    // timed-out message, and any unlisted status keeps the generic
                                    // one.
                                    int msg = R.string.discovery_failed;
                                    
                                    // SSL exceptions map to the invalid server certificate text,
                                    // while SSL protocol exceptions map to the invalid client
                                    // certificate text.
                                    if (adresult.getStatus() == AsyncTaskStatus.StatusSSLException) {                                       
                                        msg = R.string.strInvalidServerCert;
                                    } else if (adresult.getStatus() == AsyncTaskStatus.StatusSSLProtocolException) {
                                        msg = R.string.strInvalidClientCert;
                                    } else if (adresult.getStatus() == AsyncTaskStatus.StatusSocketTimeout) {
                                        msg = R.string.strErrorTimedOutMessage;
                                    } else if (adresult.getStatus() == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
                                        msg = R.string.strCertificateMismatchError;
                                    }
                                    
                                    // Unlike the account-creation failure dialog, this one passes
                                    // null as the cancel listener.
                                    Utils.showReportDialogWithRetry(FTUActivity.this,
                                            FTUActivity.this, getString(msg), -1, null);
                                }
                            }

                            /**
                             * Cancellation callback.
                             */
                            @Override
                            public void onAccountDiscoveryCancelled()
                            {
                            }
                        }
                        ).execute(params);
            }
            else
            {
                // Reached when the field is empty at tap time; no task is started.
                Utils.displayAlertInAgent(this,
                        getString(R.string.emptyEmailOrServerAddress));
            }
        }
        else
        {
            // Checked before the input, so with no network an empty field still gets the
            // no-connection message.
            Utils.displayAlertInAgent(this, getString(R.string.noInternetConnection));
        }
    }

    private static URL getURL(String serverAddress) throws MalformedURLException
    {
        // if the serveraddress has neither an http nor an https protocol,
        // prepend https
        String protocolString = null;
        if (!(URLUtil.isHttpsUrl(serverAddress) || URLUtil.isHttpUrl(serverAddress)))
        {
            protocolString = "https://";
            // append the protocol string to the serveraddress

            serverAddress = protocolString + serverAddress;
        }

        return new URL(serverAddress);
    }
}

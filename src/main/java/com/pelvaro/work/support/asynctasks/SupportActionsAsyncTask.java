/*
 * Builds in the background the Intent for one of three support actions, chosen by the action code
 * given at construction: a dialer intent, a chat session launch intent, or an email intent with
 * compressed logs attached. onPreExecute shows a progress dialog only for mail. onPostExecute
 * dismisses that dialog, hands a non-null Intent to onSuccess, and otherwise shows an
 * action-specific toast or alert before calling onFailure. For mail, doInBackground passes the
 * per-app log fetch status to onPostExecute as extras on the Intent itself. A
 * DeliveryServicesException in doInBackground is logged and leaves the result null, which takes
 * the failure path.
 */
package com.pelvaro.work.support.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.Utils;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.gui.ProgressDialogUtil;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.log.MAMAppLogProvider;
import com.pelvaro.work.log.WorxHomeLogProvider;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.support.GTA.GTAChatActivity;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.pelvaro.work.util.EmailUtils;
import com.pelvaro.work.util.feedbackprovider.FeedbackProvider;
import com.tellelin.avenger.R;

import java.util.ArrayList;

public class SupportActionsAsyncTask extends BaseAsyncTask<SupportActionAsyncTaskParams, Void, Intent>  {

    /**
     * Action codes passed to the constructor; m_action picks the case in both doInBackground and
     * onPostExecute. Any other value produces no Intent, so the task only calls onFailure.
     */
    public final static int ACTION_DIAL = 1;
    public final static int ACTION_CHAT = 2;
    public final static int ACTION_MAIL = 3;

    /**
     * The scheme portion for a URL for making a phone call.
     */
    private static final String SCHEME_TELEPHONE = "tel";

    /**
     * Intent extra keys that carry the per-app log fetch status and the app name from
     * doInBackground to onPostExecute.
     */
    private static final String MDX_FETCH_LOG_RESULT = "MDXFetchLogStatus";
    private static final String MDX_FETCH_LOG_APPNAME = "AppName";
    
    public interface ISupportActionsAsyncTaskCallback {
        public void onSuccess(Intent intent);
        public void onFailure();
    }

    private int m_action = -1;
    private ISupportActionsAsyncTaskCallback m_completionCallback;
    private ServerType m_serverType;
    /**
     * Row id of the profile to read or update; with -1 both chat and mail skip the ProfileManager
     * lookup.
     */
    private int m_profileRowId;
    private Context m_appContext;
    
    /**
     * Set only for ACTION_MAIL in onPreExecute and null otherwise, which is why onPostExecute
     * checks it before dismissing.
     */
    private ProgressDialogUtil.TransparentProgressDialog pDialog;
    private static final Logger m_logger = Logger.getLogger(SupportActionsAsyncTask.class);

    public SupportActionsAsyncTask(IUIActivityCallback uiActivityCallback, Context appContext, int action,
                                   ISupportActionsAsyncTaskCallback completionCallback, ServerType serverType, int profileRowId) {
        super(uiActivityCallback, appContext);
        m_appContext = appContext;
        m_action = action;
        m_completionCallback = completionCallback;
        m_serverType = serverType;
        m_profileRowId = profileRowId;
    }
    
    /**
     * Only mail gathers logs, so it is the only action that shows the fetching-logs dialog.
     */
    protected void onPreExecute(){
	    	m_logger.d("onPreExecute");
	    	if(m_action == ACTION_MAIL){
		    	pDialog = ProgressDialogUtil.createProgressDialog(m_appContext, LayoutInflater.from(m_appContext),m_appContext.getString(R.string.fetching_logs), null, false);
		 	    pDialog.show();
	    	}
    }
    
    @Override
    protected Intent doInBackground(SupportActionAsyncTaskParams... params) {

    Intent result = null;
    boolean failedformdx = false;
    DSClientExecutionContext executionContext = getExecutionContext();
    SupportActionAsyncTaskParams param = params[0];

    try {
        // Stops before any work if the task has already been cancelled.
        executionContext.throwIfCancelled();

        switch (m_action) {

            case ACTION_DIAL:
                result = new Intent(Intent.ACTION_DIAL);

                // Verify that the phone number is not null or empty
                if (!TextUtils.isEmpty(param.m_phoneNumber)) {
                    // With an empty number the dialer intent is still returned, but without data.
                    result.setData(Uri.fromParts(SCHEME_TELEPHONE, param.m_phoneNumber, ""));
                }

                break;

            case ACTION_CHAT:

                // With no address in params the user is prompted through CredentialsGatherer; an
                // address that is already supplied goes straight to the launch intent.
                if (TextUtils.isEmpty(param.m_GTAChatUserEmail)) {

                    CredentialsGatherer gatherer = new CredentialsGatherer(getExecutionContext().getUICallback(),R.string.strGTAEmailAcceptTitle, R.string.strOk, R.string.strCancel);

                    // Ask the user for the e-mail address to use for the chat
                    param.m_GTAChatUserEmail = gatherer.collectGTAEmail();

                    // An empty reply leaves result null, so onPostExecute shows the chat failure
                    // toast.
                    if (!TextUtils.isEmpty(param.m_GTAChatUserEmail)) {
                        // A valid address is also stored on the profile when one is found, so the
                        // profile keeps the address the user entered.
                        if (Utils.isEmailAddress(param.m_GTAChatUserEmail)) {
                            ProfileData profileData =  null;
                            if(m_profileRowId != -1 ){
                                profileData = ProfileManager.getInstance().getProfile(m_profileRowId);
                            }
                            if (profileData != null) {
                                profileData.setUserEmail(param.m_GTAChatUserEmail);
                            }
                            result = GTAChatActivity.getGTASessionLaunchIntent(m_appContext, param.m_GTAChatToken, param.m_GTAChatUserEmail);
                        } else {
                            // An invalid address posts an alert to the visible activity's UI
                            // thread and leaves result null, so onPostExecute also shows the chat
                            // failure toast.
                            final Activity activity = getExecutionContext().getUICallback().getVisibleActivity();

                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        com.tellelin.avenger.android.util.Utils.displayAlertInAgent(activity, activity.getString(R.string.strInvalidEmailError));
                                    }
                                });
                            } else {
                                m_logger.e("No activity available to display UI");
                            }
                        }
                    }
                } else {
                    result = GTAChatActivity.getGTASessionLaunchIntent(m_appContext, param.m_GTAChatToken, param.m_GTAChatUserEmail);
                }

                break;

            case ACTION_MAIL:

                m_logger.d("creating support email with logs");

                // Stays empty when neither the profile nor the vault provides a user name; it is
                // formatted into the message prefix below.
                String userName = "";

                // Find the profile for which support is being requested

                ProfileData profileData =  null;
                if (m_profileRowId != -1 ) {
                    profileData = ProfileManager.getInstance().getProfile(m_profileRowId);
                }

                if (profileData != null) {
                    userName = profileData.getProfileUserName();

                } else {
                    // Try to get user name from stored credentials

                    if (m_serverType == ServerType.MDM_TYPE || m_serverType == ServerType.MAM_MDM_TYPE) {
                        // Only MDM and MAM_MDM server types fall back to the user name kept in the
                        // secret vault.
                        userName = GenericSecretVault.getStringValue(m_appContext, "username");
                    }
                }

                ArrayList<Uri> logUris = new ArrayList<Uri>();

                // With all logging disabled nothing is attached, and this note, which replaces any
                // note from the caller, explains why in the email body.
                if (!Logger.isLoggingEnabled(m_appContext, true)) {

                    param.m_emailNote = m_appContext.getString(R.string.all_logging_disabled_note);

                } else {

                    // If logging is not disabled, write information about current state
                    
                    if (!TextUtils.isEmpty(param.m_packageName) && !param.m_isLoggingDisabled) {
                            // Fetch the MDX app logs once
                            if(MAMAppLogProvider.fetchAppLogs(m_appContext, param.m_packageName)) {
                                // Per-app logs are fetched only when a package is named and
                                // logging is not disabled for that app; a failed fetch sets
                                // failedformdx, which later triggers the failure toast.
                                m_logger.d("MDX app logs fetched successfully for "+param.m_appName.replace('\n', ' '));
                                logUris.add(WorxHomeLogProvider.getMDXAppCompressedLogsUri());
                            }
                            else{
                                m_logger.d("MDX app logs fetch failed for "+param.m_appName.replace('\n', ' '));
                                failedformdx=true;
                            }
                    }

                    // Add WorxHome logs

                    Logger.addSupportBundleFiles(m_appContext);

                    // Whenever logging is enabled the compressed general logs are attached, after
                    // addSupportBundleFiles has run.
                    logUris.add(WorxHomeLogProvider.getWorxHomeCompressedLogsUri());
                }

                String recipient = param.m_supportEmail;

                // The body is built as the prefix formatted with the user name, then the feedback
                // information string, then the note if there is one.
                String feedbackEmailText = String.format(m_appContext.getString(R.string.messageContentPrefixForApplicationLogs), userName);
                feedbackEmailText += new FeedbackProvider(m_appContext).getFeedbackInformationString(false);

                if (!TextUtils.isEmpty(param.m_emailNote)) {
                    feedbackEmailText += m_appContext.getString(R.string.email_note) + param.m_emailNote;
                }

                // Newlines in the app name become spaces so the subject stays on one line; for
                // example "Mail\nApp" becomes "Mail App".
                String subjectLine = String.format(m_appContext.getString(R.string.sendApplicationLogs), param.m_appName.replace('\n', ' '));

                // An empty support address gives null recipients rather than an array that holds
                // an empty string.
                String[] recipients = (TextUtils.isEmpty(recipient)) ? null : new String[] { recipient };

                // A null intent here is logged as no app available, and onPostExecute then shows
                // the no-app alert.
                result = EmailUtils.getStartEmailActivityIntent(m_appContext, subjectLine, recipients, subjectLine, feedbackEmailText, logUris, param.m_preferWorxMail);

                if(result != null)
                {
                    //Adding as extra to the result, flag indicating if the mdx fetch log process failed.
                    result.putExtra(MDX_FETCH_LOG_RESULT, failedformdx);
                    //Adding the app name too, for reporting the status of the fetch logs process.
                    result.putExtra(MDX_FETCH_LOG_APPNAME, param.m_appName);
                }
                
                else{
                	m_logger.e("No app available to send logs");
                }
                break;
        }
    } catch (DeliveryServicesException e) {
        m_logger.w("doInBackground", e);
    }

    // Return the intent
    return result;
}

    /**
     * Shows a short toast; null or empty text shows nothing.
     */
    private void showToast(String strError)
    {
	    	if(!TextUtils.isEmpty(strError)){
		    	Toast t = Toast.makeText(m_appContext, strError, Toast.LENGTH_SHORT);
		    	t.show();
	    	}
    }

    @Override
    protected void onPostExecute(Intent result) {
    	// Dismisses the mail progress dialog whichever way the task ends.
    	if(pDialog != null && pDialog.isShowing()){
    		 pDialog.dismiss();
    	}
    	if(result != null)
             {    

    		 	// onSuccess runs before the fetch failure toast, so the caller still gets the
    		 	// intent when the per-app logs failed and only the general logs are attached.
    		 	m_completionCallback.onSuccess(result);

               //Check if there was an error getting the mdx logs and if yes show "Failed to get logs for <app>".
               boolean failedformdx = result.getBooleanExtra(MDX_FETCH_LOG_RESULT, false);
               if (failedformdx) {
                   String strError = m_appContext.getString(R.string.failedToGetLogs);
                   String appName = result.getStringExtra(MDX_FETCH_LOG_APPNAME);
                   // For example, an app name of Notes appends " for Notes" to the failedToGetLogs
                   // text.
                   strError += " for " + appName;
                   m_logger.e(strError);
                   showToast(strError);
               }
               }
    	 	else{
                String strError = null;
                switch(m_action)
                {
                    // For dial, strError stays null, so showToast shows nothing and only onFailure
                    // reports the failure.
                    case SupportActionsAsyncTask.ACTION_DIAL:
                        showToast(strError);
                        break;
                    case SupportActionsAsyncTask.ACTION_CHAT:
                        strError = m_appContext.getString(R.string.failedChat);
                        showToast(strError);
                        break;
                    case SupportActionsAsyncTask.ACTION_MAIL:
                        // A mail failure is shown in a dialog instead of a toast.
                        strError = m_appContext.getString(R.string.noAppToSendLogs);
                        showAlertDialog(strError);
                        break;
                    default:
                        break;
                }
                // onFailure runs for every null result, after any toast or alert.
                m_completionCallback.onFailure();
            }
	    }

	    private void showAlertDialog(String strError)
	    {
	        // The dialog can be cancelled, and its OK button does nothing beyond closing it.
	        new AlertDialog.Builder(m_appContext) // alert
	        .setMessage(strError).setCancelable(true)
	                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    }
	                }).create().show();
	    }
}

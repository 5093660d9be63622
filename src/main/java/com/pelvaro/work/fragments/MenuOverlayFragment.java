/*
 * Builds the menu overlay page of a paged activity. It shows the current user name and shows or
 * hides the sign on/off, enroll, re-enroll, edit account, about, device info and feedback entries
 * according to the server type given to newInstance. onActivityCreated reads that type from the
 * arguments, casts the host activity to PageSwitchingActivityCallback and wires the click
 * handlers, and onResume then starts a load task. Account work runs in the inner async task:
 * doInBackground writes m_SignedIn, m_MDMEnrolmentOptionalAndNotDone and its own userInfo, and
 * onPostExecute reads them on the UI thread to relabel the button, open sign-in or show an alert.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import java.net.HttpURLConnection;

import com.pelvaro.work.Constants;
import com.pelvaro.work.FragmentUICallback;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.PageSwitchingActivityCallback;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.SignInActivity.SignInMode;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks.AsyncTaskCancelCallback;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceCheckInActivity;
import com.pelvaro.work.shareddevice.SharedDeviceClient;
import com.pelvaro.work.util.ConnectivityUtils;
import com.pelvaro.work.util.EmailUtils;
import com.pelvaro.work.views.CustomFragmentPagerAdapter;
import com.pelvaro.work.views.CustomTextView;
import com.pelvaro.work.webview.WebViewBase;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.android.util.Utils.IOnDialogCanceled;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.enroll.EnrollClient;
import com.tellelin.avenger.monitor.Monitor;

/**
 * The fragment passes itself to each MenuOverlayAsyncTask as its IUIActivityCallback, so
 * FragmentUICallback has to be assignable to that interface.
 */
public class MenuOverlayFragment extends FragmentUICallback{

    /**
     * Set in onActivityCreated. The background task uses it to load the ProfileData for the
     * current profile id.
     */
    private AndroidDatabaseHelper m_dbHelper;
    /**
     * The host activity, cast in onActivityCreated. It supplies the profile id and server type and
     * is asked to reload the support page after the button is relabelled.
     */
    PageSwitchingActivityCallback m_activityCallback;

    private static final Logger m_logger = Logger.getLogger(MenuOverlayFragment.class);
    /**
     * Bundle key under which newInstance stores the server type and onActivityCreated reads it
     * back.
     */
    private static final String SERVER_TYPE = "serverType";

    /**
     * Holds this placeholder value until onActivityCreated replaces it with the argument. In
     * initializeCallbacks the value picks one switch branch, and the default branch only logs an
     * error.
     */
    private ServerType m_serverType = ServerType.INAVLID;

    /**
     * Written on the background thread by the load, log on and log off actions, and read on the UI
     * thread. For non-MDM types it decides which action the sign button runs and which label it
     * shows.
     */
    private boolean m_SignedIn = false;

    private Button m_SignInOffButton = null;
    private View m_reEnrollButton = null;
    private View m_About = null;
    private View m_EditAccount = null;
    private View m_DeviceInfo = null;
    private CustomTextView userInfoView = null;
    private View m_EnrollView = null;
    /**
     * True only for MAM_TYPE profiles whose account services carry a non-empty MDM device
     * management address. After a load, the enroll entry is shown only while this is true.
     */
    private boolean m_MDMEnrolmentOptionalAndNotDone = false;

    /**
     * Action codes passed as the task's single parameter. The task keeps the code in m_action so
     * that onPostExecute can branch on the same value.
     */
    private static final int ACTION_LOAD = 0;
    private static final int ACTION_LOG_OFF = 1;
    private static final int ACTION_LOG_ON = 2;
    private static final int ACTION_SHARED_DEVICE_CHECK_IN = 3;
    private static final int ACTION_SHARED_DEVICE_CHECK_OUT = 4;

    /**
     * Progress handler for tasks started by the sign button. Tasks started from onResume get null,
     * but onPostExecute always dismisses this field.
     */
    private AsyncTaskEventHandler m_asyncTaskEventHandler;

    /**
     * Storing the type in the arguments bundle, rather than a field, lets the framework hand it
     * back when it re-creates the fragment.
     */
    public static MenuOverlayFragment newInstance(ServerType serverType) {
        MenuOverlayFragment myFragment = new MenuOverlayFragment();

        Bundle args = new Bundle();
        args.putSerializable(SERVER_TYPE, serverType);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() is null when the fragment was not made through newInstance, and this line
        // would then throw.
        m_serverType = (ServerType) getArguments().getSerializable(SERVER_TYPE);
        // Throws ClassCastException if the host activity does not implement
        // PageSwitchingActivityCallback.
        m_activityCallback = (PageSwitchingActivityCallback) getActivity();
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(getActivity());
        m_dbHelper = AndroidDatabaseHelper.getHelper(getActivity().getApplicationContext());
        // Must come after m_serverType is set, because initializeCallbacks switches on it. It
        // relies on onCreateView having already produced the view that getView() returns.
        initializeCallbacks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // With a null root, the layout's own layout parameters are not applied at inflation, and
        // the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.menu_overlay, null);
    }

    @Override
    public void onResume() {
       super.onResume();

       // Every resume reloads the signed-in state and user name. A null event handler means no
       // progress UI is shown in onPreExecute for this load.
       MenuOverlayAsyncTask task = new MenuOverlayAsyncTask(this, getActivity().getApplicationContext(), null);
       task.execute(ACTION_LOAD);
    }


    /**
     * Looks up the menu views, attaches their click actions, then sets first visibility and sign
     * button text from m_serverType and, for MDM, the shared-device status.
     */
    private void initializeCallbacks() {

        // Shared by edit account, about and device info. Each view's tag names the preference
        // fragment to open, and the profile id and the enum name of the server type go along as
        // extras.
        View.OnClickListener callback = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PreferenceHolderActivity.class);
                intent.putExtra("accountDBRowIdIntentKey",
                        m_activityCallback.getProfileId());
                intent.putExtra("preferenceActivityFragementKey", (String) v.getTag());
                intent.putExtra("typeOfServerIntentKey", m_activityCallback
                        .getServerType().name());
                startActivity(intent);
            }
        };

        userInfoView = (CustomTextView) getView().findViewById(R.id.userInfo);
        // The battery alert row and its divider are always hidden in this menu.
        getView().findViewById(R.id.divider_battery_alert).setVisibility(View.GONE);
        getView().findViewById(R.id.battery_alert).setVisibility(View.GONE);
        m_About = getView().findViewById(R.id.about);
        m_EditAccount = getView().findViewById(R.id.edit_account);
        m_reEnrollButton = getView().findViewById(R.id.reEnroll);
        m_DeviceInfo = getView().findViewById(R.id.device_info);

        m_EditAccount.setOnClickListener(callback);
        m_About.setOnClickListener(callback);
        m_DeviceInfo.setOnClickListener(callback);
        // Asks for confirmation first. The first callback given to the dialog starts
        // re-enrollment, and the second does nothing.
        m_reEnrollButton.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
              String errorString = getActivity().getApplicationContext().getString(R.string.reEnrollConfirmation);
              Utils.displayAlertWithOkCancelInAgent(getActivity(),
                                    errorString,
                                    new IOnDialogCanceled() {
                                       @Override
                                       public void onDialogCanceled() {
                                          EnrollClient.reEnroll(MenuOverlayFragment.this.getActivity());
                                       }},
                                       new IOnDialogCanceled() {
                                          @Override
                                          public void onDialogCanceled() {
                                          }});
           }
        });

        getView().findViewById(R.id.sendFeedback).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EmailUtils.sendFeedbackEmail(getActivity());
            }
        });

        // The null check guards only the listener. The server-type switch below calls
        // setVisibility on this button without a check.
        m_SignInOffButton = (Button) getView().findViewById(R.id.sign_off_button);
        if (m_SignInOffButton != null) {
            m_SignInOffButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Context ctx = getActivity();

                    // Created before the status is known. In the branches that only show an alert,
                    // the task is never executed.
                    MenuOverlayAsyncTask task = new MenuOverlayAsyncTask(MenuOverlayFragment.this,
                            ctx, m_asyncTaskEventHandler);

                    // For MDM the shared-device status, read again for each comparison, picks the
                    // action. A status that matches no branch, such as STATUS_NOT_SHARED, does
                    // nothing on click.
                    if (m_serverType == ServerType.MDM_TYPE) {
                        m_logger.d("SharedDevice Status: " + SharedDevice.getStatus(ctx));

                        if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_CHECKED_IN) {
                            m_logger.i("Checking out current user");
                            task.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        }
                        else if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_CHECK_IN_PENDING) {
                            // Pending states start no task. They ask for an MDM policy refresh and
                            // show an alert.
                            m_logger.w("Check-in pending");
                            TellelinHelper.refreshMDMPolicies(ctx);
                            Utils.displayAlertInAgent(ctx,
                                                      ctx.getString(R.string.sharedDeviceCheckInPending),
                                                      new IOnDialogCanceled() {
                                                         @Override
                                                         public void onDialogCanceled() {} });
                        }
                        else if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_CHECKED_OUT) {
                            m_logger.i("Checking in a new user");
                            task.execute(ACTION_SHARED_DEVICE_CHECK_IN);
                        }
                        else if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_CHECK_OUT_PENDING) {
                            m_logger.w("Check-out pending");
                            TellelinHelper.refreshMDMPolicies(ctx);
                            Utils.displayAlertInAgent(ctx,
                                                      ctx.getString(R.string.sharedDeviceCheckOutPending),
                                                      new IOnDialogCanceled() {
                                                          @Override
                                                          public void onDialogCanceled() {} });
                        }
                        else if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_CHECK_IN_FAILED) {
                            m_logger.w("Check-in failed");
                            TellelinHelper.refreshMDMPolicies(ctx);
                            Utils.displayAlertInAgent(ctx,
                                                      ctx.getString(R.string.sharedDeviceCheckInFailed),
                                                      new IOnDialogCanceled() {
                                                          @Override
                                                          public void onDialogCanceled() {} });
                        }
                        else if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_CHECK_OUT_FAILED) {
                            // After a failed check-out the alert is shown and, without waiting for
                            // the dialog, the check-out is tried again.
                            m_logger.w("Check-out failed");
                            TellelinHelper.refreshMDMPolicies(ctx);
                            Utils.displayAlertInAgent(ctx,
                                                      ctx.getString(R.string.sharedDeviceCheckOutFailed),
                                                      new IOnDialogCanceled() {
                                                          @Override
                                                          public void onDialogCanceled() {} });
                            task.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        }
                        else if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_ANOTHER_USER_CHECK_IN_PENDING){
                            m_logger.w("Another user check-in pending");
                            TellelinHelper.refreshMDMPolicies(ctx);
                            Utils.displayAlertInAgent(ctx,
                                                      ctx.getString(R.string.sharedDeviceAnotherUserCheckInPending),
                                                      new IOnDialogCanceled() {
                                                          @Override
                                                          public void onDialogCanceled() {} });
                        }
                        else if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN){
                            // Another user being checked in also leads to a check-out of the name
                            // stored on this device, after the alert.
                            m_logger.w("Another user checked in");
                            TellelinHelper.refreshMDMPolicies(ctx);
                            Utils.displayAlertInAgent(ctx,
                                                      ctx.getString(R.string.sharedDeviceAnotherUserCheckedIn),
                                                      new IOnDialogCanceled() {
                                                          @Override
                                                          public void onDialogCanceled() {} });
                            task.execute(ACTION_SHARED_DEVICE_CHECK_OUT);
                        }
                    }
                    else {
                        // Non-MDM types toggle on m_SignedIn, as set by the latest load, log on or
                        // log off task.
                        task.execute(m_SignedIn ? ACTION_LOG_OFF : ACTION_LOG_ON);
                    }
                }
            });
        }

        // Starts post-setup enrollment. It is visible from the start only if the layout makes it
        // so; the load result later sets its visibility from m_MDMEnrolmentOptionalAndNotDone.
        m_EnrollView = getView().findViewById(R.id.enroll);
        m_EnrollView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    EnrollClient.enrollPostFTU(getActivity());
                }
            });

        // Sets the first visibility of each entry. The default branch only logs, leaving the
        // layout's own visibility in place.
        switch (m_serverType) {
        case MAM_TYPE:
           m_SignInOffButton.setVisibility(View.VISIBLE);
           m_EnrollView.setVisibility(View.GONE);
           m_reEnrollButton.setVisibility(View.GONE);
           m_DeviceInfo.setVisibility(View.GONE);
           m_EditAccount.setVisibility(View.VISIBLE);
           break;
        case MDM_TYPE:
        {
           Context ctx = getActivity().getApplicationContext();
           int sharedStatus = SharedDevice.getStatus(ctx);
           m_EnrollView.setVisibility(View.GONE);
           m_DeviceInfo.setVisibility(View.VISIBLE);
           // A device that is not shared has no sign button. Re-enroll appears only when
           // DiscoveryManager says to show it.
           if (sharedStatus == SharedDevice.STATUS_NOT_SHARED)
           {
              if (DiscoveryManager.getShowReEnroll(ctx))
              {
                 m_reEnrollButton.setVisibility(View.VISIBLE);
              }
              else
              {
                 m_reEnrollButton.setVisibility(View.GONE);
              }
              m_SignInOffButton.setVisibility(View.GONE);
           }
           else
           {
              m_reEnrollButton.setVisibility(View.GONE);
              m_SignInOffButton.setVisibility(View.VISIBLE);
              // A checked-in or check-in-pending user, or another user checked in, gives "sign
              // out". Check-out failed gives "sign out" only while the label is not already the
              // sign-on text. Check-out pending, checked out and check-in failed give "sign on".
              // Any other status, such as another user's pending check-in, leaves the label as it
              // was.
              if (sharedStatus == SharedDevice.STATUS_CHECK_IN_PENDING ||
                 sharedStatus == SharedDevice.STATUS_CHECKED_IN ||
                 (sharedStatus == SharedDevice.STATUS_CHECK_OUT_FAILED &&
                    m_SignInOffButton.getText().toString().compareTo(getActivity().getApplicationContext().getResources().getString(R.string.signOn)) != 0) ||
                 ( sharedStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN) ) {
                 m_SignInOffButton.setText(R.string.signout);
              } else if (sharedStatus == SharedDevice.STATUS_CHECK_OUT_PENDING ||
                 sharedStatus == SharedDevice.STATUS_CHECKED_OUT ||
                 sharedStatus == SharedDevice.STATUS_CHECK_IN_FAILED) {
                 m_SignInOffButton.setText(R.string.signOn);
              }
           }
           m_EditAccount.setVisibility(View.GONE);
           break;
        }
        // The combined type shows device info, account editing and the sign button. Re-enroll
        // follows the DiscoveryManager flag, as for a device that is not shared.
        case MAM_MDM_TYPE:
           if (DiscoveryManager.getShowReEnroll(getActivity()))
           {
              m_reEnrollButton.setVisibility(View.VISIBLE);
           }
           else
           {
              m_reEnrollButton.setVisibility(View.GONE);
           }
           m_EnrollView.setVisibility(View.GONE);
           m_DeviceInfo.setVisibility(View.VISIBLE);
           m_SignInOffButton.setVisibility(View.VISIBLE);
           m_EditAccount.setVisibility(View.VISIBLE);
           break;
        default:
           m_logger.e("Invalid server type");
        }
    }

    /**
     * An inner class, so it reads and writes the fragment's fields and views. Its Integer
     * parameter is one ACTION_ code, and the result carries only an error status.
     */
    private class MenuOverlayAsyncTask extends BaseAsyncTask<Integer, Void, DeliveryServicesResult> {

        /**
         * Stays -1 until doInBackground reads the parameter. For a value that matches no action,
         * neither switch does anything.
         */
        private int m_action = -1;
        /**
         * Set only when an authentication-related error calls for a sign-in screen. onPostExecute
         * uses it only for ACTION_LOG_ON.
         */
        private Intent m_resultIntent;
        private Context m_applicationContext = null;
        private AsyncTaskEventHandler m_AsyncTaskEventHandler;
        /**
         * The user name to display, filled on the background thread. If it is empty or null,
         * onPostExecute hides the user info view.
         */
        private String userInfo = null;

        public MenuOverlayAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext, AsyncTaskEventHandler asyncTaskEventHandler) {
            super(uiActivityCallback, applicationContext, new AuthCustomArgs(true));
            m_applicationContext = applicationContext;
            m_AsyncTaskEventHandler = asyncTaskEventHandler;
        }

        @Override
        protected void onPreExecute() {
            m_logger.d("MenuOverlayAsyncTask : onPreExecute");
            // Progress UI appears only for tasks given a handler. Its cancel callback cancels the
            // task and allows the running thread to be interrupted.
            if (m_AsyncTaskEventHandler != null) {
                m_AsyncTaskEventHandler.onAysncTaskPreExecute(this, new AsyncTaskCancelCallback() {

                    @Override
                    public void onCancelled() {
                        MenuOverlayAsyncTask.this.cancel(true);
                    }
                }, true);
            }
        }

        @Override
        protected DeliveryServicesResult doInBackground(Integer... params) {
            // The status of this result is changed only in the catch blocks below, so a normal run
            // returns it untouched.
            DeliveryServicesResult result = new DeliveryServicesResult();

            DSClientExecutionContext executionContext = getExecutionContext();
            // A profile id of -1 means no profile: the profile steps are skipped, but user name
            // lookups still run.
            int profileId = m_activityCallback.getProfileId();
            try {

                // Only the first parameter is used; any further values are ignored.
                m_action = params[0];

                switch (m_action) {
                case ACTION_LOAD:

                    if (profileId != -1) {
                        executionContext.throwIfCancelled();
                        ProfileData profileData = ProfileManager.getProfile(m_dbHelper, profileId);
                        if (profileData != null) {
                            m_SignedIn = profileData.isLoggedIn();
                            // Example: a MAM_TYPE profile with a non-empty MDM address gives true,
                            // while MDM_TYPE always gives false. With no profile data, both flags
                            // keep their previous values.
                            m_MDMEnrolmentOptionalAndNotDone = ((m_serverType == ServerType.MAM_TYPE) && !TextUtils
                                    .isEmpty(profileData.getAccountServices().m_mdmDeviceManagementServiceAddress));
                        }
                    }
                    // A user checked in to the shared device takes precedence over the name stored
                    // under "username" in the secret vault.
                    String checkedInUser = SharedDevice.getCheckedInUsername(m_applicationContext);
                    if (checkedInUser != null) {
                        userInfo = checkedInUser;
                    } else {
                        userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                    }

                    break;
                case ACTION_LOG_ON:

                    // Offline sign-on fails at once. The exception is caught below with no sign-in
                    // intent, so onPostExecute shows the matching error alert.
                    if (!ConnectivityUtils.isOnline(executionContext.getApplicationContext())) {
                        // When sign in button is pressed when device is offline, pass back an exception
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
                    }
                    if (profileId != -1) {
                        executionContext.throwIfCancelled();
                        ProfileData profileData = ProfileManager.getProfile(m_dbHelper, profileId);
                        if (profileData != null) {
                            ProfileController profileController = ProfileController.getInstance(
                                    m_applicationContext, profileId);
                            // A DeliveryServicesException from this operation jumps to the catch
                            // blocks, skipping the flag and user name updates.
                            profileController.doOperation(executionContext,
                                    ProfileControllerConstants.LOG_ON);
                            // Read from the ProfileData object fetched before the operation ran.
                            m_SignedIn = profileData.isLoggedIn();
                            userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                            executionContext.throwIfCancelled();
                        }
                    }

                    break;
                case ACTION_LOG_OFF:

                    if (profileId != -1) {
                        executionContext.throwIfCancelled();
                        ProfileData profileData = ProfileManager.getProfile(m_dbHelper, profileId);
                        if (profileData != null) {
                            ProfileController profileController = ProfileController.getInstance(
                                    m_applicationContext, profileId);
                            profileController.doOperation(executionContext,
                                    ProfileControllerConstants.LOG_OFF);
                            m_SignedIn = profileData.isLoggedIn();
                            executionContext.throwIfCancelled();
                        }
                    }
                    break;
                case ACTION_SHARED_DEVICE_CHECK_IN:

                    // Does nothing if the fragment is detached or its activity is finishing.
                    // Otherwise it opens the check-in screen on the task's visible activity.
                    Activity parent_activity = getActivity();
                    if(parent_activity != null && !parent_activity.isFinishing()) {
                        userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");
                        Intent intent = new Intent(getVisibleActivity(), SharedDeviceCheckInActivity.class);
                        getVisibleActivity().startActivity(intent);
                    }
                    break;

               case ACTION_SHARED_DEVICE_CHECK_OUT:

                  // Assumes the fragment is still attached, since getActivity() is used without a
                  // null check.
                  Context ctx = getActivity().getApplicationContext();
                  String checkedInUsername = SharedDevice.getCheckedInUsername(m_applicationContext);
                  userInfo = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");

                  if (checkedInUsername != null) {
                     // Only an HTTP 409 (Conflict) response leads to the log line and, if the
                     // status is now check-out pending, to a policy refresh. Any other response
                     // code passes silently.
                     if (SharedDeviceClient.checkOutUser(ctx, checkedInUsername) == HttpURLConnection.HTTP_CONFLICT) {
                        m_logger.d("Checked out user: " + checkedInUsername);
                        if (SharedDevice.getStatus(ctx) == SharedDevice.STATUS_CHECK_OUT_PENDING) {
                           //send request to MDM to update sharedDevice status
                           TellelinHelper.refreshMDMPolicies(ctx);
                        }

                     }
                  }
                  break;
                }

            }
            catch (DeliveryServicesAuthenticationException exception) {
                // The sign-in intent here also carries the last login result from the exception
                // and asks for online-only sign-in.
                result.setStatus(exception.getErrorCode());
                SignInActivityParams signInActivityParams = new SignInActivityParams(profileId, true, SignInMode.ONLINE_ONLY, exception.getLastLoginResult());
                m_resultIntent = SignInActivity.getLaunchIntent(executionContext
                        .getApplicationContext(), signInActivityParams);
            }
            catch (DeliveryServicesException exception) {
                result.setStatus(exception.getErrorCode());
                // These four status codes queue an online-only sign-in screen. Any other code only
                // sets the result status.
                if ((exception.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationFailed) ||
                        (exception.getErrorCode() == AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired) ||
                        (exception.getErrorCode() == AsyncTaskStatus.StatusSFUpdateCredentials) ||
                        (exception.getErrorCode() == AsyncTaskStatus.StatusSFFormsReceived)) {
                    SignInActivityParams signInActivityParams = new SignInActivityParams(profileId, true, SignInMode.ONLINE_ONLY);
                    m_resultIntent = SignInActivity.getLaunchIntent(executionContext
                            .getApplicationContext(), signInActivityParams);
                }
                else if (exception.getErrorCode() == AsyncTaskStatus.StatusUnknownHostException) {
                    // On an unknown host, the shown name becomes the checked-in shared-device
                    // user. That value can be null, and then the view is hidden.
                    userInfo = SharedDevice.getCheckedInUsername(m_applicationContext);
                }
            }
            // Exceptions other than the two DeliveryServices types are not caught here.
            return result;
        }

        @Override
        protected void onPostExecute(DeliveryServicesResult result) {
            // Dismisses the fragment's handler, not this task's own handler field, so this runs
            // even for load tasks that were given null.
            m_asyncTaskEventHandler.dismiss();

            // Read on the UI thread after the background work, so the label reflects any status
            // change that work made.
            int sharedStatus = SharedDevice.getStatus(m_applicationContext);
            // Stays empty unless a shared-device branch below picks a message. An empty message
            // means no alert.
            String alertMsg = "";

            // show username.
            if(!TextUtils.isEmpty(userInfo)) {
                userInfoView.setVisibility(View.VISIBLE);
                userInfoView.setText(userInfo);
            } else{
                userInfoView.setVisibility(View.GONE);
            }

            // The label is refreshed, and the support page reloaded, only while the button is
            // visible.
            if (m_SignInOffButton != null &&
                    m_SignInOffButton.getVisibility() == View.VISIBLE) {
                m_SignInOffButton.setEnabled(true);
                if (m_serverType != ServerType.MDM_TYPE)
                {
                    if (m_SignedIn) {
                        m_SignInOffButton.setText(R.string.signout);
                    }
                    else {
                        m_SignInOffButton.setText(R.string.signOn);
                    }
                }
                else {
                    // A device that is not shared swaps the sign button for the re-enroll entry.
                    // Otherwise the labels follow the same status rules as in initializeCallbacks.
                    if (sharedStatus == SharedDevice.STATUS_NOT_SHARED)
                    {
                        m_SignInOffButton.setVisibility(View.GONE);
                        m_reEnrollButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        m_reEnrollButton.setVisibility(View.GONE);
                        m_SignInOffButton.setVisibility(View.VISIBLE);
                        if (sharedStatus == SharedDevice.STATUS_CHECK_IN_PENDING ||
                                sharedStatus == SharedDevice.STATUS_CHECKED_IN ||
                                (sharedStatus == SharedDevice.STATUS_CHECK_OUT_FAILED && m_SignInOffButton.getText().toString().compareTo(m_applicationContext.getResources().getString(R.string.signOn)) != 0) ||
                                sharedStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN) {
                            m_SignInOffButton.setText(R.string.signout);
                        } else if (sharedStatus == SharedDevice.STATUS_CHECK_OUT_PENDING ||
                                sharedStatus == SharedDevice.STATUS_CHECKED_OUT ||
                                sharedStatus == SharedDevice.STATUS_CHECK_IN_FAILED) {
                            m_SignInOffButton.setText(R.string.signOn);
                        }
                    }
                }
                // Asks the host to reload the support page so it reflects the new sign-in state.
                m_activityCallback.reloadUIFragment(CustomFragmentPagerAdapter.SUPPORT_FRAGMENT);
            }

            switch (m_action) {
            case ACTION_LOAD:
                // Only the load action sets enroll visibility, using the flag computed in
                // doInBackground.
                if (m_EnrollView != null) {
                    m_EnrollView.setVisibility(m_MDMEnrolmentOptionalAndNotDone ? View.VISIBLE
                            : View.GONE);
                }
                break;
            case ACTION_LOG_ON:
                {
                    Activity activity = getActivity();
                    // Only failures are handled, and only while an activity is attached and not
                    // finishing. A queued sign-in intent starts SignInActivity with its result
                    // returned to this fragment; otherwise an alert shows the result's error text.
                    // Example: offline sign-on has no intent, so it shows an alert.
                    if (!result.isSuccess()  && (activity != null) && !activity.isFinishing()) {
                        if (m_resultIntent != null) {
                            startActivityForResult(m_resultIntent, Constants.REQUEST_CODE_SIGNIN_ACTIVITY);
                        }
                        else {
                            String errorString = result.getErrorString(m_applicationContext);
                            Utils.displayAlertInAgent(activity, errorString,
                                    new IOnDialogCanceled() {
                                        @Override
                                        public void onDialogCanceled() {
                                        }
                                    });
                        }
                    }
                }
                break;
            case ACTION_LOG_OFF:
                // close all webviews.
                WebViewBase.cleanup();
                // This runs whatever the log-off result was. It opens the sign-in screen for the
                // same profile and finishes the visible activity so it leaves the back stack.
                if (getVisibleActivity() != null)
                {
                    SignInActivityParams params = new SignInActivityParams(
                                    m_activityCallback.getProfileId(), false, SignInMode.NOT_DEFINED);
                    Intent intent = SignInActivity.getLaunchIntent(getVisibleActivity(),
                            params);
                    startActivity(intent);
                    getVisibleActivity().finish();
                }
               break;
                case ACTION_SHARED_DEVICE_CHECK_IN:
                    // Read again after the check-in screen was started. Pending and failed
                    // check-in states, and a pending check-out, trigger an MDM policy refresh.
                    sharedStatus = SharedDevice.getStatus(m_applicationContext);
                    if (sharedStatus == SharedDevice.STATUS_CHECK_IN_PENDING ||
                            sharedStatus == SharedDevice.STATUS_CHECK_OUT_PENDING ||
                            sharedStatus == SharedDevice.STATUS_CHECK_IN_FAILED)
                    {
                        //send request to MDM to update sharedDevice status
                        TellelinHelper.refreshMDMPolicies(m_applicationContext);
                    }
                    // Pending and completed check-in both format the check-in message with the
                    // stored user name. A status such as STATUS_CHECKED_OUT matches no branch,
                    // leaves the message empty and shows no alert.
                    if (sharedStatus == SharedDevice.STATUS_CHECK_IN_PENDING) {
                        alertMsg = String.format(
                                (m_applicationContext.getString(R.string.sharedDeviceCheckedIn)),
                                SharedDevice.getCheckedInUsername(m_applicationContext));
                    } else if (sharedStatus == SharedDevice.STATUS_CHECKED_IN){
                        alertMsg = String.format(
                                (m_applicationContext.getString(R.string.sharedDeviceCheckedIn)),
                                SharedDevice.getCheckedInUsername(m_applicationContext));
                    } else if (sharedStatus == SharedDevice.STATUS_NOT_SHARED)
                    {
                        alertMsg = m_applicationContext.getString(R.string.sharedDeviceNotShared);
                    }
                    else if (sharedStatus == SharedDevice.STATUS_CHECK_IN_FAILED)
                    {
                        alertMsg = m_applicationContext.getString(R.string.sharedDeviceCheckInFailed);
                    }
                    else if (sharedStatus == SharedDevice.STATUS_CHECK_OUT_FAILED)
                    {
                        alertMsg = m_applicationContext.getString(R.string.sharedDeviceCheckOutFailed);
                    }
                    else if (sharedStatus == SharedDevice.STATUS_ANOTHER_USER_CHECK_IN_PENDING)
                    {
                        alertMsg = m_applicationContext.getString(R.string.sharedDeviceAnotherUserCheckInPending);
                    }
                    else if (sharedStatus == SharedDevice.STATUS_ANOTHER_USER_CHECKED_IN)
                    {
                       alertMsg = m_applicationContext.getString(R.string.sharedDeviceAnotherUserCheckedIn);
                    }
                    if (!alertMsg.isEmpty()) {
                        Utils.displayAlertInAgent(getActivity(), alertMsg,
                         new IOnDialogCanceled() {
                             @Override
                             public void onDialogCanceled() {
                             }
                         });
                    }
                    break;

                case ACTION_SHARED_DEVICE_CHECK_OUT:
                    // After a check-out attempt, only the pending states ask MDM to refresh its
                    // policies.
                    sharedStatus = SharedDevice.getStatus(m_applicationContext);
                    if (sharedStatus == SharedDevice.STATUS_CHECK_IN_PENDING ||
                            sharedStatus == SharedDevice.STATUS_CHECK_OUT_PENDING)
                    {
                        //send request to MDM to update sharedDevice status
                        TellelinHelper.refreshMDMPolicies(m_applicationContext);
                    }

                    if (sharedStatus == SharedDevice.STATUS_CHECK_OUT_PENDING ||
                            sharedStatus == SharedDevice.STATUS_CHECKED_OUT)
                    {
                        // The message is formatted with the stored name before that name is
                        // cleared on the next line, so the order of these two steps matters.
                        alertMsg = String.format(
                         (m_applicationContext.getString(R.string.sharedDeviceCheckedOut)),
                         SharedDevice.getCheckedInUsername(m_applicationContext));
                        SharedDevice.setCheckedInUsername(m_applicationContext, null);
                    } else if (sharedStatus == SharedDevice.STATUS_NOT_SHARED)
                    {
                        alertMsg = m_applicationContext.getString(R.string.sharedDeviceNotShared);
                    } else if (sharedStatus == SharedDevice.STATUS_CHECK_OUT_FAILED)
                    {
                        alertMsg = m_applicationContext.getString(R.string.sharedDeviceCheckOutFailed);
                    }
                    // Statuses not mapped above, such as STATUS_CHECKED_IN, leave the message
                    // empty, so no alert is shown.
                    if (!alertMsg.isEmpty()) {
                        Utils.displayAlertInAgent(getActivity(), alertMsg,
                         new IOnDialogCanceled() {
                             @Override
                             public void onDialogCanceled() {
                             }
                         });
                    }
                    break;
            }
        }
    }

}

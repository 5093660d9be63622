/*
 * Settings screen for the current account: it shows the profile's device name and lets the user
 * delete the account. The host activity, cast on attach, supplies the profile row id and closes or
 * switches fragments. onActivityCreated builds the event handler and database helper that both
 * inner AsyncTasks use, wires the buttons, and starts a load task that fills in the device name.
 * The delete task notifies the profile controller, removes the account and the stored username,
 * then restarts the launcher in a cleared task.
 */
package com.pelvaro.work.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.SettingsFragmentUICallback;
import com.pelvaro.work.activities.FragmentToActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.R;

public class AccountFragment extends SettingsFragmentUICallback
{
	private static final Logger m_logger = Logger.getLogger(AccountFragment.class);

	/**
	 * Action code passed to DeleteAccountAsyncTask.execute and matched in both its doInBackground
	 * and onPostExecute switches; any other value does nothing yet still yields StatusSuccess.
	 */
	private static final int ACTION_DELETE_ACCOUNT = 1;

	// data
	private String m_deviceName;

	// control
	private TextView m_deviceNameTextView;
	private Button m_deleteButton;
	private LinearLayout accountInformationRow;
	// helper
	private FragmentToActivityCallback m_hostActivity;
	/**
	 * Set in onActivityCreated and read by both inner tasks, so no task may start before then.
	 */
	private AsyncTaskEventHandler m_asyncTaskEventHandler;
	private AndroidDatabaseHelper m_dbHelper;


	static AccountFragment newInstance(int num) {
		return new AccountFragment();
	}
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.preferences_account, container, false);
	}


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the activity implements FragmentToActivityCallback;
        // this reference later supplies the profile id and fragment navigation.
        m_hostActivity = (FragmentToActivityCallback) activity;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // These must exist before any task below is started, since the tasks read them on the UI
        // and background threads.
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(getVisibleActivity());
        m_dbHelper = AndroidDatabaseHelper.getHelper(getVisibleActivity().getApplicationContext());
		
		// The cancel button is optional in the layout, hence the null check.
		Button button = (Button) getView().findViewById(R.id.cancelButton);
		if (null != button) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_hostActivity.removeFragment();
				}
			});
		}

        // handle delete action click
        m_deleteButton = (Button) getView().findViewById(R.id.deleteAccount);
        m_deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
			public void onClick(View v)
			{
                // A new task is built per click because an AsyncTask instance can run only once.
                DeleteAccountAsyncTask task = new DeleteAccountAsyncTask(AccountFragment.this,getActivity().getApplicationContext());
                task.execute(ACTION_DELETE_ACCOUNT);
			}
		});


		// A missing extra defaults to MAM_TYPE; an extra naming no ServerType constant makes
		// valueOf throw IllegalArgumentException.
		String server_type = getActivity().getIntent().getStringExtra("typeOfServerIntentKey");
		ServerType serverType = (server_type!=null) ?
				ServerType.valueOf(server_type) : ServerType.MAM_TYPE;


            // Delete is offered only for MAM_TYPE; any other server type hides the button with
            // GONE, freeing its layout space.
            m_deleteButton.setVisibility((serverType == ServerType.MAM_TYPE)?View.VISIBLE:View.GONE);


        accountInformationRow = (LinearLayout)getView().findViewById(R.id.accountInformationRow);
        accountInformationRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The clicked row's tag names the fragment to switch to; the cast fails if the tag
                // is not a String.
                m_hostActivity.switchFragment((String)v.getTag());
            }
        });

        // update UI
        m_deviceNameTextView = (TextView)getView().findViewById(R.id.deviceNameSummary);

        // Started after m_deviceNameTextView is looked up, because onPostExecute writes into it.
        AccountScreenLoadAsyncTask task = new AccountScreenLoadAsyncTask(this, getActivity().getApplicationContext());
        task.execute();
    }

    /**
     * Loads the device name off the UI thread; on failure the text view is simply left untouched.
     */
    private class AccountScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, AsyncTaskStatus>  {
    private boolean m_isOfflinePasswordEnabled = false;

    public AccountScreenLoadAsyncTask(IUIActivityCallback uiActivityCallback,
            Context applicationContext) {
        super(uiActivityCallback, applicationContext);
    }

    @Override
    protected void onPreExecute() {
        m_logger.d("AccountScreenLoadAsyncTask : onPreExecute");
    }

    @Override
    protected AsyncTaskStatus doInBackground(Void... params) {
        AsyncTaskStatus result = AsyncTaskStatus.StatusSuccess;
        try {
            int profileRowID = m_hostActivity.getProfileId();

            // A row id of -1 and a missing database row both end as StatusProfileNotFound through
            // the catch below.
            if (profileRowID == -1) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
            }

            ProfileData profileData = ProfileManager.getProfile(m_dbHelper, profileRowID);
            if (profileData == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
            }
            // Written on the background thread and read in onPostExecute; AsyncTask makes such
            // writes visible to the UI thread.
            m_deviceName = profileData.getDeviceManagementInfo().m_deviceName;
            m_isOfflinePasswordEnabled = profileData.m_account.isOfflinePasswordFlagEnabled();
        } catch (DeliveryServicesException dse) {
            result = dse.getErrorCode();
        }
        return result;
    }

    @Override
    protected void onPostExecute(AsyncTaskStatus result) {
        if (result == AsyncTaskStatus.StatusSuccess) {

            m_deviceNameTextView.setText(m_deviceName);

        }
    }
}


	 /**
	  * Deletes the account while the event handler shows a cancellable progress display.
	  */
	 private class DeleteAccountAsyncTask extends BaseAsyncTask<Integer, Void, AsyncTaskStatus>
    {
		private int m_action = -1;

		public DeleteAccountAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext) {
			super(uiActivityCallback, applicationContext);
		}

		@Override
		protected void onPreExecute() {
			m_logger.d("EditAccountAsyncTask : onPreExecute");

			// The display is shown only if the handler exists; its cancel callback forwards to
			// notifyOnCancel(true).
			if (m_asyncTaskEventHandler != null) {
				m_asyncTaskEventHandler.onAysncTaskPreExecute(this,
						new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
							@Override
							public void onCancelled() {
								notifyOnCancel(true);
							}
						}, true);
			}
		}

        @Override
		protected AsyncTaskStatus doInBackground(Integer... params)
		{
			AsyncTaskStatus result = AsyncTaskStatus.StatusSuccess;
			try
			{
				// Execute must pass an action; with no argument this throws
				// ArrayIndexOutOfBoundsException, outside the catch below.
				m_action = params[0];
				DSClientExecutionContext executionContext = getExecutionContext();

                switch (m_action)
                {
                    case ACTION_DELETE_ACCOUNT:
                    {
                        // A row id of -1 skips all deletion yet leaves StatusSuccess, so
                        // onPostExecute still restarts the launcher.
                        int profileRowID = m_hostActivity.getProfileId();

                        if (profileRowID != -1) {
                            ProfileData profileData = ProfileManager.getProfile(m_dbHelper, profileRowID);
                            if (profileData != null) {
                            	// notify the profile controller that the account is being deleted
                                executionContext.throwIfCancelled();
                                // The controller hears DELETING_ACCOUNT only when the profile row
                                // loads; a DeliveryServicesException from this step or the
                                // throwIfCancelled checks around it becomes the result code.
                                ProfileController profileController = ProfileController.getInstance(getActivity().getApplicationContext(), profileRowID);
                                profileController.doOperation(executionContext, ProfileControllerConstants.DELETING_ACCOUNT);
                                executionContext.throwIfCancelled();
                            }

                            // Runs whenever the row id is not -1, even if no profile row was
                            // found; the stored username is removed only if deleteAccount returns
                            // normally.
                            ProfileManager.getInstance().deleteAccount(executionContext, m_dbHelper, profileRowID);
                            GenericSecretVault.deleteItem(getActivity().getApplicationContext(), "username");
                        }
                    }
                    break;
                    default:
                }
            }
            catch (DeliveryServicesException dse)
	        {
		        result = dse.getErrorCode();
	        }
	        return result;
        }

		@SuppressLint("InlinedApi")
		@Override
		protected void onPostExecute(AsyncTaskStatus result) {
			// Dismissed for every result, before the result is examined.
			m_asyncTaskEventHandler.dismiss();

			if (result == AsyncTaskStatus.StatusSuccess) {
				switch (m_action) {
					case ACTION_DELETE_ACCOUNT: {
						// On success the launcher starts in a new task with the old one cleared,
						// so no screen of the deleted account stays on the back stack, and this
						// activity finishes.
						Intent launcherIntent = new Intent(getActivity().getApplicationContext(), LauncherActivity.class);
						launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						getActivity().startActivity(launcherIntent);
						getActivity().finish();

					}
					break;
					default:
				}
			}
		}
	}

}

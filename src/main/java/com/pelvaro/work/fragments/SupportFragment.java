/*
 * Shows a support screen that reports whether the work session is healthy and offers call, chat
 * and log-sending actions. Each resume calls reloadScreenUI, which starts a background task that
 * reads the current profile's account services. The task also takes enrollment, MDM connection and
 * geofence results from WorkUtils, as the server type requires. It writes the support contacts
 * into this fragment's fields and builds a new health state. Its UI-thread step redraws the status
 * rows only on the first load or when overall health flips, then shows the call and chat buttons
 * only if a phone number or chat token is set. The click listeners read the same contact fields,
 * so they act on whatever the most recent load stored.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelvaro.work.FragmentPagesUICallback;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.PageSwitchingActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.AccountServices;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.log.activities.SendLogsActivity;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

public class SupportFragment extends FragmentPagesUICallback
{
	private static final Logger m_logger = Logger.getLogger(SupportFragment.class);
	private AndroidDatabaseHelper m_dbHelper;
	private CustomTextView m_connectedToServerText;
	private CustomTextView m_enrolledText;
	private CustomTextView m_mdmConnected;
	private CustomTextView m_mdmGeoFence;
	/**
	 * Keeps the layout's original text for the enrolled row, so a healthy reload can restore it
	 * after the row showed "not enrolled".
	 */
	private CharSequence m_enrolledDefaultText;
	private ImageView m_bellImageView;
	private ImageView m_checkImageView;
	/**
	 * The support contact fields below are written by the load task's background thread and read
	 * by the click listeners and by onPostExecute.
	 */
	private String m_supportPhone;
	private String m_supportGTAChatToken;
	private String m_supportGTATicketingEmail;
	private String m_supportGTAUserEmail;
	private String m_supportEmail;
	private ImageButton m_supportCallButton;
	private ImageButton m_supportChatButton;
	private ImageButton m_supportEmailButton;
	/**
	 * Stays null until a load completes without error. The next load compares against it to decide
	 * whether the status rows need redrawing.
	 */
	private WorxHealthState m_currentHealthState = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.support, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The helper is used by the load task to read the profile record.
		m_dbHelper = AndroidDatabaseHelper.getHelper(getActivity().getApplicationContext());
		((CustomTextView) getView().findViewById(R.id.navigationStripTitle)).setText(R.string.supportScreenTitle);
		m_bellImageView = (ImageView) getView().findViewById(R.id.bell);
		m_checkImageView = (ImageView) getView().findViewById(R.id.check);
		m_connectedToServerText = (CustomTextView) getView().findViewById(R.id.connectedToMeWork);
		m_enrolledText = (CustomTextView) getView().findViewById(R.id.enrolled);
		// Captured before any reload can replace the text.
		m_enrolledDefaultText = m_enrolledText.getText();
		m_mdmConnected = (CustomTextView) getView().findViewById(R.id.mdmConnected);
		m_mdmGeoFence = (CustomTextView) getView().findViewById(R.id.mdmGeoFence);
		// Used for chat: starts the returned intent only while the fragment is still attached to
		// an activity, and ignores failures.
		SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback completionCallback = new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback()
		{
			public void onSuccess(Intent intent)
			{
				Activity hostingActivity = getActivity();
				if (hostingActivity != null)
				{
					hostingActivity.startActivity(intent);
				}
			}

			public void onFailure()
			{

			}
		};
		// Used for dialing. The null check stops a task that finishes after detach from touching a
		// missing activity.
		SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback supportCallcompletionCallback = new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback()
		{

			@Override
			public void onSuccess(Intent intent)
			{
				Activity hostingActivity = getActivity();
				if (hostingActivity != null)
				{
					try
					{
						getActivity().startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						// Shows the support number in an alert with an empty title when no
						// activity can handle the dial intent.
						Utils.showAlertbox(getActivity(), "", m_supportPhone);
					}
				}
			}

			@Override
			public void onFailure()
			{

			}
		};
		m_supportCallButton = (ImageButton) getView().findViewById(R.id.supportCall);
		m_supportCallButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				PageSwitchingActivityCallback activityCallback = getActivityCallback();
				SupportActionAsyncTaskParams params = new SupportActionAsyncTaskParams();
				// Passes the number from the most recent load, which may still be null if no load
				// has stored one yet.
				params.m_phoneNumber = m_supportPhone;
				// action 1: call support
				new SupportActionsAsyncTask(SupportFragment.this, getActivity().getApplicationContext(),
						SupportActionsAsyncTask.ACTION_DIAL, supportCallcompletionCallback, activityCallback.getServerType(), activityCallback.getProfileId()).execute(params);
			}

		});
		m_supportChatButton = (ImageButton) getView().findViewById(R.id.supportChat);
		m_supportChatButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				PageSwitchingActivityCallback activityCallback = getActivityCallback();
				SupportActionAsyncTaskParams params = new SupportActionAsyncTaskParams();
				params.m_GTAChatToken = m_supportGTAChatToken;
				params.m_GTAChatTicketingEmail = m_supportGTATicketingEmail;
				// The chat token and both emails come from the most recent load.
				params.m_GTAChatUserEmail = m_supportGTAUserEmail;
				// action 2: chat with support
				new SupportActionsAsyncTask(SupportFragment.this, getActivity().getApplicationContext(),
						SupportActionsAsyncTask.ACTION_CHAT, completionCallback, activityCallback.getServerType(), activityCallback.getProfileId()).execute(params);
			}

		});

		m_supportEmailButton = (ImageButton) getView().findViewById(R.id.supportMail);
		m_supportEmailButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				PageSwitchingActivityCallback activityCallback = getActivityCallback();
				// Opens the send-logs screen for the current profile and server type.
				Intent sendLogIntent = SendLogsActivity.getSendLogsIntent(getActivity(), activityCallback.getProfileId(), activityCallback.getServerType());
				getActivity().startActivity(sendLogIntent);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading on every resume keeps status and contacts current after changes made while the
		// screen was hidden.
		reloadScreenUI();
	}

	/**
	 * Reloads the support UI
	 */
	public synchronized void reloadScreenUI()
	{
		// Does nothing while detached. synchronized only serializes starting tasks; the tasks
		// themselves may still overlap.
		if (getActivity() != null)
		{
			SupportScreenLoadAsyncTask task = new SupportScreenLoadAsyncTask(this, getActivity().getApplicationContext());
			task.execute();
		}
	}

	private class SupportScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, AsyncTaskStatus>
	{
		/**
		 * Each task starts from a fresh state with all four flags false.
		 */
		WorxHealthState m_newHealthState = new WorxHealthState();
		private Context m_appContext = null;
		private boolean m_healthStateChanged = false;

		public SupportScreenLoadAsyncTask(IUIActivityCallback uiActivityCallback, Context appContext)
		{
			super(uiActivityCallback, appContext);
			m_appContext = appContext;
		}

		@Override
		protected void onPreExecute()
		{
			m_logger.d("SupportScreenLoadAsyncTask : onPreExecute");
		}

		@Override
		protected AsyncTaskStatus doInBackground(Void... params)
		{
			AsyncTaskStatus result = AsyncTaskStatus.StatusSuccess;
			// for handling cancellation
			DSClientExecutionContext executionContext = getExecutionContext();
			try
			{
				if (m_appContext != null)
				{
					ServerType serverType = WorkUtils.getServerType(m_appContext);
					PageSwitchingActivityCallback activityCallback = getActivityCallback();
					int profileRowID = activityCallback.getProfileId();
					// -1 means no profile. The profile reads are skipped and m_isLoggedOn stays
					// false, unless the MDM branch below sets it.
					if (profileRowID != -1)
					{
						ProfileData profileData = ProfileManager.getProfile(m_dbHelper, profileRowID);

						if (profileData != null)
						{
							executionContext.throwIfCancelled();
							m_newHealthState.m_isLoggedOn = profileData.isLoggedIn();
							executionContext.throwIfCancelled();
							AccountServices services = profileData.getAccountServices();
							if (services != null)
							{
								// These assignments overwrite earlier values even when the
								// services hold null or empty strings.
								m_supportPhone = services.m_supportPhone;
								m_supportGTAChatToken = services.m_GTAChatToken;
								m_supportGTATicketingEmail = services.m_GTATicketServiceEmailAddress;
								m_supportEmail = services.m_supportEmail;
								m_supportGTAUserEmail = profileData.getUserEmail();
							}
						}
					}
					// MDM forces logged-on to true and replaces every contact with the WorkUtils
					// value. MAM_MDM keeps the profile values and fills only the empty ones. Any
					// other type forces the three device checks true, so only login decides
					// health.
					switch (serverType)
					{
						case MDM_TYPE:
							m_newHealthState.m_isLoggedOn = true;
							m_newHealthState.m_isEnrolled = WorkUtils.isMDMEnrolled(m_appContext);
							m_newHealthState.m_isMDMConnected = WorkUtils.isMDMConnectionOK(m_appContext);
							// The flag is stored as "geofence OK", so the breach result is
							// negated.
							m_newHealthState.m_isGeofenceOK = !WorkUtils.isGeofenceBreached(m_appContext);
							m_supportPhone = WorkUtils.getSupportPhone(m_appContext);
							m_supportGTAChatToken = WorkUtils.getGTAURL(m_appContext);
							m_supportGTATicketingEmail = WorkUtils.getGTAEmail(m_appContext);
							m_supportEmail = WorkUtils.getSupportEmail(m_appContext);
							break;

						case MAM_MDM_TYPE:
							m_newHealthState.m_isEnrolled = WorkUtils.isMDMEnrolled(m_appContext);
							m_newHealthState.m_isMDMConnected = WorkUtils.isMDMConnectionOK(m_appContext);
							m_newHealthState.m_isGeofenceOK = !WorkUtils.isGeofenceBreached(m_appContext);
							// Only empty or null profile values fall back to WorkUtils.
							if (TextUtils.isEmpty(m_supportPhone))
							{
								m_supportPhone = WorkUtils.getSupportPhone(m_appContext);
							}
							if (TextUtils.isEmpty(m_supportGTAChatToken))
							{
								m_supportGTAChatToken = WorkUtils.getGTAURL(m_appContext);
							}
							if (TextUtils.isEmpty(m_supportGTATicketingEmail))
							{
								m_supportGTATicketingEmail = WorkUtils.getGTAEmail(m_appContext);
							}
							if (TextUtils.isEmpty(m_supportEmail))
							{
								m_supportEmail = WorkUtils.getSupportEmail(m_appContext);
							}
							break;
						default:
							m_newHealthState.m_isEnrolled = true;
							m_newHealthState.m_isMDMConnected = true;
							m_newHealthState.m_isGeofenceOK = true;
							break;
					}
				}
				else
				{
					m_logger.d("SupportScreenLoadAsyncTask : Context is null");
				}
				// On the first load the current state is null, so changed is true. Later, healthy
				// followed by healthy gives false and onPostExecute leaves the status rows as they
				// are. On an exception neither line runs, and the previous state is kept.
				m_healthStateChanged = m_currentHealthState == null || m_currentHealthState.isHealthy() != m_newHealthState.isHealthy();
				m_currentHealthState = m_newHealthState;
			}
			catch (DeliveryServicesException dse)
			{
				// The error code becomes the task result. m_healthStateChanged stays false, so the
				// status rows are not redrawn.
				result = dse.getErrorCode();
			}
			catch (Exception e)
			{
				DeliveryServicesException dse = new DeliveryServicesException(e);
				result = dse.getErrorCode();
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskStatus result)
		{
			// Reads the server type again on the UI thread for the layout choice.
			ServerType serverType = WorkUtils.getServerType(m_appContext);

			Activity activity = getActivity();
			// Skips every view update once the fragment is detached or its activity is finishing.
			if (activity == null || activity.isFinishing())
			{
				return;
			}
			if (m_healthStateChanged)
			{
				if (m_newHealthState.isHealthy())
				{
					m_bellImageView.setVisibility(View.GONE);
					m_checkImageView.setVisibility(View.VISIBLE);
					m_connectedToServerText.setText(R.string.connectedToMeWork);
					// Restores the default text in case an earlier unhealthy pass set "not
					// enrolled".
					m_enrolledText.setText(m_enrolledDefaultText);
					m_mdmConnected.setVisibility(View.GONE);
					m_mdmGeoFence.setVisibility(View.GONE);
					// Chooses which healthy rows to show: MDM shows enrolled, MAM_MDM shows
					// connected and enrolled, and any other type shows only connected.
					switch (serverType)
					{
						case MDM_TYPE:
							m_enrolledText.setVisibility(View.VISIBLE);
							break;

						case MAM_MDM_TYPE:
							m_connectedToServerText.setVisibility(View.VISIBLE);
							m_enrolledText.setVisibility(View.VISIBLE);
							break;
						default:
							m_connectedToServerText.setVisibility(View.VISIBLE);
							break;
					}
				}
				else
				{
					// Only failing checks have their rows shown and reworded. Rows for passing
					// checks keep their earlier visibility and text. For example, a logged-off
					// profile on a plain server type changes only the connected row, to "signed
					// off".
					m_checkImageView.setVisibility(View.GONE);
					m_bellImageView.setVisibility(View.VISIBLE);
					if (!m_newHealthState.m_isLoggedOn)
					{
						m_connectedToServerText.setVisibility(View.VISIBLE);
						m_connectedToServerText.setText(R.string.signedOffFromMeWork);
					}
					if (!m_newHealthState.m_isEnrolled)
					{
						m_enrolledText.setVisibility(View.VISIBLE);
						m_enrolledText.setText(R.string.notenrolled);
					}
					if (!m_newHealthState.m_isMDMConnected)
					{
						m_mdmConnected.setVisibility(View.VISIBLE);
						m_mdmConnected.setText(R.string.mdmNotConnected);
					}
					if (!m_newHealthState.m_isGeofenceOK)
					{
						m_mdmGeoFence.setVisibility(View.VISIBLE);
						m_mdmGeoFence.setText(R.string.mdmGeofenceBreached);
					}
				}
			}
			// Button visibility is refreshed on every load, even when the health state did not
			// change.
			m_supportCallButton.setVisibility(!TextUtils.isEmpty(m_supportPhone) ? View.VISIBLE : View.GONE);
			m_supportChatButton.setVisibility(TextUtils.isEmpty(m_supportGTAChatToken) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Holds one load's four status flags. isHealthy is true only when all four are true.
	 */
	private class WorxHealthState
	{
		public boolean m_isLoggedOn = false;
		public boolean m_isEnrolled = false;
		public boolean m_isMDMConnected = false;
		public boolean m_isGeofenceOK = false;

		public boolean isHealthy()
		{
			return m_isLoggedOn && m_isEnrolled && m_isMDMConnected && m_isGeofenceOK;
		}
	}
}

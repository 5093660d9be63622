/*
 * Lets the user review one app's logging settings, or the global ones, and email its logs.
 * onCreate reads the app's identity and flags from the launching intent, loads settings from the
 * app's database row when an app row id is given and from Logger otherwise, and then builds the
 * screen. Edited settings come back from LogSettingsActivity through onActivityResult, which
 * rewires the send button to apply them and then relaunch the app or show reproduction steps.
 * Sending runs SupportActionsAsyncTask, and a returned mail intent starts mail, optionally resets
 * settings and finishes. m_logSettings is the state the handlers share and persist.
 */
package com.pelvaro.work.log.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.AuthControlledAppcompatActionBarActivityUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.Utils;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.AccountServices;
import com.pelvaro.work.database.Dao.MobileAppManagement;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.log.LogAppsGridAdapter;
import com.pelvaro.work.log.LogAppsGridAdapter.ViewHolder;
import com.pelvaro.work.log.LogSettings;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.log.MAMAppLogProvider;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.pelvaro.work.util.EmailUtils;
import com.pelvaro.worx.sdk.CtxLog;
import com.tellelin.avenger.R;

public class CreateLogActivity extends AuthControlledAppcompatActionBarActivityUICallback implements OnClickListener {

	/**
	 * Only the static getIntent factory puts this extra, so an intent built any other way leaves
	 * m_whProfileId at -1.
	 */
	private static final String KEY_WORXHOME_PROFILE_ID = "worxHomeProfileId";
	public static String KEY_PROFILE_ID = "profileId";
	public static String KEY_SERVER_TYPE = "serverType";
	public static String KEY_APP_ROW_ID = "appRowId";
	public static String KEY_APP_ICON = "appIcon";
	public static String KEY_APP_NAME = "appName";
	public static String KEY_APP_PACKAGE_NAME = "appPakageName";
	public static String KEY_APP_LOGGING_DISABLED = "appLoggingDisabled";
	public static String KEY_APP_OLD_WRAPPER = "appOldWrapper";

	/**
	 * Request codes: settings editing, the reproduction-steps screen whose OK result finishes this
	 * activity, and the mail intent, whose result onActivityResult does not handle.
	 */
	private static final int SETTINGS_CHANGE_REQUEST = 2;
	private static final int ACTIVITY_FINISH_REQUEST = 3;
	private static final int ACTIVITY_SEND_MAIL_REQUEST = 4;

	/**
	 * Returned to the caller by setResultAndFinish, and also expected back from the
	 * reproduction-steps screen under ACTIVITY_FINISH_REQUEST.
	 */
	public static final int ACTIVITY_RESULT_OK = 1;

	private CompoundButton m_resetAfterMailSwitch;
	private CompoundButton m_useWorxMailSwitch;
	private Button m_sendLogButton;

	/**
	 * -1 means no managed app row, and it selects the global Logger path in the fetch, apply,
	 * reset, back and send methods.
	 */
	private int m_appRowId = -1;
	private int m_whProfileId = -1;
	private int m_profileId = -1;
	private ServerType m_serverType = ServerType.INAVLID;
	private byte[] m_appIcon;
	private String m_packageName;
	private String m_appName;
	private boolean m_isLoggingDisabled;
	private boolean m_isOldWrapper;

	/**
	 * Default settings, which fetchApplicationLogSettings and a saved settings result may each
	 * replace with a new object.
	 */
	private LogSettings m_logSettings = new LogSettings();
	private AndroidDatabaseHelper m_helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		hideActionBar();

		// Missing int extras default to -1 and missing booleans to false.
		m_serverType = (ServerType) getIntent().getSerializableExtra(KEY_SERVER_TYPE);
		m_whProfileId = getIntent().getIntExtra(KEY_WORXHOME_PROFILE_ID, -1);
		m_profileId = getIntent().getIntExtra(KEY_PROFILE_ID, -1);
		m_appRowId = getIntent().getIntExtra(KEY_APP_ROW_ID, -1);
		m_appIcon = getIntent().getByteArrayExtra(KEY_APP_ICON);
		m_appName = getIntent().getStringExtra(KEY_APP_NAME);
		m_packageName = getIntent().getStringExtra(KEY_APP_PACKAGE_NAME);
		m_isLoggingDisabled = getIntent().getBooleanExtra(KEY_APP_LOGGING_DISABLED, false);
		m_isOldWrapper = getIntent().getBooleanExtra(KEY_APP_OLD_WRAPPER, false);

		m_helper = AndroidDatabaseHelper.getHelper(this);

		// Must run before initViews, because initViews seeds the switches from m_logSettings.
		fetchApplicationLogSettings();
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.create_log);

		m_resetAfterMailSwitch = (CompoundButton) findViewById(R.id.resetLogsSwitch);
		m_resetAfterMailSwitch.setChecked(m_logSettings.m_logReset);
		// The listener is attached after setChecked, so the initial seeding does not write back
		// into the settings.
		m_resetAfterMailSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_logSettings.m_logReset = isChecked;
			}
		});

		m_useWorxMailSwitch = (CompoundButton) findViewById(R.id.useWorxMailSwitch);
		updateWorxMailOption();

		// Apps with logging disabled or an old wrapper, and a disabled global logger, get a hidden
		// reset switch and a disabled settings button with no click listener.
		if (m_isLoggingDisabled || m_isOldWrapper) {
			m_resetAfterMailSwitch.setVisibility(View.INVISIBLE);
			findViewById(R.id.settingsButton).setEnabled(false);
		} else {
			if (Logger.isLoggingEnabled(this, true)) {
				findViewById(R.id.settingsButton).setOnClickListener(this);
			} else {
				m_resetAfterMailSwitch.setVisibility(View.INVISIBLE);
				findViewById(R.id.settingsButton).setEnabled(false);
			}
		}
		((ImageView) findViewById(R.id.tablet_cr_home_grid_app_icon)).setImageBitmap(BitmapFactory.decodeByteArray(m_appIcon, 0, m_appIcon.length));
		TextView appNameText = (TextView) findViewById(R.id.tablet_cr_home_grid_app_name);
		appNameText.setText(m_appName);
		LogAppsGridAdapter.adjustAppNameText(this, appNameText);

		findViewById(R.id.cancelButton).setOnClickListener(this);
		m_sendLogButton = (Button) findViewById(R.id.sendLogsButton);
		m_sendLogButton.setOnClickListener(this);
	}

	private void updateWorxMailOption() {
		boolean isWorxMailConfigured = EmailUtils.isWorxMailConfigured(this);
		// The switch shows the saved preference only when the mail app is configured, and it is
		// disabled otherwise. Because the listener is added afterwards, forcing it off here leaves
		// m_logUseWorxMail unchanged.
		m_useWorxMailSwitch.setChecked(isWorxMailConfigured ? m_logSettings.m_logUseWorxMail : false);
		m_useWorxMailSwitch.setEnabled(isWorxMailConfigured);
		m_useWorxMailSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_logSettings.m_logUseWorxMail = isChecked;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			onBackPressed();
			break;

		case R.id.settingsButton:
			// The current settings travel as a Serializable, and the edited copy returns in
			// onActivityResult under SETTINGS_CHANGE_REQUEST.
			Intent intent = new Intent(this, LogSettingsActivity.class);
			intent.putExtra(LogSettingsActivity.KEY_LOG_SETTINGS, m_logSettings);
			startActivityForResult(intent, SETTINGS_CHANGE_REQUEST);
			break;

		case R.id.sendLogsButton:
			sendLogs();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving by cancel or back still persists switch changes, to the app's row keyed by
		// package name or to Logger.
		if (m_appRowId != -1) {
			MobileAppManagementHelper.updateLogSettings(m_helper, m_packageName, m_logSettings);
		} else {
			Logger.updateLogSettings(this, m_logSettings);
		}
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_FINISH_REQUEST && resultCode == ACTIVITY_RESULT_OK) {
			setResultAndFinish();
		} else if (requestCode == SETTINGS_CHANGE_REQUEST && resultCode == LogSettingsActivity.RESULT_OK_ID) {
			// The switch listeners reference the field, so later toggles write into this returned
			// object.
			m_logSettings = (LogSettings) data.getExtras().getSerializable(LogSettingsActivity.KEY_LOG_SETTINGS);
			// After settings are saved, the send button stops sending logs. It applies the
			// settings and then either opens the reproduction-steps screen or, if that screen is
			// suppressed, launches the app and finishes.
			final boolean showRecreateSteps = !RecreateProblemInfoActivity.dontShowInfo(this);
			if (showRecreateSteps) {
				m_sendLogButton.setText(R.string.continue_button);
			} else {
				m_sendLogButton.setText(R.string.reproduce_issue_button);
			}
			// Replaces the listener set in initViews, so sendLogs can no longer be reached from
			// this button.
			m_sendLogButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					applySettingsToApp();
					if (showRecreateSteps) {
						Intent intent = RecreateProblemInfoActivity.getIntent(CreateLogActivity.this, m_profileId, m_appRowId, m_appName, m_appIcon);
						startActivityForResult(intent, ACTIVITY_FINISH_REQUEST);
					} else {
						launchApp(CreateLogActivity.this, m_appRowId, m_profileId);
						setResultAndFinish();
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// Nulled after closing so that a second onDestroy does not close the helper again.
		if (m_helper != null) {
			m_helper.close();
			m_helper = null;
		}
		super.onDestroy();
	}

	private void setResultAndFinish() {
		setResult(ACTIVITY_RESULT_OK, null);
		finish();
	}

	private void sendLogs() {
		// Only a successful, non-null mail intent acts; a null intent or a failure leaves the
		// screen open with nothing changed.
		ISupportActionsAsyncTaskCallback completionCallback = new ISupportActionsAsyncTaskCallback() {

			@Override
			public void onSuccess(Intent mailIntent) {
				if (mailIntent != null) {
					mailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(mailIntent, ACTIVITY_SEND_MAIL_REQUEST);
					// The reset runs as soon as mail starts, not after the mail activity returns.
					resetSettingsIfRequired();
					setResultAndFinish();
				}
			}

			@Override
			public void onFailure() {
			}
		};

		SupportActionAsyncTaskParams params = new SupportActionAsyncTaskParams();
		// The support address comes from the home profile's account services and falls back to
		// WorkUtils when it is null or empty.
		AccountServices accountServices = AccountServices.getAccountServices(m_helper, m_whProfileId);
		params.m_supportEmail = accountServices.m_supportEmail;
		params.m_preferWorxMail = m_useWorxMailSwitch.isChecked();
		if (TextUtils.isEmpty(params.m_supportEmail)) {
			params.m_supportEmail = WorkUtils.getSupportEmail(this);
		}

		// The global path sends no package name and no note. For an app with an old wrapper, the
		// note is added and the app is reported as having logging disabled.
		if (m_appRowId == -1) {
			params.m_packageName = null;
			params.m_isLoggingDisabled = m_isLoggingDisabled;
			params.m_appName = m_appName;
		} else {
			params.m_packageName = m_packageName;
			params.m_isLoggingDisabled = m_isLoggingDisabled;
			params.m_appName = m_appName;
			if (m_isLoggingDisabled) {
				params.m_emailNote = getString(R.string.logging_disabled_note);
			} else if (m_isOldWrapper) {
				params.m_emailNote = getString(R.string.no_logging_support);
				params.m_isLoggingDisabled = true;
			}
		}
		SupportActionsAsyncTask task = new SupportActionsAsyncTask(null,
				this, 3,
				completionCallback, m_serverType, m_profileId);
		task.execute(params);
	}

	/**
	 * For a managed app, a stored level above 0 keeps the stored level and targets, and any other
	 * level takes policy defaults. Flags are read whenever the level is not 0. So -1, as written
	 * by a reset, gets policy defaults but keeps the stored flags, while 0 leaves the flags at
	 * their defaults. With no row, the defaults stay in place.
	 */
	private void fetchApplicationLogSettings() {
		if (m_appRowId != -1) {
			Cursor pkgCursor = MobileAppManagementHelper.getMAMPackageCursor(m_helper, m_packageName);
			if (pkgCursor.moveToFirst()) {
				int logLevel = pkgCursor.getInt(pkgCursor.getColumnIndex("logLevel"));
				if (logLevel > 0) {
					m_logSettings.m_logLevel = logLevel;
					m_logSettings.m_logTargets = pkgCursor.getInt(pkgCursor.getColumnIndex("logTargets"));
				} else {
					setPolicyDefaults(pkgCursor);
				}
				if (logLevel != 0) {
					m_logSettings.m_logClear = (pkgCursor.getInt(pkgCursor.getColumnIndex("logClear")) != 0);
					m_logSettings.m_logReset = (pkgCursor.getInt(pkgCursor.getColumnIndex("logReset")) != 0);
					m_logSettings.m_logUseWorxMail = (pkgCursor.getInt(pkgCursor.getColumnIndex("logUseWorxMail")) != 0);
				}
			}
			pkgCursor.close();
		} else {
			m_logSettings = Logger.getLogSettings(this);
		}
	}

	private void setPolicyDefaults(Cursor pkgCursor) {
		// Policies are looked up by the package name stored in the row itself.
		String pkgName = pkgCursor.getString(pkgCursor.getColumnIndex("appPackageName"));
		String policyXML = MobileAppManagement.getAppPolicies(pkgName);
		PolicyParser parser = new PolicyParser(policyXML);
		// The policy level is clamped to 0..15, so 20 becomes 15 and -3 becomes 0.
		int logLevel = parser.getInt("DefaultLoggerLevel");
		if (logLevel < 0) {
			logLevel = 0;
		} else if (logLevel > 15) {
			logLevel = 15;
		}
		m_logSettings.m_logLevel = logLevel;
		// Target bit flags: 1 = file, 2 = console, 8 = remote
		String targetString = parser.getString("DefaultLoggerOutput");
		if (targetString.indexOf("file") != -1) {
			m_logSettings.m_logTargets |= 1;
		}
		if (targetString.indexOf("console") != -1) {
			m_logSettings.m_logTargets |= 2;
		}
		if (targetString.indexOf("remote") != -1) {
			m_logSettings.m_logTargets |= 8;
		}
	}

	/**
	 * Persists the settings and clears logs first when m_logClear is set, through the app's log
	 * provider for a managed app or through CtxLog and Logger for the global logs.
	 */
	private void applySettingsToApp() {
		if (m_appRowId != -1) {
			MobileAppManagementHelper.updateLogSettings(m_helper, m_packageName, m_logSettings);
			MAMAppLogProvider logProvider = new MAMAppLogProvider(this, m_packageName);
			if (m_logSettings.m_logClear) {
				logProvider.deleteLogs();
			}
			logProvider.updateLogSettings(m_logSettings);
		} else {
			if (m_logSettings.m_logClear) {
				CtxLog.clearLogs();
			}
			Logger.updateLogSettings(this, m_logSettings);
		}
	}

	/**
	 * A managed-app reset stores level -1, which the next fetch turns into policy defaults. A
	 * global reset stores level 4 with targets 1, the file bit. The settings are persisted either
	 * way.
	 */
	private void resetSettingsIfRequired() {
		if (m_appRowId != -1) {
			MAMAppLogProvider logProvider = new MAMAppLogProvider(this, m_packageName);
			if (m_resetAfterMailSwitch.isChecked()) {
				logProvider.resetLoggingToPolicyDefaults();
				m_logSettings.m_logLevel = -1;
			}
			MobileAppManagementHelper.updateLogSettings(m_helper, m_packageName, m_logSettings);
		} else {
			if (m_resetAfterMailSwitch.isChecked()) {
				m_logSettings.m_logLevel = 4;
				m_logSettings.m_logTargets = 1;
			}
			Logger.updateLogSettings(this, m_logSettings);
		}
	}

	/**
	 * Builds a URI with the AppMgmt authority and AppLaunch path that carries both ids as query
	 * parameters, then starts it with CLEAR_TOP. If either id is -1, it starts nothing and returns
	 * null.
	 */
	public static Uri launchApp(Context context, int appRowId, int profileRowId) {
		Uri toLaunch = null;
		if (appRowId != -1 && profileRowId != -1) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("com.pelvaro.meatwork").authority("AppMgmt").appendPath("AppLaunch");
			builder.appendQueryParameter("profileId", Integer.toString(profileRowId));
			builder.appendQueryParameter("appRowId", Integer.toString(appRowId));
			toLaunch = builder.build();
			Intent launchintent = new Intent();
			launchintent.setData(toLaunch);
			launchintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(launchintent);
		}
		return toLaunch;
	}

	/**
	 * Copies the grid holder's fields into extras. The icon drawable becomes a byte array, and
	 * newlines in the app name become spaces.
	 */
	public static Intent getIntent(Context context, ServerType serverType, int worxHomeProfileId, ViewHolder holder) {
		Intent intent = new Intent(context, CreateLogActivity.class);
		intent.putExtra(CreateLogActivity.KEY_SERVER_TYPE, serverType);
		intent.putExtra(CreateLogActivity.KEY_WORXHOME_PROFILE_ID, worxHomeProfileId);
		intent.putExtra(CreateLogActivity.KEY_PROFILE_ID, holder.profileRowId);
		intent.putExtra(CreateLogActivity.KEY_APP_ROW_ID, holder.appRowId);
		intent.putExtra(CreateLogActivity.KEY_APP_ICON, Utils.getByteArrayFromDrawable(holder.appIcon.getDrawable()));
		intent.putExtra(CreateLogActivity.KEY_APP_NAME, holder.appName.getText().toString().replace('\n', ' '));
		intent.putExtra(CreateLogActivity.KEY_APP_PACKAGE_NAME, holder.pkgName);
		intent.putExtra(CreateLogActivity.KEY_APP_LOGGING_DISABLED, holder.isLoggingDisabled);
		intent.putExtra(CreateLogActivity.KEY_APP_OLD_WRAPPER, holder.isOlderVersion);
		return intent;
	}

	@SuppressLint("NewApi")
	private void hideActionBar() {
		// Only the platform action bar exists from API 11 on, and it may still be null, so both
		// checks are needed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionbar = getActionBar();
			if (actionbar != null) {
				actionbar.hide();
			}
		}
	}
}

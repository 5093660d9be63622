/*
 * Edits a LogSettings object received in the launching intent. Save returns the object under
 * KEY_LOG_SETTINGS with RESULT_OK_ID, and cancel finishes without setting a result. The level and
 * target rows open picker activities whose results update the object and its text, and the clear
 * switch edits m_logClear directly. Any real change enables the save button at full alpha.
 */
package com.pelvaro.work.log.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.pelvaro.work.AuthControlledAppcompatActionBarActivityUICallback;
import com.pelvaro.work.log.LogSettings;
import com.pelvaro.work.views.CustomButton;
import com.tellelin.avenger.R;

public class LogSettingsActivity extends AuthControlledAppcompatActionBarActivityUICallback implements OnClickListener,
OnCheckedChangeListener {

	/**
	 * The same key carries the settings in and out, and CreateLogActivity reads it from the
	 * result.
	 */
	public static final String KEY_LOG_SETTINGS = "logSettings";

	/**
	 * The result code that CreateLogActivity checks before reading the returned settings.
	 */
	public static final int RESULT_OK_ID = 100;

	private String m_logLevels[];
	private String m_logTargets[];
	private LogSettings m_logSettings;

	private TextView m_logLevelTextView;
	private TextView m_logTargetTextView;
	private CustomButton m_saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		hideActionBar();

		// The level names are indexed by level minus one, and the target names by bit position.
		m_logSettings = (LogSettings) getIntent().getSerializableExtra(KEY_LOG_SETTINGS);
		m_logLevels = getResources().getStringArray(R.array.log_levels);
		m_logTargets = getResources().getStringArray(R.array.log_targets);

		initViews();
	}

	private void initViews() {
		setContentView(R.layout.log_settings);

		findViewById(R.id.cancelButton).setOnClickListener(this);
		findViewById(R.id.logLevelView).setOnClickListener(this);
		findViewById(R.id.logTargetView).setOnClickListener(this);

		m_saveButton = (CustomButton) findViewById(R.id.saveButton);
		m_saveButton.setOnClickListener(this);

		m_logLevelTextView = (TextView) findViewById(R.id.logLevelValue);
		m_logLevelTextView.setText(getLogLevelString());

		m_logTargetTextView = (TextView) findViewById(R.id.logTargetValue);
		m_logTargetTextView.setText(getLogTargetString());

		CompoundButton clearSwitch = (CompoundButton) findViewById(R.id.clearLogHistorySwitch);
		// Seeded before the listener is attached, so the initial state does not enable save.
		clearSwitch.setChecked(m_logSettings.m_logClear);
		clearSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cancelButton:
			finish();
			break;

		case R.id.saveButton:
			Intent result = new Intent();
			result.putExtra(KEY_LOG_SETTINGS, m_logSettings);
			setResult(RESULT_OK_ID, result);
			finish();
			break;

		case R.id.logLevelView:
			Intent intent = new Intent(this, SelectLogLevelActivity.class);
			// Request codes 101 and 102 are not checked on return, and each picker is told apart
			// by its result code.
			intent.putExtra("logLevel", m_logSettings.m_logLevel);
			startActivityForResult(intent, 101);
			break;

		case R.id.logTargetView:
			Intent targetintent = new Intent(this, SelectLogTargets.class);
			targetintent.putExtra("logTargets", m_logSettings.m_logTargets);
			startActivityForResult(targetintent, 102);
			break;
		}
	}

	private String getLogLevelString() {
		// Level n shows entry n-1 followed by the number, so level 4 shows m_logLevels[3] and
		// "(4)". This needs a level of 1 or more.
		return String.format("%s (%s)", m_logLevels[m_logSettings.m_logLevel - 1], m_logSettings.m_logLevel);
	}

	/**
	 * Only bits 1 and 2 are shown: targets 3 gives the two names joined by a comma, and 0 or 8
	 * gives an empty string.
	 */
	public String getLogTargetString() {
		String logTargets = "";
		// Bit 1 = file target, bit 2 = console target
		if ((m_logSettings.m_logTargets & 1) != 0) {
			logTargets += m_logTargets[0];
		}
		if ((m_logSettings.m_logTargets & 2) != 0) {
			if (!logTargets.isEmpty()) {
				logTargets += ",";
			}
			logTargets += m_logTargets[1];
		}
		return logTargets;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when the value differs, so picking the current value leaves the save button as
		// it was.
		if (resultCode == SelectLogLevelActivity.RESULT_OK_ID) {
			int logLevel = data.getExtras().getInt("logLevel");
			if (m_logSettings.m_logLevel != logLevel) {
				m_logSettings.m_logLevel = logLevel;
				m_logLevelTextView.setText(getLogLevelString());
				m_saveButton.setEnabled(true);
				m_saveButton.setAlpha(1.0f);
			}
		}
		if (resultCode == SelectLogTargets.RESULT_OK_ID) {
			int logTargets = data.getExtras().getInt("logTargets");
			if (m_logSettings.m_logTargets != logTargets) {
				m_logSettings.m_logTargets = logTargets;
				m_logTargetTextView.setText(getLogTargetString());
				m_saveButton.setEnabled(true);
				m_saveButton.setAlpha(1.0f);
			}
		}
	}

	@SuppressLint("NewApi")
	private void hideActionBar() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionbar = getActionBar();
			if (actionbar != null) {
				actionbar.hide();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Only the clear-history switch has this activity as its listener.
		switch (buttonView.getId()) {
		case R.id.clearLogHistorySwitch:
			m_logSettings.m_logClear = isChecked;
			m_saveButton.setEnabled(true);
			m_saveButton.setAlpha(1.0f);
			break;
		}
	}
}

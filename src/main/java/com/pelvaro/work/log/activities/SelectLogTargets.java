/*
 * Lets the user toggle the file and console log targets, which are kept in m_logTargets as a bit
 * mask whose first value comes from the KEY_LOG_TARGETS extra. Each tap flips both the check box
 * and its bit, so the two stay in step. Both back paths refuse to leave while the mask is 0 and
 * show the no_target_selected_warning string through Utils.displayAlertInAgent. Otherwise they
 * return the mask under KEY_LOG_TARGETS with RESULT_OK_ID.
 */
package com.pelvaro.work.log.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.pelvaro.work.AuthControlledAppcompatActionBarActivityUICallback;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

public class SelectLogTargets extends AuthControlledAppcompatActionBarActivityUICallback implements View.OnClickListener {

	public static final int RESULT_OK_ID = 102;
	public static final String KEY_LOG_TARGETS = "logTargets";
	
	private CheckedTextView m_fileCheck;
	private CheckedTextView m_consoleCheck;
	// Bit mask: 1 = file, 2 = console
	private int m_logTargets;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		}
		hideActionBar();		
		
		// Defaults to 0 when the extra is absent, so nothing is checked and the user must pick a
		// target before leaving.
		m_logTargets = getIntent().getIntExtra(KEY_LOG_TARGETS, 0);
		
		initViews();
	}
	
	private void initViews(){
		setContentView(R.layout.select_log_targets);
		
		findViewById(R.id.backButton).setOnClickListener(this);
		
		m_fileCheck = (CheckedTextView)findViewById(R.id.file);
		m_fileCheck.setOnClickListener(this);
		// A mask of 3 checks both boxes; a mask of 2 checks only console.
		m_fileCheck.setChecked((m_logTargets & 1) != 0);

		m_consoleCheck = (CheckedTextView)findViewById(R.id.console);
		m_consoleCheck.setOnClickListener(this);
		m_consoleCheck.setChecked((m_logTargets & 2) != 0);	
	
	}
	
    @Override
    public void onBackPressed() {
    	// An empty mask blocks leaving, so the caller never receives 0 through this screen.
    	if(m_logTargets == 0) {
    		Utils.displayAlertInAgent(this, getString(R.string.no_target_selected_warning));
    	} else
    		setResultAndFinish();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backButton:	
			// Back button from the UI should behave same as the back button from device
			if(m_logTargets == 0) {
				Utils.displayAlertInAgent(this, getString(R.string.no_target_selected_warning));
			} else
				setResultAndFinish();
		break;
		case R.id.file:
			m_fileCheck.toggle();
			// XOR flips only the file bit: 3 ^ 1 gives 2 and 2 ^ 1 gives 3.
			m_logTargets ^= 1;
			break;
		case R.id.console:
			m_consoleCheck.toggle();
			m_logTargets ^= 2;
			break;
		
		}
	}	

	@SuppressLint("NewApi")
	private void hideActionBar() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionbar = getActionBar();
			if (actionbar != null) {
				actionbar.hide();
			}
		}
	}
	
	/**
	 * Called only when at least one target bit is set.
	 */
	private void setResultAndFinish(){
		Intent intent = new Intent();
		intent.putExtra(KEY_LOG_TARGETS, m_logTargets);
		setResult(RESULT_OK_ID, intent);
		finish();		
	}
	
}

/*
 * An information screen that shows an app's name and icon, taken from the intent extras that the
 * static getIntent puts in, and lets the user cancel or carry on. Cancel acts as the device back
 * button. Carrying on may first store a "don't show again" flag in private shared preferences,
 * then calls CreateLogActivity.launchApp with the stored row and profile ids, returns RESULT_OK_ID
 * and finishes. dontShowInfo reads that same flag, so a caller can check it before starting this
 * screen.
 */
package com.pelvaro.work.log.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.work.log.LogAppsGridAdapter;
import com.pelvaro.work.views.CustomCheckBox;
import com.tellelin.avenger.R;

public class RecreateProblemInfoActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Extra keys shared by the static getIntent, which writes them, and onCreate, which reads them
	 * back.
	 */
	public static String KEY_PROFILE_ID = "profileId";
	public static String KEY_APP_ROW_ID = "appRowId";
	public static String KEY_APP_NAME = "appName";
	public static String KEY_APP_ICON = "appIcon";
	
	public static final int RESULT_OK_ID = 1;
	
	private static final String SHOW_INFO_PREFS = "showInfo";
	private static final String KEY_DONT_SHOW_INFO = "dontshow";
	
	/**
	 * Stays -1 when the matching int extra is absent, since onCreate passes -1 as the default.
	 */
	private int m_appRowId = -1;
	private int m_profileId = -1;
	private String m_appName;
	private byte[] m_appIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		hideActionBar();
		
		// The extras must be read before initViews, because initViews shows m_appName and
		// m_appIcon.
		m_profileId = getIntent().getIntExtra(KEY_PROFILE_ID, -1);
		m_appRowId = getIntent().getIntExtra(KEY_APP_ROW_ID, -1);
		m_appIcon = getIntent().getByteArrayExtra(KEY_APP_ICON);
		m_appName = getIntent().getStringExtra(KEY_APP_NAME);
		initViews();
	}
	
	private void initViews(){
		setContentView(R.layout.recreate_problem_info);
		
		findViewById(R.id.cancelButton).setOnClickListener(this);
		findViewById(R.id.recreateButton).setOnClickListener(this);
		
		TextView textView = (TextView)findViewById(R.id.tablet_cr_home_grid_app_name);
		textView.setText(m_appName);
		LogAppsGridAdapter.adjustAppNameText(getApplicationContext(),textView);		
		
		// Sets the image bitmap for the ImageView inside the GridItem
		ImageView appIconImg = (ImageView) findViewById(R.id.tablet_cr_home_grid_app_icon);
		// Needs the icon extra to be present, because its length is read directly; the bytes must
		// be in an image format that BitmapFactory can decode.
		appIconImg.setImageBitmap(BitmapFactory.decodeByteArray(m_appIcon, 0, m_appIcon.length));
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancelButton:
			onBackPressed(); // Cancel should behave as back button from the device
		break;
		
		case R.id.recreateButton:
			CustomCheckBox cb = (CustomCheckBox)findViewById(R.id.dontShowAgain);
			if(cb.isChecked()) {
				SharedPreferences sp = getSharedPreferences(SHOW_INFO_PREFS, Context.MODE_PRIVATE);
				// commit writes the flag before the launch and finish below, so a later
				// dontShowInfo call sees true.
				sp.edit().putBoolean(KEY_DONT_SHOW_INFO, true).commit();
			}
			CreateLogActivity.launchApp(this, m_appRowId, m_profileId);
			// The result is set before finish so the calling activity receives RESULT_OK_ID.
			setResult(RESULT_OK_ID);
			finish();
		break;
		}
	}	
	
	/**
	 * Returns false until the user has ticked the checkbox and pressed recreate at least once.
	 */
	public static boolean dontShowInfo(Context context){
		SharedPreferences sp = context.getSharedPreferences(SHOW_INFO_PREFS, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_DONT_SHOW_INFO, false);
	}
	
	/**
	 * A static overload with a different signature from Activity.getIntent(), which onCreate uses
	 * to read these extras back.
	 */
	public static Intent getIntent(Context context, int profileId, int appRowId, String appName, byte[] appIcon) {
		Intent intent = new Intent(context, RecreateProblemInfoActivity.class);
		intent.putExtra(KEY_PROFILE_ID, profileId);
		intent.putExtra(KEY_APP_ROW_ID, appRowId);
		intent.putExtra(KEY_APP_NAME, appName);
		intent.putExtra(KEY_APP_ICON, appIcon);
		return intent;
		
	}
	
	@SuppressLint("NewApi")
	private void hideActionBar() {
		// getActionBar only exists from Honeycomb on; the null check covers themes that have no
		// action bar.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionbar = getActionBar();
			if (actionbar != null) {
				actionbar.hide();
			}
		}
	}

}

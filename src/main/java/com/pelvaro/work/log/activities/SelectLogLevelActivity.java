/*
 * Lists the levels from the log_levels string array as checkable rows and returns the chosen level
 * to the caller. Levels are 1-based: the row at position p stands for level p+1, so m_logLevel
 * holds position+1 and the adapter checks the one row whose position+1 equals it. Tapping a row
 * updates m_logLevel and redraws the list. Leaving through the device back button or the UI back
 * button puts m_logLevel into an intent under KEY_LOG_LEVEL with RESULT_OK_ID.
 */
package com.pelvaro.work.log.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.pelvaro.work.AuthControlledAppcompatActionBarActivityUICallback;
import com.tellelin.avenger.R;

public class SelectLogLevelActivity extends AuthControlledAppcompatActionBarActivityUICallback implements View.OnClickListener {

	public static final int RESULT_OK_ID = 101;
	public static final String KEY_LOG_LEVEL = "logLevel";
	
	private ListView m_listView;
	private int m_logLevel;
	private LogLevelArrayAdapter m_adapterView = null;
	private String[] m_logLevels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		hideActionBar();

		// Defaults to 0, meaning no level, when the caller sends no extra.
		m_logLevel = getIntent().getIntExtra(KEY_LOG_LEVEL, 0);
		
		m_logLevels = getResources().getStringArray(R.array.log_levels);

		setContentView(R.layout.select_log_level);
		
		findViewById(R.id.backButton).setOnClickListener(this);
		
		m_listView = (ListView) findViewById(R.id.levelList);
		
		m_adapterView = new LogLevelArrayAdapter(this, m_logLevels);
		m_listView.setAdapter(m_adapterView);
		
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
				// Converts the 0-based row position to the 1-based level; notifyDataSetChanged
				// makes getView move the check mark.
				m_logLevel = position + 1;
				m_adapterView.notifyDataSetChanged();
			}
		});
		
		// Runs the click listener for the incoming level, so its row is checked at start. For
		// level 3 this clicks position 2, which sets m_logLevel back to 3. With the default 0 it
		// passes position -1, which leaves m_logLevel at 0 and no row checked.
		m_listView.performItemClick(m_listView, m_logLevel-1, 0);
	}
	

    @Override
    public void onBackPressed() {
    	// Device back returns the current level as a result instead of finishing without one.
    	setResultAndFinish();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backButton:
			// Back button from the UI should behave same as the back button from device
			setResultAndFinish();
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
	 * Each way out goes through here, so the caller always gets RESULT_OK_ID with the level, even
	 * when it is unchanged.
	 */
	private void setResultAndFinish(){
		Intent intent = new Intent();
		intent.putExtra(KEY_LOG_LEVEL, m_logLevel);
		setResult(RESULT_OK_ID, intent);
		finish();		
	}
	
	private String getLogLevelString(String[] levels, int level){
		// %2d pads one-digit levels with a space, and the three spaces after them versus two for
		// 10 and up keep the names lined up. For example, level 3 gives "label  3   name" and
		// level 12 gives "label 12  name". The level must lie between 1 and the array length.
		if(level <= 9) // One digit level
			return String.format("%s %2d   %s", getString(R.string.level_label), level, m_logLevels[level - 1]);
		return String.format("%s %2d  %s", getString(R.string.level_label), level, m_logLevels[level - 1]);
	}

	class LogLevelArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] values;

		class ViewHolder {
			CheckedTextView mTextView;
		}

		public LogLevelArrayAdapter(Context context, String[] values) {
			super(context, R.layout.checkable_textview_item, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A view holder is created and stored as the tag only for freshly inflated rows;
			// recycled rows get it back from their tag.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.checkable_textview_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.mTextView = (CheckedTextView) convertView.findViewById(R.id.label);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.mTextView.setText(getLogLevelString(values,position+1));
			// The check state is set on every bind, because a recycled row still carries the state
			// of whatever it showed before.
			viewHolder.mTextView.setChecked(m_logLevel == position+1);
			return convertView;
		}

		
	}

}

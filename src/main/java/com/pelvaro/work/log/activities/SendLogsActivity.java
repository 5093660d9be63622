/*
 * Shows a grid of the current profile's installed MAM applications, loaded by a CursorLoader from
 * Application.CONTENT_URI, with an extra "all apps" row put in front. Tapping a tile starts
 * CreateLogActivity for a result, passing the server type, the profile id and the tile's
 * ViewHolder. When that activity returns CreateLogActivity.ACTIVITY_RESULT_OK, this screen
 * finishes too. The grid's width is refitted to the number of columns it needs after each load and
 * on resume, and onResume also makes the loader reload. getSendLogsIntent builds the launch intent
 * with the two extras that onCreate reads.
 */
package com.pelvaro.work.log.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.pelvaro.work.AuthControlledAppcompatActionBarActivityUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.log.LogAppsGridAdapter;
import com.pelvaro.work.views.CustomGridView;
import com.tellelin.avenger.R;

public class SendLogsActivity extends AuthControlledAppcompatActionBarActivityUICallback{

	private static final String TAG = SendLogsActivity.class.getName();
	/**
	 * Request code that onActivityResult checks to recognise the CreateLogActivity result.
	 */
	private static final int ACTIVITY_FINISH_REQUEST = 1;
	private LogAppsGridAdapter m_adapter;
	private int m_profileId = -1;
	private ServerType m_serverType = ServerType.INAVLID;
	private int LOADER_ID = 99;
	private CustomGridView m_appsGridView;
	public static String KEY_PROFILE_ID = "profileId";
	public static String KEY_SERVER_TYPE = "serverType";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getResources().getBoolean(R.bool.portrait_only)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		hideActionBar();
		m_profileId = getIntent().getIntExtra(KEY_PROFILE_ID, -1);
		// getSerializableExtra returns null when the extra is absent, which replaces the INAVLID
		// initial value.
		m_serverType = (ServerType) getIntent().getSerializableExtra(KEY_SERVER_TYPE);
		setContentView(R.layout.preferences_log_settings);
		Button cancelBtn = (Button)findViewById(R.id.cancelButton);
		cancelBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});

		m_appsGridView = (CustomGridView) findViewById(R.id.gridview);
		m_adapter = new LogAppsGridAdapter(this, R.layout.appsgridviewitem,
				null, LogAppsGridAdapter.requiredColumns,
				LogAppsGridAdapter.visibleFields, 0);
		m_appsGridView.setAdapter(m_adapter);
		m_appsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tile's tag must be the adapter's ViewHolder, because it is cast and handed
				// to CreateLogActivity.
				Intent intent = CreateLogActivity.getIntent(SendLogsActivity.this, m_serverType, m_profileId, (LogAppsGridAdapter.ViewHolder)view.getTag());
				startActivityForResult(intent, ACTIVITY_FINISH_REQUEST);
			}
		});
	
		/*
		 * Load the installed MAM applications of the current profile into the grid
		 */
		LoaderManager.LoaderCallbacks<Cursor> m_loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// The three placeholders take the profile id, then 1 for isInstalled and 1 for
				// isMAMApp.
				String whereClause = "profileId = ? AND isInstalled = ? AND isMAMApp = ?";

				String[] selectionArgs = new String[] {
						String.valueOf(m_profileId), String.valueOf(1),
						String.valueOf(1) };

				return new CursorLoader(SendLogsActivity.this,
						Application.CONTENT_URI,
						LogAppsGridAdapter.requiredColumns, whereClause,
						selectionArgs, null);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {	
				// Add Special ALL row as the first row
				MatrixCursor allAppsRow = new MatrixCursor(LogAppsGridAdapter.requiredColumns);
				// MatrixCursor.addRow throws unless it gets exactly one value per column, so
				// requiredColumns must have five entries. The -1 ids mark this as the "all apps"
				// row.
				allAppsRow.addRow(new Object[] {-1, -1, null, null, null});				
				// Merging puts the "all apps" row at position 0, ahead of the loaded applications.
				MergeCursor mCursor = new MergeCursor(new Cursor[] {allAppsRow,data});			
				m_adapter.swapCursor(mCursor);
				// The adapter's count has just changed, so the number of columns and the width are
				// computed again.
				adjustGridViewWidth();
				m_adapter.notifyDataSetChanged();			
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// Drops the adapter's reference to the cursor the loader is releasing.
				m_adapter.swapCursor(null);

			}

		};

		// initLoader reuses an existing loader with this id if there is one, instead of querying
		// again.
		getSupportLoaderManager().initLoader(LOADER_ID, null, m_loaderCallbacks);
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result leaves this screen open.
		if (requestCode == ACTIVITY_FINISH_REQUEST
				&& resultCode == CreateLogActivity.ACTIVITY_RESULT_OK) {
			// After recreate is finished, return to the caller
			finish();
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
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		adjustGridViewWidth();
		// The loader exists because onCreate started it, and onContentChanged makes it query again
		// so the grid shows changes made while this screen was paused.
		getSupportLoaderManager().getLoader(LOADER_ID).onContentChanged();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls see the new intent, but m_profileId and m_serverType are read only
		// in onCreate, so they keep their first values.
		setIntent(intent);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		} 
	}
	
	/**
	 * Returns an intent (with the necessary extras) for starting
	 * this activity.
	 */
	public static Intent getSendLogsIntent(Context applicationContext,
			int profileId, ServerType serverType) {
		Intent intent = new Intent();
		intent.setClass(applicationContext, SendLogsActivity.class);
		intent.putExtra(KEY_PROFILE_ID, profileId);
		intent.putExtra(KEY_SERVER_TYPE, serverType);
		return intent;
	}
	
	
	/**
	 * Narrows the grid so it is only as wide as the columns it needs.
	 */
	private void adjustGridViewWidth() {
		android.widget.RelativeLayout.LayoutParams gridLP = (android.widget.RelativeLayout.LayoutParams) m_appsGridView
				.getLayoutParams();
		// Before layout the parent width is 0, which makes maxCols 0 and the required width
		// negative, so the width is left unchanged.
		int gridMaxWidth = ((View) m_appsGridView.getParent()).getWidth()
				- gridLP.leftMargin - gridLP.rightMargin;
		int hSpacing = m_appsGridView.getHSpacing();
		int colWidth = m_appsGridView.getColWidth();
		// Guards the division below against a zero divisor.
		if (colWidth + hSpacing > 0) {
			// Example: a parent 1000 wide with margins of 20 and 20 gives 960. With colWidth 200
			// and hSpacing 20, maxCols is (960+20)/220, which is 4.
			int maxCols = (gridMaxWidth + hSpacing) / (colWidth + hSpacing);
			// If current number of columns can accommodate all items, set number of columns to
			// the number of items in the grid.
			final int count = m_adapter.getCount();
			if (maxCols >= count) { 
				maxCols = count;
			}
			// With three items maxCols drops to 3, giving 3*200 + 2*20 = 640. With no items it
			// gives -20, which the check below skips.
			int gridRequiredWidth = maxCols * colWidth + (maxCols - 1 )
					* hSpacing;
			if (gridRequiredWidth > 0) {
				gridLP.width = gridRequiredWidth;
			}

		}

	}
}

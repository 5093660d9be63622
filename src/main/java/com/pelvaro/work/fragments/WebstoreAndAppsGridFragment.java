package com.pelvaro.work.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvaro.work.FragmentPagesUICallback;
import com.pelvaro.work.UI.AppsGridAdapter;
import com.pelvaro.work.UI.AppsGridHandler;
import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.cursor.MatrixCursor;
import com.pelvaro.work.views.CustomGridView;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.avenger.R;

/**
 * Apps grid for one profile. Rows come from a CursorLoader, and the grid width is fitted to the
 * columns actually used.
 */
public class WebstoreAndAppsGridFragment extends FragmentPagesUICallback
{
	private static final Logger m_logger = Logger.getLogger(WebstoreAndAppsGridFragment.class);
	private AppsGridAdapter mAdapter;
	protected CustomGridView m_appsGridView;
	protected AppsGridHandler m_gridHandler;
	private AndroidDatabaseHelper m_helper;
	/**
	 * Read from the "accountDBRowIdIntentKey" extra. It stays -1 when the extra is absent.
	 */
	private int m_profileRowId = -1;
	/**
	 * The same id must be used by initLoader and by the getLoader calls in onResume and
	 * reloadGridContent.
	 */
	private int LOADER_ID = 100;
	boolean m_flag = false;

	public AppsGridAdapter getmAdapter()
	{
		return mAdapter;
	}

	public CustomGridView getmAppsGridView()
	{
		return m_appsGridView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.webstore, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		FragmentActivity currentActivity = getActivity();
		m_helper = AndroidDatabaseHelper.getHelper(currentActivity.getApplicationContext());
		Intent intentReceived = currentActivity.getIntent();
		// The adapter, grid handler and loader are created only when the activity has an intent.
		if (intentReceived != null)
		{
			m_profileRowId = intentReceived.getIntExtra("accountDBRowIdIntentKey", -1);
			initializeGridAdapter();
		}
		((CustomTextView) getView().findViewById(R.id.navigationStripTitle)).setText(R.string.apps);
	}

	// Refreshes the UI of downloads that are in progress
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		m_logger.d("onCreate");
		// Handlers in the shared AppDownloadTracker map get white text before their UI refresh.
		// This runs before super.onCreate.
		for (AppDownloadProgressHandler handlerApp : AppDownloadTracker.map.values())
		{
			handlerApp.setResolvedTextColor(getActivity().getResources().getColor(R.color.white));
			handlerApp.refreshUI();
		}
		super.onCreate(savedInstanceState);
	}

	/*
	 * Instantiates the grid adapter, which adapts data from a cursor to the
	 * grid view, sets the grid view's adapter to it and initializes the Loader.
	 */
	protected void initializeGridAdapter()
	{
		m_logger.d("initializeGridAdapter");
		final int layoutID = R.layout.appsgridviewitem; // identifier for the
														// component
		mAdapter = new AppsGridAdapter(getActivity(), layoutID, null, AppsGridAdapter.requiredColumns,
				AppsGridAdapter.visibleFields, 0);
		m_appsGridView = (CustomGridView) getView().findViewById(R.id.gridview);
		m_appsGridView.setAdapter(mAdapter);
		registerForContextMenu(m_appsGridView);
		m_gridHandler = new AppsGridHandler(m_appsGridView, getActivity(), m_profileRowId);
		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, instead of creating a new one.
		getLoaderManager().initLoader(LOADER_ID, null, m_loaderCallbacks);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (m_gridHandler != null)
		{
			m_gridHandler.onCreateContextMenu(getActivity().getMenuInflater(), menu, v, menuInfo);
		}
		else
		{
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		return m_gridHandler != null ? m_gridHandler.onContextItemSelected(item) : false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		adjustGridViewWidth();
		// Notify the loader that it needs to load the new data.
		getLoaderManager().getLoader(LOADER_ID).onContentChanged();
		tryAppsFromStore();
	}

	// Reloads the grid again and notify to the loader
	public boolean reloadGridContent()
	{
		m_logger.d("reloadGridContent");
		adjustGridViewWidth();

		boolean result = false;
		// The LoaderManager is used only while attached. A false result tells the caller nothing
		// was reloaded.
		if (isAdded())
		{
			getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			tryAppsFromStore();
			result = true;
		}

		return result;

	}

	private void tryAppsFromStore()
	{
		m_logger.d("tryAppsFromStore");
		for (AppDownloadProgressHandler handlerApp : AppDownloadTracker.map.values())
		{
			if (handlerApp.getDownloadState() == handlerApp.DOWNLOAD_NOT_STARTED)
			{

				handlerApp.waitForDownloadToStart();
			}
			else if (handlerApp.getDownloadState() == handlerApp.DOWNLOAD_IN_PROGRESS)
			{
				handlerApp.stopDownload();
			}
			else if (handlerApp.getDownloadState() == handlerApp.DOWNLOAD_COMPLETED)
			{
				handlerApp.stopDownload();
			}
		}
	}

	/*
	 * Will be invoked when the fragment is destroyed. Releases the databasehelper before the fragment is killed.
	 */
	@Override
	public void onDestroy()
	{
		if (m_helper != null)
		{
			m_helper.close();
			m_helper = null;
		}
		super.onDestroy();
	}

	/*
	 * Sets the grid view width to the width of the columns it shows, limiting the
	 * column count to the number of items.
	 */
	private void adjustGridViewWidth()
	{
		if (m_appsGridView != null)
		{
			// Get Layout Parameters of grid view
			RelativeLayout.LayoutParams allAppsGridViewLayoutParams = (RelativeLayout.LayoutParams) m_appsGridView.getLayoutParams();
			// Get Width of parent layout
			// Remove grid view margins of left and right from width
			int width = ((View) m_appsGridView.getParent()).getWidth() - allAppsGridViewLayoutParams.leftMargin
					- allAppsGridViewLayoutParams.rightMargin;
			// Get horizontal Spacing(in between items spacing) and column size
			// of an item
			int hSpacingTemp = m_appsGridView.getHSpacing();
			int colWidthTemp = m_appsGridView.getColWidth();
			// Guards the division below when column width plus spacing is not positive.
			if ((colWidthTemp + hSpacingTemp) > 0)
			{
				// Get the total number of columns which occupy parent layout
				int numColumns = (width + hSpacingTemp) / (colWidthTemp + hSpacingTemp);

				// Get the adapter count here, which represents number of items for
				// grid view
				int cnt = mAdapter.getCount();
				// If number of columns are greater than number of items, then
				// adjust the columns
				numColumns = numColumns >= cnt ? cnt : numColumns;
				// Set the width based on the calculation
				int finalWidth = (colWidthTemp * numColumns + ((numColumns - 1) * hSpacingTemp));
				// With no rows, numColumns is 0 and finalWidth is -spacing, so the width is left
				// unchanged.
				if (finalWidth > 0)
				{
					allAppsGridViewLayoutParams.width = finalWidth;
				}
			}
		}
	}

	/**
	 * Loader callbacks for the grid. The loaded cursor is merged after a one row
	 * matrix cursor holding filler values, which becomes the first row of the grid.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> m_loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			// Installed or installing apps of the profile, or required MAM apps
			// that are not installed and have their icon downloaded
			String selection = "profileId = ? AND (isInstalled = ? OR isInstalling = ? OR (dsKeywords LIKE ? AND isInstalled = ? AND isIconDownloaded = ? AND isMAMApp =?))";
			// where clause variables
			String[] selectionArguments =

			{ String.valueOf(m_profileRowId),
			// is_installed
					String.valueOf(1),
					// is_installing
					String.valueOf(1),
					// keywords with required keyword
					"%REQUIRED%",
					// is_installed
					String.valueOf(0),
					// icon downloaded
					String.valueOf(1),
					// is_mam_app
					String.valueOf(1)
			};
			CursorLoader loader = null;
			loader = new CursorLoader(getActivity().getApplicationContext(), // context
					Application.CONTENT_URI, AppsGridAdapter.requiredColumns, // columns to be returned
					selection, // filter
					selectionArguments, // filter variables
					null); // no sort required.
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
			// Add a filler row before the loaded rows
			MatrixCursor matrixCursor = new MatrixCursor(AppsGridAdapter.requiredColumns);
			// The row must hold one value per column in AppsGridAdapter.requiredColumns.
			matrixCursor.addRow(new Object[]
			{ Integer.valueOf(-1), Integer.valueOf(-1),
					null,
					null, null,
					null, null,
					null });

			// The filler row comes first, so it is position 0 and loaded apps start at position 1.
			MergeCursor mergeCursor = new MergeCursor(new Cursor[]
			{ matrixCursor, data });
			// Swap the new cursor in.
			mAdapter.swapCursor(mergeCursor);
			// Recomputed after the swap because the column limit depends on the adapter count,
			// which now includes the filler row.
			adjustGridViewWidth();
			mAdapter.notifyDataSetChanged();

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			// This is called when the last Cursor provided to onLoadFinished()
			// above is about to be closed.
			// We need to make sure we are no longer using it.
			mAdapter.swapCursor(null);
		}
	};

}

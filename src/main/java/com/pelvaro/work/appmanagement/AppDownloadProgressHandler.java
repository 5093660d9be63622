/*
 * Drives the download and install indicator on one Application's tile in the apps grid. It reaches
 * the grid fragment through the current AllInOneActivity's pager adapter, finds the tile whose
 * ViewHolder package name matches the app, and caches that tile's layout, progress bar, icon and
 * label. Progress values go from onUpdateDataProgressValue to updateUI, which keeps searching for
 * the tile until it is found and then posts bar changes to the main thread; a value of 100 hides
 * the bar through stopDownload. onInstallCompleted either restarts the wait for a required app
 * that failed, or clears the installing flag, unregisters from AppDownloadTracker and restores the
 * tile.
 */
package com.pelvaro.work.appmanagement;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelvaro.work.UI.AppsGridAdapter;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.views.CustomFragmentPagerAdapter;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.avenger.R;

public class AppDownloadProgressHandler implements IAppInstallProgressCallback 
{
	
	/**
	 * Codes held in mDownloadState: partial progress sets STARTED, 100 sets IN_PROGRESS in
	 * onUpdateDataProgressValue, stopDownload's posted task sets COMPLETED, and onInstallFinished
	 * sets INSTALL_COMPLETED.
	 */
	public final int DOWNLOAD_NOT_STARTED 	= 0;
	public final int DOWNLOAD_STARTED 		= 1;
	public final int DOWNLOAD_IN_PROGRESS 	= 2;
	public final int DOWNLOAD_COMPLETED	= 3;
	public final int INSTALL_COMPLETED		= 4;
	
	/**
	 * Delay before waitForDownloadToStart retries the fragment lookup when no grid fragment is
	 * held.
	 */
	private final int APP_DOWNLOAD_RETRY_DURATION_MS = 200;
	
	public static final Logger logger = Logger.getLogger("AppDownloadProgressHandler");
	
	/**
	 * False until waitForDownloadToStart finds the app's tile; while it is false, progress updates
	 * only retry that search.
	 */
	boolean mIsUIReadyToReceiveProgress = false;
	/**
	 * Last progress value seen; it is -1 after construction or refreshUI, so a first value from 0
	 * to 100 counts as a change and later repeats are ignored.
	 */
	int mPreviousValue = -1;
	WebstoreAndAppsGridFragment	mFragment = null;
	private int mDownloadState = DOWNLOAD_NOT_STARTED;
	private ImageView mDownloadingImageView = null;
	private CustomTextView mDownloadingTextView = null;
	private ProgressBar mDownloadingProgressBar = null;
	private LinearLayout mDownloadingLinearLayout = null;
	/**
	 * Text color applied to the tile label at download start and install end; -1 until
	 * setResolvedTextColor is called.
	 */
	private int mResolvedTextColor = -1;
	private Application mApplication;
	
	/**
	 * Tries to bind to the tile right away when a grid fragment is available; a null app is still
	 * stored and only skips the logging.
	 */
	public AppDownloadProgressHandler(Application app)
	{
		if (app != null)
		{
			logger.d("new AppDownloadProgressHandler: " + app.m_mamPackage);
		}
		
		mApplication = app;
		
		getAppsGridFragment();
		
		if (mFragment != null && mFragment instanceof WebstoreAndAppsGridFragment)
		{
			mIsUIReadyToReceiveProgress = waitForDownloadToStart();
		}
	}
	
	public int getmPreviousValue() {
		return mPreviousValue;
	}

	public void setResolvedTextColor(int mResolvedTextColor) 
	{
		this.mResolvedTextColor = mResolvedTextColor;
	}

	/**
	 * Sets mFragment only when the current activity is an AllInOneActivity; otherwise mFragment
	 * keeps its previous value, which may be null or from an earlier activity.
	 */
	private void getAppsGridFragment()
	{
		Activity activity = ActivitiesManager.getInstance().getCurrentActivity();
		if (activity != null && activity instanceof AllInOneActivity )
        {
        	AllInOneActivity allInOneActivity = (AllInOneActivity) activity;
    		CustomFragmentPagerAdapter customFragmentPagerAdapter = (CustomFragmentPagerAdapter) allInOneActivity.getPagerAdapter();
    		mFragment = (WebstoreAndAppsGridFragment)customFragmentPagerAdapter.getFragment(CustomFragmentPagerAdapter.WEBSTORE_LAUNCH_AND_APPGRID_FRAGMENT);   
        }
	}
	
	public Application getApp()
	{
		return mApplication;
	}
	
	public int getDownloadState() 
	{
		return mDownloadState;
	}

	public void setDownloadState(int mDownloadState) 
	{
		this.mDownloadState = mDownloadState;
	}

	@Override
	public void onDownloadStarting(Application app) 
	{	
	}

	@Override
	public void onUpdateDataProgressValue(Integer updateProgress) 
	{
		// 100 marks IN_PROGRESS here, before updateUI hides the bar and a posted task moves the
		// state on to COMPLETED.
		if (updateProgress == 100)
		{
			mDownloadState = DOWNLOAD_IN_PROGRESS;
		}
		
		// Re-resolved on every update, so progress goes to whichever grid the current activity
		// shows.
		getAppsGridFragment();
		
		if (mFragment != null && mFragment instanceof WebstoreAndAppsGridFragment)
		{
			updateUI(updateProgress);
		}
	}

	private void updateUI(Integer updateProgress) 
	{
		// Until the tile is found, each update only retries the search; for example, updates of
		// 10, 25 and 40 that arrive before the grid is laid out all go to waitForDownloadToStart,
		// and only 25 is logged.
		if (mIsUIReadyToReceiveProgress == false)
		{
			if (updateProgress % 25 == 0)
			{
				if (mApplication != null)
				{
					logger.d("updateUI: percentage downloaded - " + updateProgress + ". Still waiting for download to start for " + mApplication.m_mamPackage);
				}
			}
			
			mIsUIReadyToReceiveProgress = waitForDownloadToStart();
		}
		else
		{
			// Repeated values are skipped; 100 ends the download display and clears the ready
			// flag, so later updates search again, while any other value marks STARTED and moves
			// the bar.
			if (mPreviousValue != updateProgress)
			{
				if (updateProgress % 25 == 0)
				{
					if (mApplication != null)
					{
						logger.d("updateUI: percentage downloaded - " + updateProgress + ". Updating UI for " + mApplication.m_mamPackage);
					}
				}
				
				if (updateProgress == 100)
				{
					mIsUIReadyToReceiveProgress = false;
					stopDownload();
				}
				else
				{
					setDownloadState(DOWNLOAD_STARTED);
					updateProgress(updateProgress);
				}
			}
		}
		// Recorded in both branches, so a value first seen before the tile is found, say 30, is
		// ignored if 30 arrives again afterwards.
		mPreviousValue = updateProgress;
	}
	
	@Override
	public void onDownloadCompleted(boolean success) 
	{		
	}

	@Override
	public void onInstallCompleted(boolean success) 
	{
		// Resolves the fragment again when none is held or the held one has lost its activity.
		if (mFragment == null || mFragment.getActivity() == null)
		{
			getAppsGridFragment();
		}
		
		if (mFragment != null)
		{
			logger.d("onInstallCompleted with " + success);
			
			// The database and tile work below runs later on the main thread, not in the caller's
			// thread.
			Handler handlerOnthreadmain = new Handler(Looper.getMainLooper());
			handlerOnthreadmain.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (mApplication != null)
					{
						// A failed required app goes back to NOT_STARTED with m_isInstalling set,
						// stays registered with AppDownloadTracker and has its tile searched
						// again; every other outcome ends tracking for this package.
						if (!success && mApplication.isRequired())
						{
							logger.d("retry reqd app");
							
							//Reset the download state and mark the app as installing again
							setDownloadState(DOWNLOAD_NOT_STARTED);
							mApplication.m_isInstalling = true;
							mApplication.update();
							
							waitForDownloadToStart();
						}
						else
						{
							logger.d("remove app");
							
							//Reset the installing flag
							mApplication.m_isInstalling = false;
							mApplication.update();
							
							//Get rid of the callback if the install is completed
							// due to a success or not.
							AppDownloadTracker.unregisterAppDownloadCallback(mApplication.m_mamPackage);
							onInstallFinished();
						}
					}
					
					// Read into a local and checked again, because refreshUI can leave mFragment
					// null between the post and this run.
					WebstoreAndAppsGridFragment fragment = mFragment;
					if (fragment == null)
					{
						return;
					}
					
					if (fragment.getmAdapter() != null)
					{
						fragment.getmAdapter().notifyDataSetChanged();
					}
					
					//Finally refresh the grid, to update progress bar
					fragment.reloadGridContent();
				}
			});
		}
	}

	/**
	 * Drops the fragment, the cached views and the progress history, then searches again so that
	 * later updates bind to the tiles now in the grid. The search result is discarded, so
	 * mIsUIReadyToReceiveProgress stays false until the next update finds the tile.
	 */
	public void refreshUI() 
	{
		logger.d("refreshUI");
		
		mFragment = null;

		// Just reload the fragment here, we will not be referencing older elements.
		getAppsGridFragment();
		mIsUIReadyToReceiveProgress = false;
			
		mPreviousValue = -1;
		mDownloadingImageView = null;
		mDownloadingTextView = null;
		mDownloadingProgressBar = null;
		mDownloadingLinearLayout = null;
		
		waitForDownloadToStart();
	}
	
	/**
	 * Returns true only when the app's tile is among the grid's current child views; before
	 * returning, it caches the tile's views and applies the dimmed start look. With no app, no
	 * installing flag or no grid view it returns false. With no fragment it also returns false and
	 * retries every 200 ms on the main thread until a fragment appears or a check fails; the
	 * retries' results are not stored.
	 */
	public boolean waitForDownloadToStart()
	{
		boolean ret = false;
		
		if (mApplication != null)
		{
			logger.d("waitForDownloadToStart for " + mApplication.m_mamPackage);
		}
		
		if (mApplication == null)
		{
			logger.i("waitForDownloadToStart: app is null");
		}
		else if (mApplication.m_isInstalling == false)
		{
			logger.i("waitForDownloadToStart: isInstalling flag is null");
		}
		else if (mFragment == null)
		{
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
			  @Override
			  public void run() 
			  {
				  logger.d("waitForDownloadToStart: fragment is null, trying again.");
				  getAppsGridFragment();
				  waitForDownloadToStart();
			  }
			}, APP_DOWNLOAD_RETRY_DURATION_MS);
		}
		else if (mFragment.getmAppsGridView() != null)
		{
			logger.d("waitForDownloadToStart: finding UI elements.");
			
			// Tiles are matched by their ViewHolder package name, ignoring case; children without
			// a holder are skipped.
			for (int i = 0; i < mFragment.getmAppsGridView().getChildCount(); i++) 
			{
				ViewGroup gridChild = (ViewGroup) mFragment.getmAppsGridView().getChildAt(i);
				
				AppsGridAdapter.ViewHolder holder = (AppsGridAdapter.ViewHolder) gridChild.getTag();
				if (holder != null && holder.packageName != null && holder.packageName.equalsIgnoreCase(mApplication.m_mamPackage))
				{
					mDownloadingLinearLayout = (LinearLayout) gridChild;
					// The casts require this layout: a LinearLayout whose first child is a
					// RelativeLayout holding the progress bar, the icon ImageView and a
					// RelativeLayout whose first child is the CustomTextView label.
					RelativeLayout innerRelativeLayout = (RelativeLayout) gridChild.getChildAt(0);
					
					for (int j = 0; j < innerRelativeLayout.getChildCount(); j++) 
					{
						View currentChild = innerRelativeLayout.getChildAt(j);
						
						if (currentChild != null)
						{
							// If several children are of the same kind, the last one found is
							// kept.
							if (currentChild instanceof ProgressBar)
							{
								ProgressBar progressbar = (ProgressBar) currentChild;
								mDownloadingProgressBar = progressbar;
							}
							else if (currentChild instanceof ImageView)
							{
								mDownloadingImageView = (ImageView) currentChild;
							}
							else if (currentChild instanceof RelativeLayout)
							{
								RelativeLayout relativeLayout = (RelativeLayout)currentChild;
								mDownloadingTextView = (CustomTextView) relativeLayout.getChildAt(0);
							}
						}
					}
					
					doUIchangesOnStartDownload();
					
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Posts the start-of-download look to the main thread: a visible indeterminate bar, icon and
	 * label faded to 10% opacity, and a dark gray tile background. Nothing is applied when no
	 * fragment can be found, even if views are cached.
	 */
	private void doUIchangesOnStartDownload()
	{	
		if (mFragment == null || mFragment.getActivity() == null)
		{
			if (mFragment == null)
				logger.d("doUIchangesOnStartDownload:fragment null");
			else
				logger.d("doUIchangesOnStartDownload:activity null");
			
			getAppsGridFragment();
		}
		
		if (mFragment != null)
		{
			logger.d("doUIchangesOnStartDownload");
			
			Handler handlerOnthreadmain = new Handler(Looper.getMainLooper());
			handlerOnthreadmain.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (mDownloadingProgressBar != null)
					{
						mDownloadingProgressBar.setVisibility(View.VISIBLE);	
				    	mDownloadingProgressBar.setProgress(0);
				    	mDownloadingProgressBar.setIndeterminate(true);
					}
					
					if (mDownloadingImageView != null)
					{
						// A zero-length animation from 0.1 to 0.1 with fill-after holds the view
						// at that opacity without changing the view's own alpha property.
						AlphaAnimation alpha = new AlphaAnimation(0.1F, 0.1F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after the animation ends
						mDownloadingImageView.startAnimation(alpha);			    	
					}
					
					if (mDownloadingTextView != null)
					{
						mDownloadingTextView.setTextColor(mResolvedTextColor);
						AlphaAnimation alpha = new AlphaAnimation(0.1F, 0.1F);
						alpha.setDuration(0); // Make animation instant
						alpha.setFillAfter(true); // Tell it to persist after the animation ends
						mDownloadingTextView.startAnimation(alpha);
					}
					
					if (mDownloadingLinearLayout != null)
					{
						mDownloadingLinearLayout.setBackgroundColor(Color.DKGRAY);
					}
				}
			});
		}
	}
	
	/**
	 * Posts a determinate value to the cached bar; it needs no fragment and does nothing if no bar
	 * was found.
	 */
	public void updateProgress(final int progress) 
	{	
		Handler handlerOnthreadmain = new Handler(Looper.getMainLooper());
		handlerOnthreadmain.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (mDownloadingProgressBar != null)
				{
					mDownloadingProgressBar.setVisibility(View.VISIBLE);
					mDownloadingProgressBar.setIndeterminate(false);
					mDownloadingProgressBar.setProgress(progress);
				}
			}
		});
	}
	
	/**
	 * Hides the bar at 100 and marks COMPLETED inside the posted task, so getDownloadState can
	 * still report IN_PROGRESS right after this returns. With no fragment, neither change happens.
	 */
	public void stopDownload()
	{
		
		if (mFragment == null || mFragment.getActivity() == null)
		{
			getAppsGridFragment();
		}
		
		if (mFragment != null)
		{
			logger.d("stopDownload");
			
			Handler handlerOnthreadmain = new Handler(Looper.getMainLooper());
			handlerOnthreadmain.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (mDownloadingProgressBar != null)
					{
						mDownloadingProgressBar.setIndeterminate(false);
						mDownloadingProgressBar.setProgress(100);
						mDownloadingProgressBar.setVisibility(View.INVISIBLE);
					}
					
					setDownloadState(DOWNLOAD_COMPLETED);
					if (mFragment != null && mFragment.getmAdapter() != null)
					{
						mFragment.getmAdapter().notifyDataSetChanged();
					}
				}
			});	
		}		
	}

	/**
	 * Restores the tile: full opacity on the label and icon, the grid_selector background and a
	 * hidden bar. It changes views directly rather than posting, so it must run on the main
	 * thread; onInstallCompleted calls it from a posted task.
	 */
	public void onInstallFinished()
	{
		logger.d("onInstallFinished");
		
		setDownloadState(INSTALL_COMPLETED);
		
		if (mDownloadingLinearLayout != null)	
		{
			mDownloadingLinearLayout.setVisibility(View.VISIBLE);
			mDownloadingLinearLayout.setBackgroundResource(R.drawable.grid_selector);
		}
		
		if (mDownloadingTextView != null)
		{
			mDownloadingTextView.setVisibility(View.VISIBLE);
			mDownloadingTextView.setTextColor(mResolvedTextColor);
			
			AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true); // Tell it to persist after the animation ends
			mDownloadingTextView.startAnimation(alpha);
		}
		
		if (mDownloadingImageView != null)
		{
			mDownloadingImageView.setVisibility(View.VISIBLE);

			AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
			alpha.setDuration(0); // Make animation instant
			alpha.setFillAfter(true); // Tell it to persist after the animation ends
			mDownloadingImageView.startAnimation(alpha);
		}
		
		if (mDownloadingProgressBar != null)
		{
			mDownloadingProgressBar.setIndeterminate(false);
			mDownloadingProgressBar.setProgress(100);
			mDownloadingProgressBar.setVisibility(View.INVISIBLE);
		}
	}
}

package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.slidingmenu.lib.activities.SlidingFragmentActivity;

/**
 * Lets background threads start activities and run UI work on this activity, blocking until the UI
 * side signals. UI-work waiters share m_synLock; activity-result waiters share m_resultLock.
 */
public class SlidingFragmentUICallback extends SlidingFragmentActivity implements IUIActivityCallback {

	private static final int m_requestCode = Constants.SLIDING_FRAGMENT_CALLBACK_ACTIVITY;
	private int m_resultCode = -1;
	private Object m_synLock = new Object();
	private Object m_resultLock = new Object();
	
	/**
	 * True from onCreate or onResume until onDestroy; writes are guarded by this.
	 */
	boolean m_isSafeToReturnActivity = false;
	
	// Lifecycle methods are overridden to track when an activity can be safely launched 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSafeToReturnActivity(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setSafeToReturnActivity(true);
		ActivitiesManager.getInstance().registerContext(this);
	}

	@Override
	protected void onDestroy() {
		setSafeToReturnActivity(false);
		super.onDestroy();
	}
	
	private void setSafeToReturnActivity(boolean val) {
		synchronized (this) {
			m_isSafeToReturnActivity = val;
		}
		// Turning false wakes every waiter, so background threads do not block forever on a
		// destroyed activity.
		if (!val) {
			synchronized (m_synLock) {
				m_synLock.notifyAll();
			}
			synchronized (m_resultLock) {
				m_resultLock.notifyAll();
			}
		}
	}
	
	@Override
	public synchronized Activity getVisibleActivity() {
		return (m_isSafeToReturnActivity ? this : null); 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 1010 go to the waiting thread; all others take the normal
		// path.
		if (SlidingFragmentUICallback.m_requestCode != requestCode) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			// Notify blocking thread after receiving the result 
			synchronized (m_resultLock) {
				m_resultCode = resultCode;
				m_resultLock.notifyAll();
			}
		}
	}
	
	
	@Override
	public int startActivityAndWaitForResult(final Intent intent) throws DeliveryServicesException {
		if (!m_isSafeToReturnActivity) {
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}
		// The lock is held while posting, so the result cannot be notified before wait()
		synchronized (m_resultLock) {
			// Always run on the UI thread
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					startActivityForResult(intent, m_requestCode);
				}
			});
			
			// Wait for the result
			try {
				m_resultLock.wait();
			} catch (InterruptedException e) {			
				e.printStackTrace();
				Thread.currentThread().interrupt();
				throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);
			}
			if (getVisibleActivity() == null) {
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
			}
			return m_resultCode;
		}
	}

	@Override
	public void launchActivity(final Intent intent) throws DeliveryServicesException {
		if (!m_isSafeToReturnActivity) {
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}
		// Always run on the UI thread
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void runOnUiThread(final IUIActivityThreadRunnable runnable)
			throws DeliveryServicesException {
		Activity hostActivityRef = getVisibleActivity();
		if ((hostActivityRef == null) || (hostActivityRef.isFinishing())) {
			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}
		// The runnable is posted while the lock is held, so its notify cannot run until wait()
		// releases the lock and the wake-up cannot be lost.
		synchronized (m_synLock) {
			hostActivityRef.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Activity hostActivityRef = getVisibleActivity();
					if ((hostActivityRef != null) && !(hostActivityRef.isFinishing())) {
						// If the host activity is present and is not in the process of finishing, execute the runnable
						runnable.run(SlidingFragmentUICallback.this, new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback() {

							@Override
							public void notifyBackgroundThreadOnCompletion() {
								synchronized (m_synLock) {
									m_synLock.notify();	
								}
							}
						});
					}
					else {
						// If no valid host is present, then directly notify the background thread
						synchronized (m_synLock) {
							m_synLock.notify();	
						}
					}
				}
			});
			// Waking with no visible activity means onDestroy ended the wait, not completion. An
			// interrupt is reported as user cancellation.
			try {
				//Blocking call. Waits for the UI callback to finish.  
				m_synLock.wait();
				
				// Check whether the activity still exists
				if (getVisibleActivity() == null) {
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
				}
			}
			catch (InterruptedException ex) {
				//User cancelled
				throw new DeliveryServicesException(AsyncTaskStatus.StatusUserCancelled);

			}
				
		}
	}

}

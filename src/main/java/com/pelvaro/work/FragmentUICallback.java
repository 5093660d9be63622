/*
 * Lets a background thread start an activity for a result, or run code on the UI thread, and block
 * until that finishes. A flag says whether the host activity may be handed out; it is true from
 * onActivityCreated or onResume until onDestroyView. Clearing the flag wakes every waiter on both
 * locks, so no thread stays blocked once the view is gone. m_resultLock pairs
 * startActivityAndWaitForResult with onActivityResult, and m_synLock pairs runOnUiThread with its
 * runnable's completion callback. The blocking methods must be called off the UI thread, since the
 * work they wait for is posted to it.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

/* 
 * Generic Fragment that implements the threads cooperation to pass around results from startActivityForResult call
 */
public class FragmentUICallback extends Fragment implements
		IUIActivityCallback {

	private static final int m_requestCode = Constants.FRAGMENT_UI_CALLBACK_ACTIVITY;
	/**
	 * Holds the last result code; it is -1 until a result arrives.
	 */
	private int m_resultCode = -1;
	private Object m_synLock = new Object();
	private Object m_resultLock = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		setSafeToReturnActivity(true);
		ActivitiesManager.getInstance().registerContext(this);
	}

	/**
	 * Written and read for getVisibleActivity under this instance's monitor.
	 */
	boolean m_isSafeToReturnActivity = false;

	private void setSafeToReturnActivity(boolean val) {
		synchronized (this) {
			m_isSafeToReturnActivity = val;
		}
		// Only the change to false notifies, so blocked threads wake, see a null activity and
		// throw.
		if (!val) {
			synchronized (m_synLock) {
				// notify all in case we're in the process of waiting for
				// activity result callback
				m_synLock.notifyAll();
			}
			synchronized (m_resultLock) {
				m_resultLock.notifyAll();
			}
		}
	}

	public synchronized Activity getVisibleActivity() {
		return m_isSafeToReturnActivity ? this.getActivity() : null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for this fragment's own request code wake the waiting thread; all others
		// get the default handling.
		if (Constants.FRAGMENT_UI_CALLBACK_ACTIVITY != requestCode) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			synchronized (m_resultLock) {
				m_resultCode = resultCode;
				m_resultLock.notifyAll();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setSafeToReturnActivity(true);
	}

	@Override
	public void onDestroyView() {
		setSafeToReturnActivity(false);
		super.onDestroyView();
	}

	@Override
	public int startActivityAndWaitForResult(final Intent intent)
			throws DeliveryServicesException {
		if (!m_isSafeToReturnActivity) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}
		// The launch is posted while m_resultLock is held, and wait releases the lock, so
		// onActivityResult cannot store and notify before this thread is waiting.
		synchronized (m_resultLock) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					startActivityForResult(intent, m_requestCode);
				}
			});

			try {
				m_resultLock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusUserCancelled);
			}
			// Woken by onDestroyView, so no result arrived.
			if (getVisibleActivity() == null) {
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorSilentAuthFailed);
			}
			return m_resultCode;
		}
	}

	@Override
	public void launchActivity(final Intent intent)
			throws DeliveryServicesException {
		if (!m_isSafeToReturnActivity) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				startActivity(intent);
			}
		});
	}

	@Override
	public void runOnUiThread(final IUIActivityThreadRunnable runnable)
			throws DeliveryServicesException {
		Activity hostActivity = getVisibleActivity();
		if (hostActivity == null || hostActivity.isFinishing()) {
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorSilentAuthFailed);
		}

		// Holding m_synLock while posting keeps the UI-thread notify from running before wait
		// starts.
		synchronized (m_synLock) {
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity hostActivity = getVisibleActivity();
					// If the host went away in the meantime, the background thread is released
					// without running the runnable, and the check below then throws.
					if (hostActivity == null || hostActivity.isFinishing()) {
						// resume control to background thread.
						synchronized (m_synLock) {
							m_synLock.notify();
						}
					} else {
						// The runnable must call notifyBackgroundThreadOnCompletion, or the
						// background thread stays blocked until onDestroyView.
						runnable.run(FragmentUICallback.this,
								new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback() {
									@Override
									public void notifyBackgroundThreadOnCompletion() {
										synchronized (m_synLock) {
											m_synLock.notify();
										}
									}
								});
					}
				}
			});

			try {
				m_synLock.wait();
				if (getVisibleActivity() == null) {
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusErrorSilentAuthFailed);
				}
			} catch (InterruptedException e) {
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusUserCancelled);
			}
		}
	}
}

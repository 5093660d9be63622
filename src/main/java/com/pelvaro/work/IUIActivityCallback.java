package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/** 
 * This interface provides a way to startActivityForResult
 * on a e.g.Fragment from a BackgroundThread and have
 * the code block until the result is obtained.
*/ 
public interface IUIActivityCallback {
	/**
	 * Blocks the calling thread until the started activity returns its result code.
	 */
	public int startActivityAndWaitForResult(Intent intent) throws DeliveryServicesException;
	public void launchActivity(Intent intent) throws DeliveryServicesException;
	public void runOnUiThread(IUIActivityThreadRunnable runnable) throws DeliveryServicesException;
	/**
	 * Null when no activity can be used.
	 */
	public Activity getVisibleActivity();
}

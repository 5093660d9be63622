/*
 * Work run on the UI thread that signals the waiting background thread through its callback once
 * it is done.
 */
package com.pelvaro.work;

public interface IUIActivityThreadRunnable
{
	public interface IUIActivityThreadRunnableCallback
	{
		public void notifyBackgroundThreadOnCompletion();
	}
	public void run(IUIActivityCallback callbackActivity, IUIActivityThreadRunnableCallback callback);
}

/*
 * Declares the UI sink that receives a task's start, progress, cancel-request and dismiss events.
 * It also declares the cancel callback that the sink stores at start and invokes when the task is
 * cancelled.
 */
package com.pelvaro.work.asynctask.asynctaskmanagement;

public interface AsyncTaskEventSinks
{

	public interface AsyncTaskCancelCallback
	{
		void onCancelled();
	}

	public interface UIEventSink
	{
		void onUpdateProgressMessage(String msg);

		void onUpdateDataProgressValue(Integer updateProgress);

		void onDataAsyncTaskCancelRequest();

		void dismiss();

		void onAysncTaskPreExecute(Object cancellableObject,
				AsyncTaskCancelCallback cancelCallback, boolean bShowProgressDialog);
	}

}

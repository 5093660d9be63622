/*
 * Base for async tasks that each own one delivery-services execution context, built in the
 * constructor with or without custom auth arguments. Subclasses reach it through
 * getExecutionContext, and notifyOnCancel cancels it together with the task.
 */
package com.pelvaro.work.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;

/**
 * BaseAsyncTask is the base class for tasks that run with a delivery services execution context.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	/**
	 * Created once per task in a constructor and never replaced.
	 */
	private DSClientExecutionContext m_dsExecutionContext;
	
	protected BaseAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext)
	{
		m_dsExecutionContext =  new DSClientExecutionContext(uiActivityCallback, applicationContext);
	}
	
	protected BaseAsyncTask(IUIActivityCallback uiActivityCallback, Context applicationContext, AuthCustomArgs customAuthArgs)
	{
		m_dsExecutionContext =  new DSClientExecutionContext(uiActivityCallback, applicationContext, customAuthArgs);
	} 

	protected DSClientExecutionContext getExecutionContext()
	{
		return m_dsExecutionContext;
	}
	
	protected void notifyOnCancel(boolean mayInterruptIfRunning)
	{
		// The context is cancelled first; the boolean only controls whether AsyncTask.cancel
		// interrupts the running thread.
		m_dsExecutionContext.cancel();
		this.cancel(mayInterruptIfRunning);
	}
}

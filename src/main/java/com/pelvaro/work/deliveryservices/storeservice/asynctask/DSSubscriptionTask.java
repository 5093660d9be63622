package com.pelvaro.work.deliveryservices.storeservice.asynctask;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.asynctasks.result.DSSubscriptionParams;
import com.pelvaro.work.deliveryservices.storeservice.asynctask.result.DSSubscribeTaskResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * Async task to subscribe to a resource at the delivery services protocol.
 * 
 */
public class DSSubscriptionTask extends
		BaseAsyncTask<DSSubscriptionParams, Void, DSSubscribeTaskResult>
{
	/**
	 * Callback interface to return subscription result to an activity
	 */
	public interface DSSubscriptionCallback
	{
		/**
		 * Called when the user cancelled the subscription task.
		 * 
		 * @param data
		 *            The ProfileData on which the subscription was made.
		 */
		void onSubscriptionCancelled( ProfileData data );

		/**
		 * Called when an error occurred during subscription
		 * 
		 * @param result
		 *            The results of the subscription
		 * @param data
		 *            The ProfileData on which the subscription was made.
		 */
		void onSubscriptionFailed( DSSubscribeTaskResult result, ProfileData data );

		/**
		 * Called when the subscription is successful.
		 * 
		 * @param result
		 *            The results of the subscription
		 * @param data
		 *            The ProfileData on which the subscription was made.
		 */
		void onSubscriptionSucceeded( DSSubscribeTaskResult result, ProfileData data );
	}

	private static final Logger m_logger = Logger
			.getLogger( DSSubscriptionTask.class );

	/**
	 * These are the same strings as the constants in SubscriptionUpdateDto.
	 */
	public static final String UpdateTypeSubscribe  = "subscribe";
	public static final String UpdateTypeUnsubscribe = "unsubscribe";
	
	public static final String UpdateModeMerge       = "merge";
	
	private DSSubscriptionCallback                m_completionCallback;
	private AsyncTaskEventSinks.UIEventSink       m_uiCallback;
	private ProfileData                           m_profileData;

	public DSSubscriptionTask( IUIActivityCallback uiActivityCallback,
			Context applicationContext,
			AuthCustomArgs authArgs, AsyncTaskEventSinks.UIEventSink uiCallback, DSSubscriptionCallback completionCallback,
			ProfileData profileData )
	{
		super( uiActivityCallback, applicationContext,
				authArgs );
		m_completionCallback = completionCallback;
		m_uiCallback = uiCallback;
		m_profileData = profileData;
	}

	@Override
	protected void onPreExecute()
	{
		m_logger.d( "onPreExecute" );
		// No cancel handler is registered when the UI sink is null.
		if( m_uiCallback != null )
		{
			m_uiCallback.onAysncTaskPreExecute( this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
			{
				@Override
				public void onCancelled()
				{
					// The base task is told of the cancellation before the completion callback
					// receives the profile.
					notifyOnCancel( true );
					if( m_completionCallback != null )
					{
						m_completionCallback.onSubscriptionCancelled( m_profileData );
					}
				}
			}, false );
		}
	}

	/**
	 * Only inputs[0] is read. A DeliveryServicesException is recorded on the result and leaves
	 * m_result null. Other exceptions are not caught here.
	 */
	@Override
	protected DSSubscribeTaskResult doInBackground(
			DSSubscriptionParams... inputs )
	{
		long start = System.currentTimeMillis();
		DSSubscribeTaskResult taskresult = new DSSubscribeTaskResult();
		DSSubscriptionParams params = inputs[0];

		try
		{
			AppManagementController controller =
					AppManagementController.getInstance( getExecutionContext(),
							params.context, m_profileData.getProfileRowId() );
			taskresult.m_result =
					controller.subscribe( getExecutionContext(), params.context,
							params.appRowId,
							params.updateType, params.updateMode );

			m_logger.d( "Returning status = "
					+ taskresult.m_result.subscriptionResponse );
		}
		catch( DeliveryServicesException e )
		{
			taskresult.processException( e );
		}
		// Elapsed time is logged on both the success path and the exception path.
		m_logger.d( "Time taken = " + ( System.currentTimeMillis() - start )
				+ " ms" );
		return taskresult;
	}

	@Override
	protected void onPostExecute( DSSubscribeTaskResult result )
	{
		// Nothing is reported when no completion callback was given.
		if( m_completionCallback != null )
		{
			// Success is judged only by m_result being non-null, so a caught
			// DeliveryServicesException is reported as a failure.
			if( result.m_result != null )
			{
				m_completionCallback.onSubscriptionSucceeded( result, m_profileData );
			}
			else
			{
				m_completionCallback.onSubscriptionFailed( result, m_profileData );
			}
		}
	}
}

/*
 * Runs account auto-discovery for an email or server address as a background task and reports the
 * outcome to a completion callback. Before the work starts, the UI sink gets a cancel hook that
 * marks the task cancelled and reports the cancellation. The background step clears temporary
 * branding rows, discovers the server, fetches branding for one server type and turns failures
 * into statuses. The post-execute step then sends the result to the success or failure callback.
 */
package com.pelvaro.work.common.discover.asynctasks;

import android.content.Context;

import com.pelvaro.work.Constants;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.branding.BrandingHelper;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.common.discover.AutoDiscoverClient;
import com.pelvaro.work.common.discover.asynctasks.params.AutoDiscoverTaskParams;
import com.pelvaro.work.common.discover.results.AutoDiscoveryTaskResult;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.pelvaro.work.util.httputilities.HttpConstants;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.client.HttpClient;

public class AutoDiscoverTask extends BaseAsyncTask<AutoDiscoverTaskParams, Void, AutoDiscoveryTaskResult> {
	
	/**
	 * Receives the outcome: success or failure from onPostExecute, and cancellation from the UI
	 * cancel hook.
	 */
	private AccountDiscoverTaskCallback m_completionCallback;
	/**
	 * Used only in onPreExecute, where it is handed this task and its cancel hook.
	 */
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	
	/**
	 * Implemented by the caller to learn how discovery ended; the result passed to the failure
	 * method carries the status that explains why.
	 */
	public interface AccountDiscoverTaskCallback
	{
		public void onAccountDiscoverySucceeded(AutoDiscoveryTaskResult result);
		
		public void onAccountDiscoveryFailed(AutoDiscoveryTaskResult result);
		
		public void onAccountDiscoveryCancelled();
		
	}

	private static final Logger m_logger = Logger.getLogger("AutoDiscoverTask");
	
	public AutoDiscoverTask(Context context, IUIActivityCallback uiActivityCallback,
            AsyncTaskEventSinks.UIEventSink uiCallback, AccountDiscoverTaskCallback completionCallback)
	{
		super(uiActivityCallback,context);
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
	}
	
	@Override
    protected void onPreExecute() {
		m_logger.d("onPreExecute");
		// The cancel hook notifies the base class first, so the task is flagged cancelled before
		// the app is told.
		m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                    public void onCancelled() 
                    {
                    	//UI canceled
                    	//Inform the app about cancelled event
                    	notifyOnCancel(true);
                    	m_completionCallback.onAccountDiscoveryCancelled();
                    }
                }, true);
    }

	@Override
	protected AutoDiscoveryTaskResult doInBackground(AutoDiscoverTaskParams... params) 
	{
		m_logger.d("doInBackground");
		// Only the first params entry is read; running the task with no params would throw
		// ArrayIndexOutOfBoundsException here.
		AutoDiscoverTaskParams discoverParams = params[0];
		AndroidDatabaseHelper dbHelper = discoverParams.getHelper();
		BrandingResourceHelper.deleteTempBrandingEntries(dbHelper);
		// This execution context is shared by the vault upgrade, discovery and branding below.
		DSClientExecutionContext context = getExecutionContext();
		//Upgrade the secret vault if needed before doing anything else
		SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context.getApplicationContext());
		AutoDiscoveryTaskResult result = new AutoDiscoveryTaskResult();
		try
		{
			// A DeliveryServicesException or NetworkDiscoveryException from here replaces result
			// with a fresh object, so a partly filled result is never returned.
			result.m_Result = AutoDiscoverClient.autodiscover(context, discoverParams.getEmailOrServerAddress());
			
			// Branding is fetched only for this server type, using the key manager and URL that
			// discovery returned.
			if (result.m_Result.getServerType() == Constants.ServerType.DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE)
			{
				try
				{
					X509CtxKeyManager keymanager = result.m_Result.getKeyManager();
					// The client uses the discovered key manager, a trust manager that accepts
					// user-selected certificates, and the default connect and read timeouts.
					HttpClient client = HttpClientHelper.createHttpClientWhichAcceptsUserSelectedCerts(keymanager,new AcceptUserSelectedCertsFtuTrustManager(),HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT,HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT,null);
				
					// A branding failure is caught and only logged, so the discovery result stays
					// as it was.
					BrandingHelper.getAndSaveBrandingInfo(context,client,keymanager,result.m_Result.getUrl().toExternalForm(),dbHelper);
				}
				catch (Exception exception)
				{
					//Ignore this exception
					//This is branding specific.....
					m_logger.e("onPostExecute",exception);
				}
			}
		}
		catch (DeliveryServicesException de)
		{
			result = new AutoDiscoveryTaskResult();
			// The error code from the exception becomes the task status, so the failure callback
			// can see the reason.
			result.setStatus(de.getErrorCode());
		}
		catch (NetworkDiscoveryException nde)
		{
			m_logger.e("",nde);
			// The order of the checks below matters: UnknownHostException and
			// SocketTimeoutException are both IOException subclasses, so checking IOException
			// first would hide them. Any other cause leaves the status as a new result sets it.
			result = new AutoDiscoveryTaskResult();
			
			//First look at the cause
			if (nde.getCause() instanceof UnknownHostException)
			{
				//No internet service.
				//This is the case when there is Wifi but no service is available
				result.setStatus(AsyncTaskStatus.StatusNetworkNotAvailable);
			}
			else if (nde.getCause() instanceof SocketTimeoutException)
			{
				//There is connectivity but server doesn't respond
				result.setStatus(AsyncTaskStatus.StatusSocketTimeout);
			}
			else if (nde.getCause() instanceof IOException)
			{
				//This is the case when there is internet connectivity and service
				result.setStatus(AsyncTaskStatus.StatusIOException);
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(AutoDiscoveryTaskResult result)
	{
		m_logger.d("onPostExecute");
		//AutoDiscoverer finished
		if (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess)
		{
			m_completionCallback.onAccountDiscoveryFailed(result);
		}
		else
		{
			// A success status alone is not enough: an UNKNOWN server type is also reported
			// through the failure callback.
			if (result.m_Result.getServerType() != Constants.ServerType.UNKNOWN )
			{
				m_completionCallback.onAccountDiscoverySucceeded(result);
			}
			else
			{
				m_completionCallback.onAccountDiscoveryFailed(result);
			}
		}
	}
}

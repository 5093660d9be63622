/*
 * Static entry points that build a delivery-services task and start it at once with execute, so
 * callers need no task reference. The resources task takes all of its inputs through its
 * constructor. The device-state check splits them: the UI callback, context, auth args, profile,
 * event sink and completion callback go to the constructor, while the URL, device id, app id and
 * first-launch flag travel as the execute parameter.
 */
package com.pelvaro.work.asynctask;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.asynctasks.DSResourcesTask;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDevicStateCheckTaskParams;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceAndAppIdParams;
import com.pelvaro.work.profile.ProfileData;

import java.net.URL;

public class AsyncTaskLauncher {

	/**
	 * The task object is not returned, so callers cannot keep or cancel it from here.
	 */
	public static void launchGetResourcesDeliveryServicesTask(ProfileData profile, IUIActivityCallback treeActivity, Context appContext, AuthCustomArgs customAuthArgs,
			AsyncTaskEventSinks.UIEventSink uiActivityEventSink, DSResourcesTask.DSResourcesDownloadCallback completionCallback) 
	{
		DSResourcesTask getStoreResourcesTask = new DSResourcesTask(treeActivity, appContext,customAuthArgs,uiActivityEventSink,completionCallback,profile);
		getStoreResourcesTask.execute();
	}
	
	public static void launchDSDeviceStateCheckWithDeviceAndAppIdAsyncTask(IUIActivityCallback uiActivityCallback,
		Context appContext, AuthCustomArgs deviceCheckCustomAuthArgs, ProfileData profile, URL deviceStateCheckUrl,
        String deviceId, String appId,	boolean isFirstTimeLaunch, AsyncTaskEventSinks.UIEventSink uiActivityEventSink,
        DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback completionCallback)
	{
		DSDeviceStateCheckTask dsDeviceStateCheckTask =  new DSDeviceStateCheckTask(uiActivityCallback,
        		 appContext, deviceCheckCustomAuthArgs, profile, uiActivityEventSink,
        		 completionCallback);
		// Passes a one-element array, typed to the base params class, that holds the
		// device-and-app-id variant.
		dsDeviceStateCheckTask.execute(new DSDevicStateCheckTaskParams[]{new DSDeviceStateCheckTaskWithDeviceAndAppIdParams(deviceStateCheckUrl, deviceId, appId, isFirstTimeLaunch)});
	}

}

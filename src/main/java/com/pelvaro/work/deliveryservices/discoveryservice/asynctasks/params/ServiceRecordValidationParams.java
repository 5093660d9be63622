/*
 * Input for ServiceRecordValidationTask, which reads only serviceRecord, validating its first
 * store, and httpClient, used solely for the store discovery request.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.params;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;

import org.apache.http.client.HttpClient;

public class ServiceRecordValidationParams {

	public ServiceRecord serviceRecord = null;
	public HttpClient httpClient = null; 
	public Handler handler = null;
	public Context context = null;
}

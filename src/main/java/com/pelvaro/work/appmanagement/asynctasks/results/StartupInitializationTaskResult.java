/*
 * Startup initialization outcome: a task status, an HTTP client and a boolean result flag.
 */
package com.pelvaro.work.appmanagement.asynctasks.results;

import com.pelvaro.work.enums.AsyncTaskStatus;

import org.apache.http.client.HttpClient;

public class StartupInitializationTaskResult 
{
	public AsyncTaskStatus mAsyncTaskStatus;
	public HttpClient m_httpClient;
	public boolean m_bResult;
}

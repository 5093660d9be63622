/*
 * Writes an HTTP request's request line, or a response's status line, to the detail log, along
 * with the name of each header between start and end marker lines.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import com.pelvaro.worx.sdk.CtxLog;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class HttpUtils{
	
	private static final String TAG = "HttpUtils";
	
	/**
	 * The request line is logged after the end marker here, while the response overload below logs
	 * its status line before the start marker.
	 */
	public static void printHeaders(HttpRequest req) {
		CtxLog.Detail(TAG, "--------Request HEADERS START--------");
		for (Header h: req.getAllHeaders())
			CtxLog.Detail(TAG, h.getName() + " : " );
		CtxLog.Detail(TAG, "--------Request HEADERS END--------");
		CtxLog.Detail(TAG, req.getRequestLine().toString());
	}

	public static void printHeaders(HttpResponse resp) {
		CtxLog.Detail(TAG, resp.getStatusLine().toString());
		CtxLog.Detail(TAG, "--------Response HEADERS START HTTPS--------");
		for (Header h: resp.getAllHeaders())
			CtxLog.Detail(TAG, h.getName() + " : " );
		CtxLog.Detail(TAG, "--------Response HEADERS END HTTPS--------");
	}
}

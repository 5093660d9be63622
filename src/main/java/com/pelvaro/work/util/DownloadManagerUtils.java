/*
 * Builds a DownloadManager request for a URL, adding optional cookie, user-agent and
 * content-disposition headers and a MIME type. It sets media-scan and notification options by API
 * level, then enqueues the request into the public Downloads folder and shows a start toast.
 * Storage failures are caught and reported through a toast or a stack trace.
 */
package com.pelvaro.work.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.versionspecific.HoneycombHelper;
import com.tellelin.avenger.R;

public class DownloadManagerUtils
{

	private static final Logger m_logger = Logger.getLogger(DownloadManagerUtils.class);

	private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	private static final String HEADER_COOKIE = "Cookie";
	private static final String HEADER_USER_AGENT = "User-Agent";

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	public static void enqueue(Context caller, String url, String mimeType, String userAgent,
			String contentDisposition, String cookie)
	{
		Uri downloadUri = Uri.parse(url);
		// Before ICS, https downloads are handed to the download manager as http
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				&& "https".equalsIgnoreCase(downloadUri.getScheme()))
		{
			String rewrittenUrl = url;
			rewrittenUrl = "http" + rewrittenUrl.substring("https".length());
			downloadUri = Uri.parse(rewrittenUrl);
		}
		
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		// Each optional header or type is added only for a non-null, non-empty value.
		if (!TextUtils.isEmpty(cookie))
		{
			request.addRequestHeader(HEADER_COOKIE, cookie);
		}

		if (!TextUtils.isEmpty(mimeType))
		{
			request.setMimeType(mimeType);
		}

		if (!TextUtils.isEmpty(userAgent))
		{
			request.addRequestHeader(HEADER_USER_AGENT, userAgent);
		}

		if (!TextUtils.isEmpty(contentDisposition))
		{
			request.addRequestHeader(HEADER_CONTENT_DISPOSITION, contentDisposition);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			HoneycombHelper.allowScanningByMediaScanner(request);

		}

		// Below Honeycomb no visibility is set; from Honeycomb up to ICS the notification shows
		// while the download runs, and from ICS onward it also stays after completion.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH))
		{
			HoneycombHelper.setNotificationVisibility(request, DownloadManager.Request.VISIBILITY_VISIBLE);

		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			HoneycombHelper.setNotificationVisibility(request, DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}

		try
		{
			// The file name is guessed from the URL, content disposition and MIME type; this call
			// throws IllegalStateException when the external directory cannot be found or created,
			// which the catch below handles.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition,
					mimeType));

			request.setVisibleInDownloadsUi(true);

			DownloadManager dlm = (DownloadManager) caller.getSystemService(Context.DOWNLOAD_SERVICE);
			// Without a download service nothing is enqueued and no toast appears.
			if (dlm != null)
			{
				m_logger.d("Enqueing download for url=" + url);
				Toast t = Toast.makeText(caller, caller.getString(R.string.startingDownloadToast), Toast.LENGTH_SHORT);
				t.show();

				dlm.enqueue(request);
			}
		}
		catch (IllegalStateException e)
		{
			// Only unmounted external storage gets a message the user sees; other failures are
			// just printed.
			m_logger.e("Download manager failed to download for url=" + url);
			// Unlikely scenario but check for sdcard - just in case
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				Toast.makeText(caller, caller.getString(R.string.downloadNoSDCard), Toast.LENGTH_SHORT)
						.show();
			}
			else
			{
				e.printStackTrace();
			}
		}

	}

}

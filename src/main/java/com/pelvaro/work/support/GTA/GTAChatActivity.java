package com.pelvaro.work.support.GTA;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.support.GTA.asynctasks.GTAChatActionTask;
import com.pelvaro.work.support.GTA.asynctasks.GTAChatActionTaskParams;
import com.pelvaro.work.util.DownloadManagerUtils;
import com.pelvaro.work.util.WifiMangerUtils;
import com.pelvaro.work.webview.WebChromeClientBase;
import com.pelvaro.work.webview.WebViewBase;
import com.pelvaro.work.webview.WebViewClientBase;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.util.Utils;

import java.util.ArrayList;

/**
 * GTA Chat Activity. Shows the GTA support chat portal in a web view and
 * uploads the client logs once the chat page has loaded.
 */

public class GTAChatActivity extends UICallbackActivity
						implements WebViewClientBase.IWebViewClientCallbacks, WebChromeClientBase.IWebChromeClientCallbacks, GTAChatActionTask.GTAChatActionTaskCallback
{
	/** Logger for GTAChatActivity. */
	private static final Logger m_logger = Logger.getLogger(GTAChatActivity.class);

	/** The Constant GTA_CHAT_URL. */
	private static final String GTA_CHAT_URL = "https://app.gotoassist.com/app_instance/support_center/portal?email=%s&ptoken=%s&question=&source[mac]=%s&source[model]=android&me_at_work=true";

	/** The Constant KEY_GTACHAT_EMAIL. */
	private static final String KEY_GTACHAT_EMAIL = "KEY_GTACHAT_EMAIL";

	/** The Constant KEY_GTACHAT_TOKEN. */
	private static final String KEY_GTACHAT_TOKEN = "KEY_GTACHAT_TOKEN";
	
	/** The m_webview. */
	private WebViewBase m_webView;

	/** The m_address. */
	private String m_address;
	
	/** indicates whether the chat logs was uploaded, the logs are uploaded once the chat is started*/
	private boolean m_isLogUploaded;
	
	/* AsyncTask to send session logs to GTA */
	private GTAChatActionTask m_GTAActionTask;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		if (getResources().getBoolean(R.bool.portrait_only))
		{
			// Portrait only (phones)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		m_isLogUploaded = false;
		m_GTAActionTask = null;
		// The URL is built now but loaded only after the web view exists.
		m_address = getGTALaunchURL(getIntent());
		hideActionBar();
		setContentView(R.layout.gtachatwebview);

		Button endbutton = (Button) findViewById(R.id.tablet_gta_chat_endbutton);
		// The listener reads m_webView only when clicked. By then onCreate has finished, so
		// m_webView is already assigned.
		endbutton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// Cancels any running log upload before the chat is ended and the activity
				// finishes.
				if(m_GTAActionTask != null)
				{	
					m_GTAActionTask.onCancelled();
				}
				// start a conversation deletion request.
				m_webView.load("https://app.gotoassist.com/app_instance/support_center/chat/end_chat_immediately", null);
				finish();
			}
		});

		// Must be created before the load below and before any lifecycle callback that uses
		// m_webView.
		m_webView = new WebViewBase((WebView) findViewById(R.id.tablet_gta_chat_webview), this, this, this);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			m_webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		}
		m_webView.load(m_address, null);

	}

	/**
	 * Gets the gTA launch url.
	 * 
	 * @param intent
	 *            the intent
	 * @return the gTA launch url
	 */
	private String getGTALaunchURL(Intent intent)
	{
		String email = intent.getStringExtra(GTAChatActivity.KEY_GTACHAT_EMAIL);
		String token = intent.getStringExtra(GTAChatActivity.KEY_GTACHAT_TOKEN);
		String macaddress = WifiMangerUtils.getWifiMacAddress(this);
		// A null address would be formatted as the text "null". Replacing it with an empty string
		// leaves source[mac]= blank instead.
		if(macaddress == null){
			macaddress = "";
		}
		// A missing email or token extra is formatted as the text "null" in the URL.
		return String.format(GTA_CHAT_URL, Uri.encode(email, "@"), Uri.encode(token), macaddress);
	}

	/**
	 * Hide action bar.
	 */
	@SuppressLint("NewApi")
	private void hideActionBar()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ActionBar actionbar = getActionBar();
			if (actionbar != null)
			{
				actionbar.hide();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		m_webView.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		m_webView.onResume();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory()
	{
		m_logger.d("Browser is running on Low Memory");
		super.onLowMemory();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		
		// Cancels the upload task before the web view is torn down.
		if(m_GTAActionTask != null)
		{	
			m_GTAActionTask.onCancelled();
		}
		m_webView.onDestroy();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		String warningmessage = getString(R.string.strGTAChatEndWarning);
		Utils.displayAlertWithOkCancelInAgent(this, warningmessage, new Utils.IOnDialogCanceled()
		{

			@Override
			public void onDialogCanceled()
			{

				// Back navigation happens only through this dialog callback. It ends the chat
				// before leaving.
				if(m_GTAActionTask != null)
				{	
					m_GTAActionTask.onCancelled();
				}
				// start a conversation deletion request.
				m_webView.load("https://app.gotoassist.com/app_instance/support_center/chat/end_chat_immediately", null);
				GTAChatActivity.super.onBackPressed();

			}
		}, null);

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		m_webView.onSaveInstanceState(outState);

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		m_webView.onRestoreInstanceState(savedInstanceState);
	}

	/*
 	 * (non-Javadoc)
 	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
 	 */
 	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		m_webView.onActivityResult(requestCode, resultCode, data);
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return true;
	}

	/*
	 * Methods from IWebViewClient Callback
	 */
	
    @SuppressLint("NewApi")
    @Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        // Replacing the intent means later getIntent calls see the new email and token extras.
        setIntent(intent);
         m_address = getGTALaunchURL(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			invalidateOptionsMenu();
		}
        m_webView.load(m_address, null);
    }

	@SuppressLint("NewApi")
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			invalidateOptionsMenu();
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onPageFinished(WebView view, String url)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			invalidateOptionsMenu();
		}

		// This runs on every page finish, and uploadLogs ignores the call once an upload is
		// running or has finished.
		uploadLogs(url);

	}
	
	/**
	 * Upload the client logs to GTA
	 * 
	 * @param url - the url of the page which must be used to generate the cookie.
	 */
	private void  uploadLogs(String url)
	{
		// check whether logs are already uploaded and if the async task is already running.
		if( !m_isLogUploaded && m_GTAActionTask == null)
		{
			// m_GTAActionTask is non-null while an upload runs. m_isLogUploaded becomes true on
			// success or failure, so at most one upload is started and a failed upload is not
			// retried.
			synchronized (this) 
			{
				// check again under the lock so that only a single asynctask is executed and logs are uploaded once.
				if( !m_isLogUploaded && m_GTAActionTask == null)
				{
					// Passes the cookie of the page that just finished so the upload task can send
					// it with its requests.
					String cookie = m_webView.getCookieManager().getCookie(url);
					m_GTAActionTask = new GTAChatActionTask(this, getApplicationContext(), this);
					GTAChatActionTaskParams params = new GTAChatActionTaskParams();
					params.m_cookie = cookie;
					m_GTAActionTask.execute(params);
				}	
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvaro.work.support.GTA.asynctasks.GTAChatActionTask.GTAChatActionTaskCallback#onGTAChatLogUploadTaskSuccess()
	 */
	@Override
	public void onGTAChatLogUploadTaskSuccess()
	{
		m_isLogUploaded = true;
		m_GTAActionTask = null;
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvaro.work.support.GTA.asynctasks.GTAChatActionTask.GTAChatActionTaskCallback#onGTAChatLogUploadTaskFailed()
	 */
	@Override
	public void onGTAChatLogUploadTaskFailed()
	{
		
		// Failure also sets the flag, so a later page load does not start another upload.
		m_isLogUploaded = true;
		m_GTAActionTask = null;
		// don't show error when activity is finishing.
		if(!isFinishing())
		{
			Toast errorToast = Toast.makeText(this, R.string.strFaildToUploadLogsError, Toast.LENGTH_SHORT);
			errorToast.show();
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvaro.work.support.GTA.asynctasks.GTAChatActionTask.GTAChatActionTaskCallback#onGTAChatLogUploadTaskCanceled()
	 */
	@Override
	public void onGTAChatLogUploadTaskCanceled() {
		// The uploaded flag is left unchanged, so if no upload has finished, the next page finish
		// starts a new one.
		m_GTAActionTask = null;
	}

	/**
 	 * Display a file chooser for the given mime type. The custom implementation essentially prepends by other means of obtaining file to the chain of intent handlers.
 	 * 
 	 * @param acceptType - accepts 
 	 * @param capture - possible values from the attribute capture="acceptMimeType". 
 	 * @return true if the activity is started properly and false otherwise.
 	 */
 	@Override
 	public boolean startFileChooserActivityForResult(String acceptType, String capture, int filechooserResultcode)
 	{
 		boolean result = false;
 
 		
		if (!isFinishing())
		{
			ArrayList<Intent> extraIntents = new ArrayList<Intent>();
	 		extraIntents.add(WebChromeClientBase.getImageCaptureIntent( this));
	 		extraIntents.add(WebChromeClientBase.getVideoCaptureIntent(this));
	 		Intent finalIntent = WebChromeClientBase.getFileChooserIntent(this, acceptType, capture);
	 		// The capture intents are offered as extra choices next to the file chooser.
	 		finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[] {}));
	 		// Request code 99 comes back in onActivityResult, which forwards it to the web view.
	 		startActivityForResult(finalIntent, 99);
	 		result = true;
		}

		return result;
 	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.pelvaro.work.webview.WebChromeClientBase.IWebChromeClientCallbacks#onProgressChanged (android.webkit.WebView, int)
	 */
	@Override
	public void onProgressChanged(WebView view, int progress)
	{
	}

	/**
     * Notify the host application that a client certificate is being requested
 	 * by a remote server in an SSL/TLS handshake. The request is always cancelled.
	 * 
 	 * @param view The current webview
 	 * @param handler the handler to use to pass back the application's response
	 * @param host_and_port the host name and port where the certificate is being requested by
 	 */
 	@Override
 	public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port)
	{
		// Client certificate requests from the chat page are always cancelled, so no certificate
		// is sent.
		handler.cancel();

	}

	@SuppressLint("NewApi")
	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request)
	{
		// Same rule for the newer request type: always cancelled.
		request.cancel();

	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvaro.work.webview.WebViewClientBase.IWebViewClientCallbacks#
	 * onDownloadStart(java.lang.String, java.lang.String, java.lang.String,
	 * java.lang.String, long)
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		// Takes the cookie from the shared CookieManager for this URL, so the download manager
		// request carries the page's session.
		String cookie = CookieManager.getInstance().getCookie(url);
		DownloadManagerUtils.enqueue(getApplicationContext(), url, mimetype, userAgent, contentDisposition, cookie);

	}


	/**
	 * Gets the intent to launch GTA session
	 * 
	 * @param applicationContext - context to display the intent
	 * @param chatToken - chat token to be used
	 * @param chatEmail - recipient email
	 * @return the session launch intent
	 */
	public static Intent getGTASessionLaunchIntent(Context applicationContext, String chatToken, String chatEmail)
	{
		// The extra keys must match those read in getGTALaunchURL.
		Intent intent = new Intent();
		intent.setClass(applicationContext, GTAChatActivity.class);
		intent.putExtra(KEY_GTACHAT_EMAIL, chatEmail);
		intent.putExtra(KEY_GTACHAT_TOKEN, chatToken);
		return intent;
	
	}

}

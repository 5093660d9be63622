/*
 * Handles WebView page events, TLS certificate errors, HTTP authentication and client-certificate
 * requests through the hosting activity and a callback object. A certificate error goes through at
 * once when MITMHelper is initialized or SSLCertificateManager already accepts the certificate.
 * Otherwise a dialog asks the user, and the certificate and page-info dialogs lead back into
 * onReceivedSslError until the user accepts or cancels. The activity and callbacks are held until
 * unRegisterActivity clears them. Each dialog path first checks for a live, non-finishing
 * activity, and clean dismisses the latest dialog of each kind.
 */
package com.pelvaro.work.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClientClassicExt;
import android.widget.TextView;

import com.pelvaro.viewcertificate.CtxSslCertificate;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.appmanagement.MITMHelper;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.UIBuilderCallback;
import com.pelvaro.work.certificatehandling.SSLCertificateManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.versionspecific.ICSHelper;
import com.tellelin.avenger.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class WebViewClientBase extends WebViewClientClassicExt {
    /**
     * Implemented by the host to receive page events and client-certificate requests; the
     * client-certificate overrides below may fill it from the current activity when none was
     * given.
     */
    public interface IWebViewClientCallbacks {
        void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port);
        @TargetApi(Build.VERSION_CODES.KITKAT)
        void onReceivedClientCertRequest(WebView view, ClientCertRequest request);
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onPageFinished(WebView view, String url);
        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
    }

    private static final Logger m_logger = Logger.getLogger(WebViewClientBase.class);
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private Activity mActivity;
    /**
     * Fetched once from the SSLCertificateManager singleton; used both to check certificates and
     * to record the ones the user accepts.
     */
    SSLCertificateManager mCertMgr;
    /**
     * Each of these three fields holds the latest shown dialog of its kind, kept only so clean can
     * dismiss it; showing a new dialog overwrites the reference.
     */
    private AlertDialog mSslAlertDialog;
    private AlertDialog mCertAlert;
    private AlertDialog mPageInfo;
    private IWebViewClientCallbacks mCallbacks;

    /**
     * The weak reference is dereferenced right away, so from here on the activity is held
     * directly; if it was already cleared, mActivity is null and every dialog path behaves as if
     * no activity exists.
     */
    public WebViewClientBase(WeakReference<Activity> weakActivity, IWebViewClientCallbacks cb) {
        super();
        mActivity = weakActivity.get();
        mCertMgr = SSLCertificateManager.getInstance();
        mCallbacks = cb;
    }
    /**
     * Returns null both after unRegisterActivity and while the activity is finishing; every UI
     * path calls this before building a dialog. Synchronized together with unRegisterActivity so
     * the field is read consistently.
     */
    private synchronized Activity getActivity(){
    	return (mActivity == null || mActivity.isFinishing()) ? null : mActivity;
    }

    /**
     * After this, SSL and auth events cancel their handlers, and client-certificate requests try
     * to adopt the current activity as callbacks.
     */
    public synchronized void unRegisterActivity(){
    	mActivity = null;
    	mCallbacks = null;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The superclass runs first, then the host callback if one is still registered.
        if (mCallbacks != null)
            mCallbacks.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Same order as onPageStarted: superclass first, then the optional host callback.
        if (mCallbacks != null)
            mCallbacks.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        final SslCertificate sslCert = error.getCertificate();
    	// Fast path without a lock: an accepted certificate, or an initialized MITMHelper, lets
    	// the load continue with no prompt.
    	try {
    		// Check if certificate is white-listed
    		if(MITMHelper.isInitialized() || mCertMgr.isCertificateAccepted(sslCert, error.getPrimaryError())){
    			handler.proceed();
    		}
    		else {
    			// Locking on this client serialises the prompt, and the repeated check inside lets
    			// a certificate the user accepted meanwhile go through without asking again.
    			synchronized (this)
    			{
    		    	// Check again - in case it was white listed by another thread
    	    		if(MITMHelper.isInitialized() || mCertMgr.isCertificateAccepted(sslCert, error.getPrimaryError())){
    	    			handler.proceed();
    	    		}
    		    	else {
                    // Without a live activity nobody can be asked, so the load is cancelled.
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        m_logger.d("onReceivedSslError - Error: " + error.getPrimaryError());
                        AlertDialog.Builder errorAlert = new AlertDialog.Builder(activity);
                        errorAlert.setTitle(R.string.invalid_certificate);
                        errorAlert.setMessage(R.string.ssl_warnings_header);
                        errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
                        errorAlert.setPositiveButton(R.string.strAccept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The certificate is recorded before proceeding, so later errors
                                // for the same certificate take the fast path above.
                                mCertMgr.addAcceptedCertificate(sslCert);
                                handler.proceed();
                            }
                        });
                        // Viewing the certificate leaves the handler undecided; the certificate
                        // dialog calls back into this method when it closes.
                        errorAlert.setNeutralButton(R.string.strViewCert, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showSslCertificateOnError(view, handler, error);
                            }
                        });
                        errorAlert.setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.cancel();
                                dialog.cancel();
                            }
                        });
                        // Back press or touching outside cancels the load, the same as the
                        // negative button.
                        errorAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                handler.cancel();
                            }
                        });
                        mSslAlertDialog = errorAlert.show();
                    }
                    else
                        handler.cancel();

    		    }
    		    }
    			}
    		}
    		catch (DeliveryServicesException e){
    			m_logger.e(e.getMessage());
    			m_logger.e("Error code: " + e.getErrorCode().toString());

    			// Certificate is NOT TRUSTED AND Accept NOT ALLOWED error
    			if(e.getErrorCode() == AsyncTaskStatus.StatusErrorUntrustedCertAcceptNotAllowed)
    			{
                        m_logger.d("onReceivedSslError - Error: " + error.getPrimaryError());
                        Activity activity = getActivity();
                    	if(activity != null)
                    	{
                    		m_logger.d("onReceivedSslError - Error: " + error.getPrimaryError());
                    		AlertDialog.Builder errorAlert = new AlertDialog.Builder(activity);
                    		errorAlert.setTitle(R.string.certNotTrustedDialogTitle);
                    		errorAlert.setMessage(R.string.certAcceptNotAllowedDialogMessage);
                    		errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
                    		errorAlert.setPositiveButton(R.string.strOk, new DialogInterface.OnClickListener() {
                    			@Override
                    			public void onClick(DialogInterface dialog, int whichButton) {
                    				handler.cancel();
                    				dialog.cancel();
                    			}
                    		});
                    		errorAlert.setNeutralButton(R.string.strViewCert, new DialogInterface.OnClickListener() {
                    			@Override
                    			public void onClick(DialogInterface dialog, int whichButton) {
                    				showSslCertificateOnError(view, handler, error);
                    			}
                    		});
                        	errorAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        		@Override
                        		public void onCancel(DialogInterface dialog) {
                        			handler.cancel();
                        		}
                        	});
                        	mSslAlertDialog = errorAlert.show();
                    	}
                    	else
                    		handler.cancel();
    			}
				handler.cancel();
            }
    }
    /**
     * Shows certificate details while the SSL handler stays pending; closing it returns to
     * onReceivedSslError with the same handler and error.
     */
    protected void showSslCertificateOnError(WebView view, SslErrorHandler handler, SslError error) {
        Activity activity = getActivity();

        if (activity != null) {
            SslCertificate sslCert = error.getCertificate();
            View certView = null;
            try {
                // The X509 certificate is read by reflection from the private field
                // mX509Certificate of SslCertificate; any reflection failure is only printed and
                // leaves certView null.
                Field f = sslCert.getClass().getDeclaredField("mX509Certificate");
                f.setAccessible(true);
                X509Certificate x509Certificate = null;
                x509Certificate = (X509Certificate) f.get(sslCert);
                certView = CtxSslCertificate.inflateCertificateView(activity, sslCert, x509Certificate);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Falls back to building the view from sslCert alone, without the X509 certificate.
            if (certView == null) {
                certView = CtxSslCertificate.inflateCertificateView(activity, sslCert, null);
            }
            AlertDialog.Builder certAlert = new AlertDialog.Builder(activity);

            certAlert.setTitle(R.string.certNotTrustedDialogTitle);
            certAlert.setView(certView);
            certAlert.setIcon(CtxSslCertificate.getIcon(error, activity, certView));
            // OK and cancel both re-enter onReceivedSslError, which proceeds if the certificate
            // was accepted meanwhile and otherwise shows the error prompt again.
            certAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    onReceivedSslError(view, handler, error);
                }

            });
            // Page info comes back to this dialog when closed, so the handler is still not
            // decided.
            certAlert.setNeutralButton(R.string.page_info_view, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showPageInfo(view, handler, error);
                }
            });
            certAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    onReceivedSslError(view, handler, error);

                }
            });

            mCertAlert = certAlert.show();
        }
    }
    @SuppressLint("InlinedApi")
    protected void showPageInfo(final WebView view, final SslErrorHandler handler, final SslError error) {
        Activity activity = getActivity();

        if (activity != null) {
            int style;
            // The dialog theme depends on the platform level: Theme_Dialog before Honeycomb, Holo
            // light dialog from Honeycomb on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                style = android.R.style.Theme_Dialog;
            } else {
                style = android.R.style.Theme_Holo_Light_Dialog;
            }

            Context pageInfoViewContext = new ContextThemeWrapper(activity, style);
            View pageInfoView = LayoutInflater.from(pageInfoViewContext).inflate(R.layout.page_info, null);
            String url = "";
            // Before Ice Cream Sandwich the address comes from the WebView; from then on it is
            // taken from the error through ICSHelper.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                url = view.getUrl();
            } else {
                url = ICSHelper.getUrlFromError(error);
            }
            if (url == null) {
                url = "";
            }
            if (!TextUtils.isEmpty(url)) {
                try {
                    URL urlObj = new URL(url);
                    StringBuilder urlInfo = new StringBuilder(urlObj.getProtocol()).append("://").append(urlObj.getHost());
                    if (!TextUtils.isEmpty(urlObj.getPath())) {
                        urlInfo.append(urlObj.getPath());
                    }
                    url = urlInfo.toString();
                } catch (MalformedURLException e) {
                    url = "";
                }
            }
            TextView pageInfoAddress = ((TextView) pageInfoView.findViewById(R.id.address));
            pageInfoAddress.setText(url);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(R.string.page_info);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
            alertDialogBuilder.setView(pageInfoView);
            // OK and cancel both return to the certificate dialog rather than deciding the
            // handler.
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSslCertificateOnError(view, handler, error);
                }
            });
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showSslCertificateOnError(view, handler, error);
                }
            });

            mPageInfo = alertDialogBuilder.show();
        }
    }

    /**
     * Only URLs whose scheme is neither http nor https are handed to the system as ACTION_VIEW,
     * such as a mailto link. Returning true stops the WebView from loading it. A scheme-less URL,
     * a scheme no app handles, or a missing activity returns false and leaves the URL to the
     * WebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean bResult = false;

        Uri uri = Uri.parse(url);
        if (uri != null) {
            if (!TextUtils.isEmpty(uri.getScheme())) {
                String scheme = uri.getScheme();
                if (!HTTP_SCHEME.equalsIgnoreCase(scheme)
                        && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    bResult = startActivity(intent);
                }
            }
        }
        return bResult;
    }

    /**
     * True only when a live activity exists and starts the intent; if no app can handle it, the
     * exception is swallowed and false is returned.
     */
    private boolean startActivity(Intent intent) {
        boolean bResult = false;

        try {
        	Activity activity = getActivity();
        	if(activity != null){
	            getActivity().startActivity(intent);
	            bResult = true;
        	}
        } catch (ActivityNotFoundException e) {

        }
        return bResult;
    }

    /**
     * Dismisses the latest dialog of each kind; the references are not cleared afterwards.
     */
    public void clean() {
        if (mSslAlertDialog != null) {
            mSslAlertDialog.dismiss();
        }
        if (mCertAlert != null) {
            mCertAlert.dismiss();
        }
        if (mPageInfo != null) {
            mPageInfo.dismiss();
        }
    }
	@Override
	public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        Activity activity = getActivity();
		if(activity != null){
            m_logger.d("onReceivedHttpAuthRequest displaying auth dialog");

			// Builds the prompt title from the sign-in string, the host and the realm in quotes;
			// host intranet with realm Corp gives the sign-in text, then intranet "Corp". An empty
			// realm leaves only the host.
			StringBuilder sb = new StringBuilder(activity.getString(R.string.signInWebView));
			sb.append(" ").append(host);
			if (!TextUtils.isEmpty(realm)) {
				sb.append(" \"").append(realm).append("\"");
			}

            // The two collected fields are read by their map keys as user name and password;
            // cancel cancels the auth handler.
            UIBuilderCallback completionCallback = new UIBuilderCallback() {

                @Override
                public void onPositiveButton(HashMap<String, String> userInputMap) {
                    handler.proceed(userInputMap.get("CollectFirstEditText"), userInputMap.get("CollectSecondEditText"));
                }

                @Override
                public void onCancel() {
                    handler.cancel();
                }

            };
			// Asks for user name and password on the UI thread; the auth handler is decided only
			// through completionCallback.
			CredentialsGatherer.collectUserInputOnUIThread(activity, R.string.signInButtonWebView, 2, null, null, CredentialsGatherer.COLLECT_USERNAMEPASSWORD, null, false,
				R.string.strConnect, R.string.strCancel, completionCallback, null);
		}
		else{
            m_logger.d("onReceivedHttpAuthRequest activity is finishing");
			handler.cancel();
		}
	}

	/**
	 * With no callbacks registered, the current activity from ActivitiesManager is adopted if it
	 * implements the interface and is kept for later requests. If none is found, the call below
	 * throws, and the catch cancels the handler so the request does not hang.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port) {
	    try {
	        if (mCallbacks == null) {
	            Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
	            if (activity instanceof IWebViewClientCallbacks) {
	                mCallbacks = (IWebViewClientCallbacks) activity;
	            }
	        }
	        mCallbacks.onReceivedClientCertRequest(view, handler, host_and_port);
	    } catch (Exception e) {
	        e.printStackTrace();
	        handler.cancel();
	    }
    }

	@TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("NewApi")
	@Override
	public void onReceivedClientCertRequest(WebView view,
	        ClientCertRequest request) {
	    // Same lookup as the older overload; any exception, including when no callbacks can be
	    // found, cancels the request.
	    try {
	        if (mCallbacks == null) {
	            Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
	            if (activity instanceof IWebViewClientCallbacks) {
	                mCallbacks = (IWebViewClientCallbacks) activity;
	            }
	        }
	        mCallbacks.onReceivedClientCertRequest(view, request);
	    } catch (Exception e) {
	        e.printStackTrace();
	        request.cancel();
	    }
	}
}

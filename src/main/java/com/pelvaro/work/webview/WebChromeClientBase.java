package com.pelvaro.work.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;

/*
 * Base class for Chrome client which is created for the purpose of supporting File Chooser hidden API on Android
 * 
 */
public class WebChromeClientBase extends WebChromeClient {

    protected ValueCallback<Uri> m_uploadFile;

    private final static Logger m_logger = Logger.getLogger(WebChromeClientBase.class);

    private static final String ACCEPT_ALL_FILES = "*/*";

    private IWebChromeClientCallbacks mCallbacks;

    public interface IWebChromeClientCallbacks {

        /**
         * Request from WebChromeClient to trigger new startActivityForResult from Activity.
         * 
         * @param acceptTypes
         * @param capture
         * @param filechooserResultcode
         * @return
         */
        boolean startFileChooserActivityForResult(String acceptTypes, String capture, int filechooserResultcode);
        
        /**
         * Current progress loading indicator from chrome client
         * 
         * @param progress
         */
        
        void onProgressChanged(WebView view , int progress);
    }

    public WebChromeClientBase(IWebChromeClientCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * After this, progress updates are dropped and every file chooser request is answered with
     * null at once.
     */
    public void unregisterCallback() {
        mCallbacks = null;
    }

    
    @Override
    public void onProgressChanged(WebView view, int newProgress){
    	if (mCallbacks != null){
    		mCallbacks.onProgressChanged(view, newProgress);
    	}
    }
  

    /**
     * To be called from Activity's onActivityResult so that we can distribute the result to ValueCallback coming from File chooser response
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 99 must match the request code passed at startFileChooserActivityForResult and used by
        // the activity's startActivityForResult.
        if (requestCode == 99) {
            if (m_uploadFile != null) {
                Uri result = null;
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // data is read only on RESULT_OK. A cancelled pick still answers the callback,
                    // with null.
                    result = data.getData();
                }

                m_uploadFile.onReceiveValue(result);
                // Cleared after delivery so one chooser request gets exactly one answer; later
                // results with code 99 are ignored.
                m_uploadFile = null;
            }
        }
    }

    /**
     * Delegates with a null capture, so both shorter overloads end in the three-argument method.
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        m_logger.d("openFileChooser - acceptType = " + acceptType);
        openFileChooser(uploadFile, acceptType, null);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebChromeClient#openFileChooser(android.webkit.ValueCallback, java.lang.String, java.lang.String)
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // The callback is kept only when the activity accepted the request. Otherwise it is
        // answered with null right away, so the page is never left waiting.
        boolean returnValue = false;

        if (mCallbacks != null) {
            returnValue = mCallbacks.startFileChooserActivityForResult(acceptType, capture, 99);

            if (returnValue) {
                m_uploadFile = uploadFile;
            }
        }

        // return null in Value callback for error
        if (!returnValue) {
            uploadFile.onReceiveValue(null);
        }

    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {

        String acceptType = "";

        openFileChooser(uploadMsg, acceptType);
    }

    public static Intent getFileChooserIntent(Context context, String acceptTypes, String capture) {

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // TextUtils.isEmpty covers both null and "", so either falls back to all files.
        i.setType(TextUtils.isEmpty(acceptTypes) ? ACCEPT_ALL_FILES : acceptTypes);
        return Intent.createChooser(i, context.getString(R.string.filePickerPrompt));
    }

    public static Intent getImageCaptureIntent(Context context) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    public static Intent getVideoCaptureIntent(Context context) {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }
}

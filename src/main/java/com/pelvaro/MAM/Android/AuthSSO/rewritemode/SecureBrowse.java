/*
 * Runs the rewrite-mode fetch as a Callable, extracts the SB prefix from the response, and
 * publishes it into static HttpConstants fields. It returns true only when a prefix was found.
 */
package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.MITM.HttpConstants;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.concurrent.Callable;

public class SecureBrowse implements Callable<Boolean>{

	private String mTranslatedUrl;
	private String mUseragent;
	private Context mContext;
	private static final String TAG = SecureBrowse.class.getName();

	public SecureBrowse(String translatedUrl, String userAgent, Context context) {

		mContext = context;
		mTranslatedUrl = translatedUrl;
		mUseragent = userAgent;
	}

	@Override
	public Boolean call() throws Exception {
		
		Boolean bSuccess = false;
		String allMetaValues = AGRewriteModeUtil.getAGRewriteMode(mTranslatedUrl, mUseragent, mContext);
		// SB_PREFIX is assigned even when null, so a failed fetch clears any earlier prefix.
		HttpConstants.SB_PREFIX = AGRewriteModeUtil.getSBPrefix(allMetaValues);

		if (HttpConstants.SB_PREFIX != null) {

			bSuccess = true;
			// SB_PREFIX_URL changes only on success. For example, the prefix "abc" gives "/abc/".
			HttpConstants.SB_PREFIX_URL = "/" + HttpConstants.SB_PREFIX + "/";
			CtxLog.Detail(TAG, HttpConstants.SB_PREFIX);
		}

		return bSuccess;
	}

}

/*
 * Keeps a process-wide single instance that caches the current AG and app client certificates and
 * obtains them from MDXProvider. Callers fetch synchronously, or call clearCert, which starts at
 * most one background thread at a time to call SslClientCertLookupTableRefl.clear() and then
 * revoke and refetch one certificate. Instance methods synchronize on the singleton, so cache
 * updates, fetches and the thread start and reset are serialized. fetchCert_internal revokes a
 * given ID or else gets a cert, and retries when the chain is out of date or parsing throws.
 */
package com.pelvaro.MAM.Android.AuthSSO.pkop;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.webview.SslClientCertLookupTableRefl;
import com.pelvaro.worx.sdk.CtxLog;

public class ClientCert {

	private static final String TAG = ClientCert.class.getName();
	private static ClientCert mClientCert = null;
	private static boolean testMode = false;
	private Context mContext = null;
	private MDXCertificate mAGCertificate, mAppCertificate;

	private ClientCert(Context context) {
		mContext = context;
	}

	private static String getCertID(MDXCertificate certificate) {
		return (certificate != null) ? certificate.getCertificateId() : null;
	}

	/**
	 * The context passed on the first call is kept for the life of the process; later calls ignore
	 * their argument.
	 */
	public static synchronized ClientCert getInstance(Context context) {
		if (mClientCert == null) {
			mClientCert = new ClientCert(context);
		}
		return mClientCert;
	}

	public static void setTestMode() {
		testMode = true;
	}

	/**
	 * Non-null while a revoke-and-fetch thread runs; clearCert calls arriving meanwhile are
	 * dropped rather than queued.
	 */
	private static Thread mRevokeAndfetchCertThread = null;

	public synchronized void clearCert(Context context, final boolean bAGCert,
			final boolean bRevoke) {
		if (mRevokeAndfetchCertThread == null) {
			mRevokeAndfetchCertThread = new Thread(new Runnable() {

				public void run() { 
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							SslClientCertLookupTableRefl.clear();
						MDXCertificate certificate = bAGCert ? getAGCertificate() : getAppCertificate();
						String oldCertId = bRevoke ? getCertID(certificate) : null;
						if (bAGCert)
							fetchAGCert(oldCertId);
						else
							fetchAppCert(oldCertId);
					} finally {
						// Reset under the instance lock, even when the fetch threw, so the next
						// clearCert starts a fresh thread.
						synchronized (ClientCert.this) {
							mRevokeAndfetchCertThread = null;
						}
					}
				}
			});
			mRevokeAndfetchCertThread.start();
		}
	}	

	/**
	 * With an ID, revokes only when it matches the cached AG cert. A stale ID, e.g. from a second
	 * caller after the first already replaced the cert, returns the cached cert without contacting
	 * the provider. A null or empty ID fetches without revoking. The cache changes only when a
	 * non-null cert comes back.
	 */
	public synchronized MDXCertificate fetchAGCert(String oldCertificateIdentifier) {
		MDXCertificate certificate = null;
		if (!TextUtils.isEmpty(oldCertificateIdentifier)) {
			CtxLog.Detail(TAG, "Revoking AG cert");
			if (mAGCertificate != null && oldCertificateIdentifier.equals(mAGCertificate.getCertificateId())) {
				certificate = fetchCert_internal(mAGCertificate.getCertificateId(), true, 0);
				if(certificate != null) 
					mAGCertificate = certificate;
			}
			else {
				CtxLog.Detail(TAG, "Revoking cancelled. Was trying to revoke an already revoked certificate");
				certificate = mAGCertificate;
			}
		} else {
			certificate = fetchCert_internal(null, true, 0);
			if(certificate != null) 
				mAGCertificate = certificate;
		}
		return certificate;
	}	
	
	/**
	 * Same flow as fetchAGCert(String), applied to the app certificate cache.
	 */
	private synchronized MDXCertificate fetchAppCert(String oldCertificateIdentifier) {
		MDXCertificate certificate = null;
		if (!TextUtils.isEmpty(oldCertificateIdentifier)) {
			CtxLog.Detail(TAG, "Revoking AG cert");
			if (mAppCertificate != null && oldCertificateIdentifier.equals(mAppCertificate.getCertificateId())) {
				certificate = fetchCert_internal(mAppCertificate.getCertificateId(), false, 0);
				if(certificate != null) 
					mAppCertificate = certificate;
			}
			else {
				CtxLog.Detail(TAG, "Revoking cancelled. Was trying to revoke an already revoked certificate");
				certificate = mAppCertificate;
			}
		} else {
			certificate = fetchCert_internal(null, false, 0);
			if(certificate != null) 
				mAppCertificate = certificate;
		}
		return certificate;
	}	
	
	// Revokes the given certificate (if any) and fetches a new one, retrying at most twice
	private synchronized MDXCertificate fetchCert_internal(String certificateId, boolean bAGCert, int iRetryCount) {
		Bundle bundle = null;
		MDXCertificate mdxCert = null;
		// Only calls with count 0 and 1 reach the provider, so there is one first attempt plus one
		// retry; the call with count 2 returns null.
		if (iRetryCount < 2) {
			if (!TextUtils.isEmpty(certificateId))
				bundle = MDXProvider.revokeCert(mContext, bAGCert, certificateId);
			if (bundle == null)
				bundle = MDXProvider.getCert(mContext, bAGCert);
			if (bundle != null) {
				try {
					mdxCert = new MDXCertificate(bundle, mContext);
					// An expired or not-yet-valid chain is revoked by its own ID on retry; if that
					// retry is already past the limit, null replaces the invalid cert.
					if (!mdxCert.isCertificateChainValid()) {
						iRetryCount = iRetryCount + 1;
						mdxCert = fetchCert_internal(mdxCert.getCertificateId(), bAGCert, iRetryCount);
					}
				} catch (Exception e) {
					e.printStackTrace();
					iRetryCount = iRetryCount + 1;
					// After a parse failure the retry reuses the ID this call was given.
					mdxCert = fetchCert_internal(certificateId, bAGCert, iRetryCount);
				}
			}
		}
		return mdxCert;
	}	
	
	public synchronized MDXCertificate fetchAGCert(boolean bReturnLatestCert) {
		// false with a cached cert revokes and replaces that cert; true, or no cached cert,
		// fetches without revoking.
		return !bReturnLatestCert && mAGCertificate != null ? fetchAGCert(mAGCertificate.getCertificateId()) : fetchAGCert(null);
	}
	
	public synchronized MDXCertificate fetchAppCert(boolean bReturnLatestCert) {
		return !bReturnLatestCert && mAppCertificate != null ? fetchAppCert(mAppCertificate.getCertificateId()) : fetchAppCert(null);
	}

	public synchronized MDXCertificate getAGCertificate() {
		return mAGCertificate;
	}

	public synchronized MDXCertificate getAppCertificate() {
		MDXCertificate certificate = null;
		// Test mode returns a new disk-backed certificate on each call instead of the cached one.
		if (testMode) {
			CtxLog.Debug1(TAG, "debug mode");
			certificate = new MDXCertificate();
		}
		else
			certificate = mAppCertificate;
		return certificate;
	}
}

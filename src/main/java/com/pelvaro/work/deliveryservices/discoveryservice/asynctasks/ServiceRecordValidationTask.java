/*
 * Checks the first store of a discovered service record on a background thread and reports the
 * outcome to a completion callback. doInBackground first probes the store's default gateway, or
 * its first gateway, over https with a freshly built client. If that step leaves an I/O or generic
 * failure, it falls back to fetching the store's discovery URL with the caller's client.
 * onPreExecute registers a cancel hook with the UI sink. onPostExecute then sends the result to
 * either the succeeded or the failed callback.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks;

import android.os.AsyncTask;

import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.callbacks.ServiceRecordValidationCallback;
import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.params.ServiceRecordValidationParams;
import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.results.ServiceRecordValidationResult;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.GatewayInfo;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.pelvaro.work.util.httputilities.HttpConstants;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ServiceRecordValidationTask extends AsyncTask<ServiceRecordValidationParams, Void, ServiceRecordValidationResult> {

	static private final Logger m_logger = Logger.getLogger(ServiceRecordValidationTask.class);
	static private final String HttpsProtocol = "https";

	private ServiceRecordValidationCallback m_callback = null;	// Does work on completion
	private AsyncTaskEventSinks.UIEventSink m_uiCallback = null;	// Handles error message on completion/cancellation

	/**
	 * Both callbacks must be non-null, because onPreExecute, the cancel hook and onPostExecute all
	 * call them without checks.
	 */
	public ServiceRecordValidationTask(AsyncTaskEventSinks.UIEventSink uiCallback,
			ServiceRecordValidationCallback completionCallback) {
		m_callback = completionCallback;
		m_uiCallback = uiCallback;
	}

	@Override
	protected void onPreExecute(){
		m_logger.d("onPreExecute");
		// The cancel hook stops this task, interrupting the worker if it is running, and tells the
		// completion callback. A cancelled task therefore reports through
		// onServiceRecordValidationCancelled, since AsyncTask skips onPostExecute after cancel.
		m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

			@Override
			public void onCancelled() {
				ServiceRecordValidationTask.this.cancel(true);
				m_callback.onServiceRecordValidationCancelled();
			}
		}, true);
	}

	@Override
	protected ServiceRecordValidationResult doInBackground(
			ServiceRecordValidationParams... params) {

		m_logger.d("doInBackground entry");
		long startTime = System.currentTimeMillis();
		ServiceRecordValidationResult retVal = new ServiceRecordValidationResult();
		// Only the first params element is read, so extra elements are ignored, and a call with no
		// params throws ArrayIndexOutOfBoundsException.
		ServiceRecordValidationParams theParams = params[0];
		// TODO need to implement validation of all stores

		//If there is no default gateway or the default gateway fails validation, then
		// validation takes place for the store address

		StoreInfo thisStore = theParams.serviceRecord.m_stores.get(0);
		// When the first store is null, every check is skipped, so the task reports failure with
		// the default ValidationFailedOther and ValidatedNeither.
		if (thisStore != null) {
			URL defaultGatewayAddress = getDefaultGateway(thisStore);
			URL storeFrontAddress = thisStore.discoveryUrl;
			try {
				// With no gateway the result still holds its default ValidationFailedOther, which
				// is what lets the store check below run.
				if (defaultGatewayAddress != null) {
					if (defaultGatewayAddress.getProtocol().equals(HttpsProtocol)) {
						m_logger.d("Validating default gateway URL " + defaultGatewayAddress.toExternalForm());
						// The gateway probe builds its own client with the default timeouts; the
						// caller's httpClient is used only for the store check.
						HttpClient testClient = HttpClientHelper.createHttpClientWhichAcceptsUserSelectedCerts(HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT, HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT, null); // client accepts user responses to untrusted cert prompts, times out after 1 min
						retVal.validationResult = checkServerCertValidity(defaultGatewayAddress, testClient);
						// Only a gateway success sets validatedServer; any failure here leaves it
						// at ValidatedNeither.
						if (retVal.validationResult == ServiceRecordValidationResult.ValidationResult.ValidationSucceeded) {
							m_logger.d("Successfully validated default gateway");
							retVal.validatedServer = ServiceRecordValidationResult.ValidatedServer.ValidatedDefaultGateway;
						}
					} else {
						m_logger.e("Default gateway had non-https address, validation fails");
						retVal.validationResult = ServiceRecordValidationResult.ValidationResult.ValidationFailedNotHttps;
					}
				}
				// Only IoException and Other failures fall back to the store. Example: with no
				// gateway the result is Other, so the store is probed; an https gateway with an
				// untrusted cert gives UntrustedCert, and the store is not probed. NotHttps and a
				// gateway success also skip this block.
				if ((retVal.validationResult == ServiceRecordValidationResult.ValidationResult.ValidationFailedIoException)
						|| (retVal.validationResult == ServiceRecordValidationResult.ValidationResult.ValidationFailedOther)) {
					m_logger.d("Validating store URL " + storeFrontAddress);
					// A non-https store URL passes without any request, while an https one must
					// return HTTP 200; on both paths validatedServer is left at ValidatedNeither.
					if (storeFrontAddress.getProtocol().equals(HttpsProtocol)) {
						retVal.validationResult = isDocumentReachable(
								storeFrontAddress, theParams.httpClient);
					} else {
						m_logger.d("https not being used for storefront address - validation succceeds");
						retVal.validationResult = ServiceRecordValidationResult.ValidationResult.ValidationSucceeded;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// These exceptions map to ValidationFailedOther. Because they are caught outside
				// the fall-back test, an exception thrown while probing the gateway ends
				// validation without a store check.
				e.printStackTrace();
				retVal.validationResult = ServiceRecordValidationResult.ValidationResult.ValidationFailedOther;
			} catch (KeyStoreException e) {
				e.printStackTrace();
				retVal.validationResult = ServiceRecordValidationResult.ValidationResult.ValidationFailedOther;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				retVal.validationResult = ServiceRecordValidationResult.ValidationResult.ValidationFailedOther;
			}
		}
		// The logged time is the elapsed milliseconds for the whole background step.
		m_logger.d("doInBackground result = " +  retVal.validationResult + " time = " + (System.currentTimeMillis() - startTime));
		return retVal;
	}

	/**
	 * Returns the location of the default gateway, otherwise of the first listed gateway, or null
	 * when there are none. When no default is marked, gateways must be non-null, because isEmpty
	 * is called on it.
	 */
	private static URL getDefaultGateway(StoreInfo store) {
		GatewayInfo defaultGateway = store.getDefaultGateway();
		if ((defaultGateway == null) && !store.gateways.isEmpty()) {
			defaultGateway = store.gateways.get(0);	// just pick first one
		}

		URL retVal = null;
		if (defaultGateway != null) {
			retVal = defaultGateway.location;
		}
		return retVal;
	}

	@Override
	protected void onPostExecute(
			ServiceRecordValidationResult serviceRecordValidationResult) {
		// Only ValidationSucceeded counts as success; every other value goes to the failure
		// callback with the whole result, so the receiver can inspect both fields.
		if (serviceRecordValidationResult.validationResult == ServiceRecordValidationResult.ValidationResult.ValidationSucceeded) {
			m_callback.onServiceRecordValidationSucceeded(serviceRecordValidationResult);
		} else {
			m_callback.onServiceRecordValidationFailed(serviceRecordValidationResult);
		}
	}

	/**
	 * Checks a server cert validity by requesting the given URL.
	 * Returns a ValidationResult corresponding to whether the certificate is trusted.
	 */
	private static ServiceRecordValidationResult.ValidationResult checkServerCertValidity(URL url, HttpClient httpClient) {
		// Success here means only that the request completed and the TLS handshake passed. The
		// status code is never read, so a gateway answering 404 still validates.
		ServiceRecordValidationResult.ValidationResult retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedOther;
		try {
			HttpGet httpGet = new HttpGet(url.toExternalForm());
			HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entityResponse = response.getEntity();
			entityResponse.consumeContent(); //we don't need to read the content because a SSL handshake has been performed, and that is all that we need for this validation to occur. Failure should occur within httpClient.execute so no need to handle anything here.
            retVal = ServiceRecordValidationResult.ValidationResult.ValidationSucceeded;

        } catch (IOException e) {
            e.printStackTrace();
            if (CertificateUtility.isKnownSSLException(e)) {
                if (CertificateUtility.isCtxCertificateCheckException(e)) {
                    retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedUntrustedCert;
                } else {
                    retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedOther;
                }
            } else {
                retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedIoException;
            }

		} catch (Exception e) {
			e.printStackTrace();
			retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedOther;
		}
		return retVal;
	}


	/**
	 * Checks whether a StoreFront server is reachable by requesting the StoreFront DiscoveryDocument.
	 * Returns a ValidationResult corresponding to whether the discovery document is accessible.
	 */
	private static ServiceRecordValidationResult.ValidationResult isDocumentReachable(URL url,
			HttpClient httpClient) {
		// Any non-200 status, such as 302 or 404, yields NoDiscoveryDocument. A
		// ClientProtocolException leaves Other, since its catch assigns nothing and must precede
		// the IOException catch it subclasses.
		ServiceRecordValidationResult.ValidationResult retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedOther;
		HttpGet httpGet = new HttpGet(url.toExternalForm());
		HttpEntity entityResponse = null;
		try {
			HttpResponse response = httpClient.execute(httpGet);
			entityResponse = response.getEntity();

			int serverResponse = response.getStatusLine().getStatusCode();
			m_logger.v("Request for discovery document at " + url.toExternalForm() + " returned status " + serverResponse);
			if (serverResponse == HttpStatus.SC_OK) {
				retVal = ServiceRecordValidationResult.ValidationResult.ValidationSucceeded;
			} else {
				retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedNoDiscoveryDocument;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
			if (CertificateUtility.isKnownSSLException(e)) {
				if (CertificateUtility.isCtxCertificateCheckException(e)) {
					retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedUntrustedCert;
				} else {
					retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedOther;
				}
			} else {
				retVal = ServiceRecordValidationResult.ValidationResult.ValidationFailedIoException;
			}
		}
		// The entity is drained after the status is read, so the connection of the caller's client
		// can be reused; a failure while draining doesn't change the result.
		if (entityResponse != null) {
			try {
				entityResponse.consumeContent();
			} catch (IOException e) {
				// Nothing to do - swallow exception
			}
		}
		return retVal;
	}
}

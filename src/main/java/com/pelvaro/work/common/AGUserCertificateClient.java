/*
 * Obtains the client certificate used for AG user authentication, downloading it from the
 * configured server when none is stored. getAGClientCertificate checks Cert's store, fetches on a
 * miss and reads the store again. The fetch sends a getcredential GET request through an HTTP
 * client built with Cert's key and trust managers, and parses a 200 response body into a
 * PolicyCertificate. When one results, its id goes into the agCert shared preferences and its data
 * and secret go to Cert. The stored id is sent back on later fetches and gates deleteCertificate.
 */
package com.pelvaro.work.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.pelvaro.work.util.httputilities.HttpConstants;
import com.tellelin.avenger.android.policy.PolicyCertificate;
import com.tellelin.avenger.android.policy.PolicyUtility;
import com.tellelin.avenger.certificate.Cert;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class AGUserCertificateClient
{
	private static final Logger logger = Logger.getLogger(AGUserCertificateClient.class);

	/**
	 * The overwrite flag's text, true or false, is appended directly, so this path must end with
	 * overwrite=.
	 */
	private static final String AG_USER_CERT_URL_PATH = "/cdg/getcredential?type=UserAuthForAG&overwrite=";

	public static final String SHARED_PREF_AG_CERT = "agCert";
	private static final String SHARED_PREF_KEY_ID = "CertId";

	/**
	 * The result can still be null if the fetch yields no certificate, since the store is simply
	 * read again.
	 */
	public static ClientCertificate getAGClientCertificate(Context context)
			throws DeliveryServicesException
	{
		ClientCertificate clientCert = Cert.getAGClientCertificate(context);
		if (clientCert == null)
		{
			fetchAndStoreCertificate(context);
		}
		return Cert.getAGClientCertificate(context);
	}

	/**
	 * Fetch the user certificate and store in keystore (using stored certId)
	 *
	 * @param context
	 * @throws DeliveryServicesException
	 */
	private static void fetchAndStoreCertificate(Context context) throws DeliveryServicesException
	{
		// Reuses the last stored id, or none when nothing is stored, and never asks the server to
		// overwrite.
		fetchAndStoreCertificate(context, getCertificateId(context), false);
	}

	public static void fetchAndStoreCertificate(Context context, String certificateId,
			boolean overwrite) throws DeliveryServicesException
	{
		logger.d("Calling fetchAndStoreCertificate with cert id " + certificateId + " overwirte "
				+ overwrite);
		PolicyCertificate policy = getAGUserCertificatePolicy(context, certificateId, overwrite);
		// A null policy comes from, among other cases, a non-200 response or a JSON parse failure,
		// and it leaves the existing certificate and id untouched.
		if (policy != null)
		{
			if (overwrite)
			{
				// The old certificate is removed only once a replacement has been parsed, so a
				// failed fetch does not remove it.
				Cert.deleteAGClientCert(context);
			}

			storeCertificateId(context, policy.getCertId());
			Cert.setAGClientCert(context, policy.getData(), policy.getSecret());
		}
		else
		{
			logger.d("Not saving fetched cert, new cert id is the same as existing one");
		}
	}

	/**
	 * Store cert Id in shared prefs.
	 *
	 * @param context
	 * @param certificateId
	 */
	private static void storeCertificateId(Context context, String certificateId)
	{
		logger.d("Stroing cert id " + certificateId);

		SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_AG_CERT,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SHARED_PREF_KEY_ID, certificateId);
		// apply writes to disk asynchronously, while the in-memory preferences see the new id at
		// once.
		editor.apply();
	}

	/**
	 * Get AG cert Id from shared prefs.
	 *
	 * @param context
	 * @return
	 */
	public static String getCertificateId(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_AG_CERT,
				Context.MODE_PRIVATE);
		// Null means no id has been stored through this class yet.
		return settings.getString(SHARED_PREF_KEY_ID, null);
	}

	/**
	 * Remove the cert on the phone along with its stored id.
	 *
	 * @param context
	 */
	public static void deleteCertificate(Context context)
	{
		// Acts only when an id is stored, so a certificate in Cert's store with no stored id is
		// left in place.
		if (getCertificateId(context) != null)
		{
			Cert.deleteAGClientCert(context);
			deleteCertificateId(context);
		}
	}

	/**
	 * Remove any saved certificate id.
	 *
	 * @param context
	 */
	public static void deleteCertificateId(Context context)
	{
		logger.d("Removing stored certificate id ");

		SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_AG_CERT,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clears every entry in the agCert preferences file, not just CertId.
		editor.clear();
		editor.apply();
	}

	private static PolicyCertificate getAGUserCertificatePolicy(Context context,
			String certificateId, boolean overwrite)
			throws DeliveryServicesException
	{
		PolicyCertificate policyCertificate = null;
		String policyJson = fetchAGUserCertificatePolicyJson(context, certificateId, overwrite);
		if (policyJson != null)
		{
			try
			{
				policyCertificate = PolicyUtility
						.parseAGUserCertificatePolicy(policyJson);
			}
			catch (JSONException e)
			{
				logger.e("Failed to parse AG user certificate policy", e);
			}
		}

		return policyCertificate;
	}

	private static String fetchAGUserCertificatePolicyJson(Context context, String certificateId,
			boolean overwrite) throws DeliveryServicesException
	{
		String policyJson = null;
		logger.d("Loading client cert " + Cert.getCertificates(context));
		HttpClient httpClient = HttpClientHelper.createHttpClientWithCustomClientAuth(
				Cert.getKeyManager(), Cert.getTrustManager(), HttpConstants.DEFAULT_HTTP_CONNECTION_TIMEOUT,
				HttpConstants.DEFAULT_HTTP_SOCKETREAD_TIMEOUT);
		// For example, with overwrite false and id 42 the request ends in
		// ?type=UserAuthForAG&overwrite=false&CertId=42; with no stored id the CertId parameter is
		// left off.
		String endPointUrl = TellelinHelper.getServerInfo(context).getServer() + AG_USER_CERT_URL_PATH + overwrite;
		if (certificateId != null)
		{
			endPointUrl += ("&CertId=" + certificateId);

		}
		logger.d("endpointURl " + endPointUrl);
		HttpGet httpGet = new HttpGet(endPointUrl);

		try
		{
			HttpResponse rp = httpClient.execute(httpGet);
			// The body is read before the status is checked so that a failure response can be
			// logged.
			String response = EntityUtils.toString(rp.getEntity());
			int sc = rp.getStatusLine().getStatusCode();
			if (sc == HttpStatus.SC_OK)
			{
				policyJson = response;
			}
			else
			{
				logger.e("http status code " + sc);
				logger.e("Failed to fetch AG user certificate, returned response = " + response);
			}
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException extends IOException, so it has to be caught first; both are
			// wrapped the same way, while a non-200 status returns null instead of throwing.
			throw new DeliveryServicesException(e);
		}
		catch (IOException e)
		{
			throw new DeliveryServicesException(e);
		}

		return policyJson;
	}
}

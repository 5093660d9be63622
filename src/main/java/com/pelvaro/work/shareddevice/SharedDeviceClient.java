/*
 * Sends shared-device check-in and check-out requests to the server as JSON POSTs over a
 * client-certificate HTTP connection, and returns the HTTP status code. checkInUser and
 * checkOutUser build name/value pairs and pass them to doCheckAction. doCheckAction posts them to
 * the server's base URL plus the action path and stores results through SharedDevice. Each public
 * call overwrites the static m_context, which is read again when a 409 reply with status 99
 * triggers a nested check-out.
 */
package com.pelvaro.work.shareddevice;

import android.content.Context;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.melveren.npcommon.util.User;
import com.tellelin.avenger.certificate.Cert;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedDeviceClient is responsible for doing check in and checkout action
 * 
 */
public class SharedDeviceClient {

	private static final Logger logger = Logger
			.getLogger(SharedDeviceClient.class);

	private static final String CHECK_IN_URL_PATH = "/shareddevice/doCheckin";
	private static final String CHECK_OUT_URL_PATH = "/shareddevice/doCheckout";

	private static final String CREDENTIAL_USERNAME = "username";
	private static final String CREDENTIAL_PASSWORD = "userpassword";

	private static final String RESPONSE_PARAMETER_USERNAME = "username";
	private static final String RESPONSE_PARAMETER_SHARED_STATUS = "sharedStatus";

	/**
	 * Shared by all calls and replaced by each public call; read only for the nested check-out in
	 * the 409 branch.
	 */
	private static Context m_context;

	public static int checkInUser(Context context, String username,
			String password) throws DeliveryServicesException {
		m_context = context;
		ArrayList<BasicNameValuePair> checkInUserParams = new ArrayList<BasicNameValuePair>(
				2);
		// The username is normalized before sending, while the password is sent unchanged.
		checkInUserParams.add(new BasicNameValuePair(CREDENTIAL_USERNAME, User
				.normalize(username)));
		checkInUserParams.add(new BasicNameValuePair(CREDENTIAL_PASSWORD,
				password));

		return doCheckAction(context, CHECK_IN_URL_PATH, checkInUserParams);
	}

	public static int checkOutUser(Context context, String username)
			throws DeliveryServicesException {
		m_context = context;
		ArrayList<BasicNameValuePair> checkOutUserParams = new ArrayList<BasicNameValuePair>(
				2);
		// Check-out sends only the username, so the JSON body has a single key.
		checkOutUserParams.add(new BasicNameValuePair(CREDENTIAL_USERNAME,
				User.normalize(username)));

		return doCheckAction(context, CHECK_OUT_URL_PATH, checkOutUserParams);
	}

	private static int doCheckAction(Context context, String urlPath,
			ArrayList<BasicNameValuePair> checkCredentials)
			throws DeliveryServicesException {

		logger.d("Loading device certificate " + Cert.getCertificates(context));

		// Stays -1 if a JSONException is thrown before the response status is read, and that value
		// is then returned.
		int sc = -1;

		HttpClient httpClient = HttpClientHelper
				.createHttpClientWithCustomClientAuth(Cert.getKeyManager(),
						Cert.getTrustManager(), 10000, 60000);

		httpClient.getParams().setParameter("http.protocol.content-charset",
				"UTF-8");

		String endPointUrl = TellelinHelper.getServerInfo(context).getServer()
				+ urlPath;
		logger.d("Shared device check action endpoint URL " + endPointUrl);

		try {

			JSONObject jsonObj = new JSONObject();

			for (BasicNameValuePair nvp : checkCredentials) {
				// putOpt skips null values, so a null password produces no key at all rather than
				// a JSON null.
				jsonObj.putOpt(nvp.getName(), nvp.getValue());
			}
			HttpPost httpPost = new HttpPost(endPointUrl);

			String jsonStr = jsonObj.toString();
			StringEntity se = new StringEntity(jsonStr, "UTF-8");

			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
					"application/json"));

			httpPost.setEntity(se);

			HttpResponse rp = httpClient.execute(httpPost);
			sc = rp.getStatusLine().getStatusCode();

			if (sc == HttpStatus.SC_OK) {
				logger.d("device check action successfully called!");
				// This compares references, so only the CHECK_IN_URL_PATH constant itself, as
				// checkInUser passes it, selects this branch.
				if (urlPath == CHECK_IN_URL_PATH) {
					// The username comes from the request body, not the response, so the stored
					// name is the normalized one that was sent.
					String username = jsonObj
							.getString(RESPONSE_PARAMETER_USERNAME);
					SharedDevice.setCheckedInUsername(context, username);
				}

			} else if (sc == HttpStatus.SC_BAD_REQUEST) {
				logger.e("device check action call failed, missing username or password");
			} else if (sc == HttpStatus.SC_UNAUTHORIZED) {
				logger.e("device check action call failed, username/password combination incorrect or user missing");
			} else if (sc == HttpStatus.SC_CONFLICT) {
				try {
					// On 409 the response body is parsed for sharedStatus, and that value is
					// stored before the branch below runs.
					String json = EntityUtils.toString(rp.getEntity());
					JSONObject responseObject = new JSONObject(json);
					int sharedStatus = responseObject
							.getInt(RESPONSE_PARAMETER_SHARED_STATUS);

					logger.d("sharedStatus code:" + sharedStatus);

					SharedDevice.setStatus(context, sharedStatus);
					// On check-in, statuses 2 and 3 still record the user as checked in, just like
					// a 200.
					if (urlPath == CHECK_IN_URL_PATH
							&& (sharedStatus == 2 || sharedStatus == 3)) {

						String username = jsonObj
								.getString(RESPONSE_PARAMETER_USERNAME);
						SharedDevice.setCheckedInUsername(context, username);

					} else {
						logger.e("device check action call failed, device not shared or existing check action pending");
						logger.d("SharedDevice status code: " + sharedStatus);
						if (sharedStatus == 99) {
							logger.d("Another user checked in. Checking out without username");
							// The nested check-out's status replaces sc, so the caller sees that
							// result: a check-in answered by 409 with status 99, followed by a
							// check-out answered by 200, returns 200.
							sc = checkOutUser(m_context, "");
						}
					}

				} catch (JSONException e) {
					logger.e("JSONObject exception" + e);
				} catch (Exception e) {
					// Any other failure here, including a DeliveryServicesException from the
					// nested check-out, is only logged, and sc keeps whatever value it already
					// held.
					logger.w("", e);
				}
			} else if (sc == HttpStatus.SC_PRECONDITION_FAILED) {
				logger.e("device check action call failed, device not enrolled");
			} else if (sc == HttpStatus.SC_EXPECTATION_FAILED) {
				logger.e("device check action call failed, could not fetch client certificate");
			} else {
				logger.e("device check action call failed http status code "
						+ sc);
			}

		} catch (JSONException e) {
			// sc is returned as it stands: -1 if the exception came before the request was sent,
			// otherwise the status that was received.
			logger.e("JSONObject exception" + e);
		} catch (ClientProtocolException e) {
			// Transport failures are the only errors passed to the caller, wrapped as
			// DeliveryServicesException.
			throw new DeliveryServicesException(e);
		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		} finally {
			// Each call creates its own client, so it is shut down here on every path, including
			// when an exception is thrown.
			httpClient.getConnectionManager().shutdown();
		}

		return sc;
	}
}

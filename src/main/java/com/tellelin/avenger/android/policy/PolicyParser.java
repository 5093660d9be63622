/*
 * Turns a JSON string into a PolicyCertificate holding the decoded bytes under "p12", the password
 * under "psw" and an optional certificate id. The public method parses the text into a JSONObject
 * and hands it to the private helper, which reads the fields. Malformed JSON or a missing "p12" or
 * "psw" key throws JSONException to the caller.
 */
package com.tellelin.avenger.android.policy;

import android.util.Base64;

import com.pelvaro.work.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parse policy json objects.
 */

public class PolicyParser {

	public static final String TAG = "PolicyParser";
	private static final Logger logger = Logger.getLogger(PolicyParser.class);

	private static final String P12 = "p12";
	private static final String PASSWORD = "psw";
	private static final String CERTID = "CertId";

	public PolicyCertificate parseAGUserCertificatePolicyJson(String userCertificatePolicy)
	    throws JSONException {
		JSONObject responseObject = new JSONObject(userCertificatePolicy);

		PolicyCertificate policyObject = getAGPolicyCertificate(responseObject);
		logger.d("parseAGUserCertificatePolicyJson: parsing completed");

		return policyObject;
	}

	private PolicyCertificate getAGPolicyCertificate(JSONObject jsonObject)
	    throws JSONException {
		// Strips the two-character sequence of a backslash followed by n, not real newlines,
		// before Base64 decoding.
		byte[] p12 = Base64
		    .decode(jsonObject.getString(P12).replace("\\n", ""), Base64.DEFAULT);
		String password = jsonObject.getString(PASSWORD);

		// CertId is optional; when the key is absent the certificate gets an empty id instead of
		// failing.
		String certId = "";
		if (jsonObject.has(CERTID)) {
			certId = jsonObject.getString(CERTID);
		}

		PolicyCertificate certificate = new PolicyCertificate();
		certificate.setData(p12);
		certificate.setSecret(password);
		certificate.setCertId(certId);

		return certificate;
	}

}

/*
 * Static entry point that builds a new PolicyParser for each call and hands it the
 * certificate-policy JSON; any JSONException passes straight to the caller. The private
 * constructor prevents instances.
 */
package com.tellelin.avenger.android.policy;

import com.pelvaro.work.log.Logger;

import org.json.JSONException;

public class PolicyUtility {

	public static final Logger logger = Logger.getLogger("PolicyMangerServiceImpl");

	private PolicyUtility() {
		// prevent instance creation.
	}

	public static PolicyCertificate parseAGUserCertificatePolicy(String userCertificatePolicy)
	    throws JSONException {
		PolicyParser policyParser = new PolicyParser();
		return policyParser.parseAGUserCertificatePolicyJson(userCertificatePolicy);
	}

}

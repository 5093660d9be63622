/*
 * Turns a server login-check JSON reply into a LoginStatusResult. It accepts two layouts under
 * result: booleanAnswer, which carries only the authorized flag, or checkLogin, which also carries
 * the shared-device and Android Work flags.
 */
package com.tellelin.avenger.enroll;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginStatusParser {
	
	private static final String JSON_RESULT_KEY = "result";
	private static final String JSON_BOOL_ANSWER_KEY = "booleanAnswer";
	private static final String JSON_ANSWER_KEY = "answer";
	private static final String JSON_LOGIN_KEY = "checkLogin";
	private static final String JSON_SHARED_KEY = "isShared";
	private static final String JSON_AW_KEY = "aw";
	private static final String JSON_STATUS_KEY = "status";
	
	/**
	 * For example, {"result":{"checkLogin":{"answer":true,"isShared":false}}} gives authorized
	 * true, shared false and aw false. A missing result object, answer or isShared throws
	 * JSONException.
	 */
	public static LoginStatusResult parse(String json) throws JSONException {
		
		LoginStatusResult result = new LoginStatusResult();
		
		JSONObject jsonObj = new JSONObject( json );
		
		// result: answer: boolean value or checkLogin: ....
		JSONObject resultJson = jsonObj.getJSONObject(JSON_RESULT_KEY);
		
		// isNull is true both for a missing key and for a JSON null, so either case falls through
		// to the checkLogin layout.
		if (!resultJson.isNull(JSON_BOOL_ANSWER_KEY)) {
			boolean authorized = resultJson.getJSONObject(JSON_BOOL_ANSWER_KEY)
					.getBoolean(JSON_ANSWER_KEY);
			result.setAuthorized(authorized);
			
		} else if (!resultJson.isNull(JSON_LOGIN_KEY)) {
			
			boolean authorized = resultJson.getJSONObject(JSON_LOGIN_KEY)
					.getBoolean(JSON_ANSWER_KEY);
			result.setAuthorized(authorized);
			
			boolean shared = resultJson.getJSONObject(JSON_LOGIN_KEY).getBoolean(JSON_SHARED_KEY);
			result.setSharedDevice(shared);
			
			// aw is optional and defaults to false. isShared, by contrast, is required.
			boolean aw = resultJson.getJSONObject(JSON_LOGIN_KEY).optBoolean(JSON_AW_KEY, false);
			result.setAWEnabled(aw);
			
		} else {
			
			// Reached when neither layout is present. No partly filled result is returned.
			throw new JSONException("Invalid json format: neither " +
					JSON_BOOL_ANSWER_KEY + " or " +
					JSON_LOGIN_KEY + " keys are defined");
		}
		
		return result;
	}

}

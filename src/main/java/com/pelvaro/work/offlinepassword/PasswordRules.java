/*
 * Defines default offline passcode settings and an enum of rule keys, each carrying its default as
 * a string so it fits string-valued rule maps.
 */
package com.pelvaro.work.offlinepassword;

public class PasswordRules
{
	public static final int OFFLINE_PASSWORD_DEFAULT_LENGTH = 6;
	public static final int OFFLINE_PASSWORD_DEFAULT_HISTORY_LENGTH = 5;
	public static final int OFFLINE_PASSWORD_DEFAULT_EXPIRY = 90;

	public static final String OFFLINE_PASSWORD_DEFAULT_TYPE = "Numeric";
    public static final String OFFLINE_PASSWORD_DEFAULT_STRENGTH = "Medium";
    public static final String OFFLINE_PASSWORD_DEFAULT_COMPLEXITY = "Numeric";

	public enum Rules
	{
		ENABLE_PASSCODE_AUTH("false"),
		ENABLE_PASSWORD_CACHING("false"),
		PASSCODE_EXPIRY(OFFLINE_PASSWORD_DEFAULT_EXPIRY),
		PASSCODE_MIN_LENGTH(OFFLINE_PASSWORD_DEFAULT_LENGTH),
		PASSCODE_TYPE(OFFLINE_PASSWORD_DEFAULT_TYPE),
        PASSCODE_STRENGTH(OFFLINE_PASSWORD_DEFAULT_STRENGTH),
        PASSCODE_COMPLEXITY(OFFLINE_PASSWORD_DEFAULT_COMPLEXITY),
        PASSCODE_HISTORY(OFFLINE_PASSWORD_DEFAULT_HISTORY_LENGTH);

		String m_defaultValue;

		/**
		 * Leaves the default null; no declared constant uses this form.
		 */
		Rules()
		{

		}

		/**
		 * Integer defaults become strings by concatenation, so PASSCODE_EXPIRY yields "90" and
		 * PASSCODE_HISTORY yields "5".
		 */
		Rules(int defaultValue)
		{
			m_defaultValue = defaultValue + "";
		}

		Rules(String defaultValue)
		{
			m_defaultValue = defaultValue;
		}

		public String getDefaultValue()
		{
			return m_defaultValue;
		}
	}
}

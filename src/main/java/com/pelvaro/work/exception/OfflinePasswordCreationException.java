package com.pelvaro.work.exception;

import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.offlinepassword.PasswordRules;

import java.util.EnumMap;

/**
 * Carries the offline password rules and change flags with the error code. The fields are public
 * and are set only by the constructors.
 */
public class OfflinePasswordCreationException extends DeliveryServicesException
{
	private static final long serialVersionUID = 6524975790434726590L;
	public EnumMap<PasswordRules.Rules, String> mPasswordRules;
	public boolean mNewWorxPin, mNewPasswordCaching;
	/**
	 * Stays false when the four-argument constructor is used.
	 */
	public boolean mUserEntropyChanged = false;
	/**
	 * Stays null unless the six-argument constructor is used.
	 */
	public SignInActivity.UserInputData mUserInputData;
	/**
	 * Constructor
	 * @param err error code
	 * @param rules offline password policy rules
	 * @param newAppPin define is pin changed
	 * @param newPasswordCaching value is true if password caching is changed
	 */
	public OfflinePasswordCreationException(AsyncTaskStatus err, EnumMap<PasswordRules.Rules, String> rules, boolean newAppPin, boolean newPasswordCaching)
	{
		super(err);
		
		// The map is stored by reference, so later changes the caller makes to it show up here.
		mPasswordRules = rules;
		mNewWorxPin = newAppPin;
		mNewPasswordCaching = newPasswordCaching;
	}

	/**
	 * Constructor
	 * @param err error code
	 * @param rules offline password policy rules
	 * @param newAppPin define is pin changed
	 * @param newPasswordCaching value is true if password caching is changed
	 * @param userEntropyChanged value is true if changed
	 */
	public OfflinePasswordCreationException(AsyncTaskStatus err, EnumMap<PasswordRules.Rules, String> rules, boolean newAppPin, boolean newPasswordCaching, boolean userEntropyChanged)
	{
		super(err);

		mPasswordRules = rules;
		mNewWorxPin = newAppPin;
		mNewPasswordCaching = newPasswordCaching;
		mUserEntropyChanged = userEntropyChanged;
	}

	/**
	 * Constructor
	 * @param err error code
	 * @param rules offline password policy rules
	 * @param newAppPin define is pin changed
	 * @param newPasswordCaching value is true if password caching is changed
	 * @param userEntropyChanged value is true if changed
	 * @param userInputData user data
	 */
	public OfflinePasswordCreationException(AsyncTaskStatus err, EnumMap<PasswordRules.Rules, String> rules, boolean newAppPin, boolean newPasswordCaching, boolean userEntropyChanged, SignInActivity.UserInputData userInputData)
	{
		super(err);

		mPasswordRules = rules;
		mNewWorxPin = newAppPin;
		mNewPasswordCaching = newPasswordCaching;
		mUserEntropyChanged = userEntropyChanged;
		mUserInputData = userInputData;
	}
}

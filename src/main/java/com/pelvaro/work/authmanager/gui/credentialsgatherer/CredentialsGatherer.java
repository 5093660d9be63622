/*
 * Shows a credential-entry dialog on the UI thread and turns the values typed into it into
 * strings, char arrays or small credential holder objects. Each public collect method picks a
 * field count, a tag and an optional hint, title and caption, then calls collectUserInput.
 * collectUserInput asks the callback for the visible activity and posts a runnable to the UI
 * thread. That runnable resolves the title, button and caption text from resources and builds a
 * FormInterface whose labels, secret flags and initial text come from tag-keyed maps, then hands
 * it to UIBuilder. The dialog callbacks write m_userInputMap on confirm or m_errCode on cancel,
 * and collectUserInput then throws DeliveryServicesException for any non-success status or returns
 * the map. collectUserInputOnUIThread builds the same form directly and reports through a
 * caller-supplied UIBuilderCallback instead of these fields.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.ChangePasswordInformation;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.CollectNewPin;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.CollectPassword;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.RsaPasswordPasscode;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.UserNamePassword;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.UsernameDomainSecurityToken;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.UsernamePasswordDomain;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials.UsernamePasswordDomainSecurityToken;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.tellelin.avenger.R;

import java.util.HashMap;

/**
 * This class prompts the user for credentials and saves the input in the gatherer.
 */

public class CredentialsGatherer
{
	/**
	 * Keys the collect methods read from the map passed to onPositiveButton, for the first to
	 * fourth input field in that order.
	 */
	public static final String COLLECT_FIRST_EDIT_TEXT = "CollectFirstEditText";
	public static final String COLLECT_SECOND_EDIT_TEXT = "CollectSecondEditText";
	public static final String COLLECT_THIRD_EDIT_TEXT = "CollectThirdEditText";
	public static final String COLLECT_FOURTH_EDIT_TEXT = "CollectFourthEditText";

	/**
	 * Tags that buildHintMap, buildSecretMap and buildInitTextMap switch on to pick each field's
	 * label, masking and initial text. A tag none of them lists yields a form with no labels and
	 * no masked fields.
	 */
	public static final int COLLECT_USERNAME = 1;
	public static final int COLLECT_PASSWORD = 2;
	public static final int COLLECT_RSAPASSCODE = 3;
	public static final int COLLECT_RSAPASSWORDPASSCODE = 4;
	public static final int COLLECT_CHANGEPASSWORD = 5;
	public static final int COLLECT_NEWPIN = 6;
	public static final int COLLECT_NEXTTOKENCODE = 7;
	public static final int COLLECT_SINGLELINE = 8;
	public static final int COLLECT_PIN = 9;
	public static final int COLLECT_USERNAMEPASSWORD = 10;
	public static final int COLLECT_USERNAME_PASSWORD_DOMAIN = 11;
	public static final int COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN = 12;
	public static final int COLLECT_USERNAME_DOMAIN_SECURITYTOKEN = 13;
	public static final int COLLECT_OFFLINEPASSWORD = 14;
	public static final int COLLECT_OFFLINEPASSWORD_CHANGE = 15;    // collect old, new1 and new2 passwords
	public static final int COLLECT_GTA_EMAIL = 16;

	/**
	 * Source of the visible activity and of the UI-thread hop; when it is null, every
	 * collectUserInput call fails with StatusErrorSilentAuthFailed.
	 */
	private IUIActivityCallback m_uiCallback = null;
	/**
	 * Outcome of the latest collectUserInput call. It is reset to StatusSuccess on entry and
	 * overwritten on a missing activity or on cancel.
	 */
	private AsyncTaskStatus m_errCode = AsyncTaskStatus.StatusSuccess;
	/**
	 * Written by the positive-button callback and returned by collectUserInput when no error
	 * status was set.
	 */
	private HashMap<String, String> m_userInputMap = null;
	/**
	 * Used as the dialog title whenever the title override passed to collectUserInput is null or
	 * empty.
	 */
	private int m_titleId; // resource id of the title bar
	private AuthCustomArgs m_customAuthArgs = null;
	/**
	 * Optional string resource ids for the dialog buttons; null leaves the matching text null when
	 * it is passed to UIBuilder.
	 */
	private Integer m_positiveButtonTextId;
	private Integer m_negativeButtonTextId;


	public CredentialsGatherer(IUIActivityCallback uiCallback, int titleId)
	{
		m_uiCallback = uiCallback;
		m_titleId = titleId;
		m_positiveButtonTextId = null;
		m_negativeButtonTextId = null;
	}

	/**
	 * titleId is unboxed into the int field, so passing null throws NullPointerException here.
	 */
	public CredentialsGatherer(IUIActivityCallback uiCallback, Integer titleId, Integer positiveButtonTextId, Integer negativeButtonTextId)
	{
		m_uiCallback = uiCallback;
		m_titleId = titleId;
		m_positiveButtonTextId = positiveButtonTextId;
		m_negativeButtonTextId = negativeButtonTextId;
	}

	/**
	 * Takes effect from the next dialog that has no title override.
	 */
	public void setTitle(int titleId)
	{
		m_titleId = titleId;
	}

	/**
	 * Forwarded unchanged to every UIBuilder this instance creates.
	 */
	public void setCustomAuthArgs (AuthCustomArgs customAuthArgs)
	{
		m_customAuthArgs = customAuthArgs;
	}

	public String collectUsername() throws DeliveryServicesException
	{
		// One unmasked field labelled with userNameHint; the caption string resource is shown with
		// the form.
		HashMap<String, String> userInputMap = collectUserInput(1, null, null, COLLECT_USERNAME, R.string.pleaseEnterUsernameCaption, false);
		return userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
	}

	public UserNamePassword collectUsernamePassword() throws DeliveryServicesException
	{
		UserNamePassword unp = new UserNamePassword();
		// Username in clear, password masked; with a null hint both labels come from resources.
		HashMap<String, String> userInputMap = collectUserInput(2, null, null, COLLECT_USERNAMEPASSWORD, null, false);
		unp.username = userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
		unp.password = userInputMap.get(COLLECT_SECOND_EDIT_TEXT);
		return unp;
	}

	public UsernamePasswordDomain collectUsernamePasswordDomain() throws DeliveryServicesException
	{
		UsernamePasswordDomain unpAndDomain = new UsernamePasswordDomain();
		HashMap<String, String> userInputMap = collectUserInput(3, null, null, COLLECT_USERNAME_PASSWORD_DOMAIN, null, false);
		unpAndDomain.userName = userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
		// Unlike collectUsernamePassword, the password is returned as a char array while the
		// username and domain stay strings.
		unpAndDomain.password = userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray();
		unpAndDomain.domain = userInputMap.get(COLLECT_THIRD_EDIT_TEXT);
		return unpAndDomain;
	}

	public char[] collectPassword(String heading, String message, boolean bDisplayAlert) throws DeliveryServicesException
	{
		// message becomes the field label when non-empty, otherwise strPassword; heading replaces
		// the dialog title when non-empty.
		HashMap<String, String> userInputMap = collectUserInput(1, message, heading, COLLECT_PASSWORD, null, bDisplayAlert);
		return userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray();
	}

	public UsernamePasswordDomainSecurityToken collectUserNamePasswordDomainSecurityToken(String message, boolean bDisplayAlert) throws DeliveryServicesException
	{
		UsernamePasswordDomainSecurityToken unpdst = new UsernamePasswordDomainSecurityToken();
		// Four fields: user name, masked password, domain and masked token. A non-empty message
		// labels only the fourth field, otherwise it is labelled strPasscode.
		HashMap<String, String> userInputMap = collectUserInput(4, message, null, COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN, null, bDisplayAlert);
		unpdst.userName = userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
		unpdst.password = userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray();
		unpdst.domain = userInputMap.get(COLLECT_THIRD_EDIT_TEXT);
		unpdst.securityToken = userInputMap.get(COLLECT_FOURTH_EDIT_TEXT).toCharArray();
		return unpdst;
	}

	public RsaPasswordPasscode collectRsaPasswordPasscode(String message, String heading1, boolean bDisplayAlert) throws DeliveryServicesException
	{
		// Both fields are masked. message labels the second field when non-empty, and heading1
		// replaces the title.
		HashMap<String, String> userInputMap = collectUserInput(2, message, heading1, COLLECT_RSAPASSWORDPASSCODE, null, bDisplayAlert);

		RsaPasswordPasscode rsapwdpscd = new RsaPasswordPasscode();

		rsapwdpscd.password = userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray();
		rsapwdpscd.rsaPasscode = userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray();
		return rsapwdpscd;
	}

	public char[] collectRsaPasscode(int heading, String message, boolean bDisplayAlert) throws DeliveryServicesException
	{
		// heading is a string resource id shown as the caption; message labels the single masked
		// field.
		HashMap<String, String> userInputMap = collectUserInput(1, message, null, COLLECT_RSAPASSCODE, heading, bDisplayAlert);
		return userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray();
	}

	public char[] collectRsaPasscode(String heading, String message, boolean bDisplayAlert) throws DeliveryServicesException
	{
		// heading is passed as the hint, so a non-empty value becomes the label of the masked
		// passcode field.
		HashMap<String, String> userInputMap = collectUserInput(1, heading, null, COLLECT_RSAPASSCODE, null, bDisplayAlert);
		return userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray();
	}

	public UsernameDomainSecurityToken collectUserNameDomainSecurityToken(String message, boolean bDisplayAlert) throws DeliveryServicesException
	{
		// message labels the third, masked token field when non-empty, otherwise strPasscode is
		// used.
		HashMap<String, String> userInputMap = collectUserInput(3, message, null, COLLECT_USERNAME_DOMAIN_SECURITYTOKEN, null, bDisplayAlert);
		UsernameDomainSecurityToken udst = new UsernameDomainSecurityToken();
		udst.userName = userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
		// Three fields are shown: user name, domain and security token.
		udst.domain = userInputMap.get(COLLECT_SECOND_EDIT_TEXT);
		udst.securityToken = userInputMap.get(COLLECT_THIRD_EDIT_TEXT).toCharArray();
		return udst;
	}

	public ChangePasswordInformation collectChangePasswordInformation(String heading) throws DeliveryServicesException
	{
		// Three masked fields labelled old, new and confirm password; the caller compares the two
		// new values.
		HashMap<String, String> userInputMap = collectUserInput(3, null, null, COLLECT_CHANGEPASSWORD, null, false);
		ChangePasswordInformation changePwdInfo = new ChangePasswordInformation();
		changePwdInfo.oldPassword = userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray();
		changePwdInfo.newPassword = userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray();
		changePwdInfo.newPassword2 = userInputMap.get(COLLECT_THIRD_EDIT_TEXT).toCharArray();
		return changePwdInfo;
	}


	public CollectNewPin collectNewPin() throws DeliveryServicesException
	{
		// Two masked fields labelled new PIN and confirm PIN, returned without comparing them.
		HashMap<String, String> userInputMap = collectUserInput(2, null, null, COLLECT_NEWPIN, null, false);
		CollectNewPin newPin = new CollectNewPin();
		newPin.newPin = userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray();
		newPin.newPin2 = userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray();
		return newPin;
	}

	public String collectNextTokencode() throws DeliveryServicesException
	{
		// The single field is masked and labelled tokenCodeHint; the caption comes from
		// nextTokencodeMessage.
		HashMap<String, String> userInputMap = collectUserInput(1, null, null, COLLECT_NEXTTOKENCODE, R.string.nextTokencodeMessage, false);
		return userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
	}

	public String collectSingleLineInput(int heading) throws DeliveryServicesException
	{
		// COLLECT_SINGLELINE yields one masked field with an empty label, so the heading caption
		// is the only prompt.
		return collectSingleLineInput(heading, COLLECT_SINGLELINE);
	}

	public String collectSingleLineInput(String heading) throws DeliveryServicesException
	{
		return collectSingleLineInput(heading, COLLECT_SINGLELINE);
	}

	public String collectSingleLineInput(int heading, int hint_tag) throws DeliveryServicesException
	{
		// hint_tag picks the field setup, for example COLLECT_PIN gives one masked field labelled
		// hintRSAPin, and heading is shown as a caption resolved from a string resource.
		HashMap<String, String> userInputMap = collectUserInput(1, null, null, hint_tag, heading, false);
		return userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
	}

	public String collectSingleLineInput(String heading, int hint_tag) throws DeliveryServicesException
	{
		// The heading string is used as the caption without a resource lookup.
		HashMap<String, String> userInputMap = collectUserInput(1, null, null, hint_tag, heading, false);
		return userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
	}

	/**
	 * Wraps the tag-derived maps in a FormInterface. Fields are keyed from 1 up to numInputFields,
	 * while the button, credential id, state, error and input-id queries return fixed empty
	 * values.
	 */
	private static FormInterface buildFormInterface(final Context context,
	                                                final String title,
	                                                final int numInputFields,
	                                                final String hint,
	                                                final String initialText,
	                                                final int tag)
	{
		// Fields with no entry read as false, so they are shown in clear.
		final SparseBooleanArray secretMap = buildSecretMap(tag);
		// hint overrides the default label only for the tags whose buildHintMap case checks it.
		final SparseArray<String> hintMap = buildHintMap(context, hint, tag);
		final SparseArray<String> textMap= buildInitTextMap(context, initialText, tag);

		FormInterface form = new FormInterface()
		{
			@Override
			public String getDialogTitle()
			{
				return title;
			}

			@Override
			public int getNumInputFields()
			{
				return numInputFields;
			}

			@Override
			public int getNumBtnFields()
			{
				return 0;
			}

			@Override
			public int getBtnFieldID(int i)
			{
				return 0;
			}

			@Override
			public String getCredentialID(int i)
			{
				return null;
			}

			@Override
			public String getStateContext()
			{
				return null;
			}

			@Override
			public int getInputFieldId(int i)
			{
				return 0;
			}

			@Override
			public String getInputTextInitialValue(int i)
			{
				String retVal = null;
				// Returns null for any index with no entry, leaving that field empty.
				if ((textMap != null) && (textMap.get(i) != null))
				{
					retVal = textMap.get(i);
				}
				return retVal;
			}

			@Override
			public boolean isInputTextSecret(int i)
			{
				// SparseBooleanArray.get yields false for a missing key, so unlisted fields are
				// never masked.
				return secretMap.get(i);
			}

			@Override
			public String getLabelDataText(int i)
			{
				String retVal = null;
				// A null label is returned for indices the tag did not fill, such as field 2 under
				// COLLECT_USERNAME.
				if ((hintMap != null) && (hintMap.get(i) != null))
				{
					retVal = hintMap.get(i);
				}
				return retVal;
			}

			@Override
			public String getErrorString()
			{
				return null;
			}

			@Override
			public boolean getCredentialElement(String elementName)
			{
				return false;
			}
		};
		return form;
	}

	/**
	 * Maps each field index to its label text, resolving the defaults from the context's
	 * resources. For tags whose case checks text, a non-empty value replaces the label of one
	 * field. For example, COLLECT_RSAPASSWORDPASSCODE with text "Code" gives {1: strPassword, 2:
	 * "Code"}, and with a null text gives {1: strPassword, 2: strPasscode}.
	 */
	private static SparseArray<String> buildHintMap(Context context, String text, int tag)
	{
		Resources r = context.getResources();

		SparseArray<String> map = new SparseArray<String>();
		switch (tag)
		{
			case COLLECT_USERNAME:
				map.put(1, r.getString(R.string.userNameHint));
				break;
			case COLLECT_SINGLELINE:
				// no hints for a single line input
				map.put(1, "");
				break;
			case COLLECT_PIN:
				map.put(1, r.getString(R.string.hintRSAPin));
				break;
			case COLLECT_PASSWORD:
				// TextUtils.isEmpty treats null and "" alike, so both fall back to the resource
				// label.
				if (!TextUtils.isEmpty(text))
				{
					map.put(1, text);
				}
				else
				{
					map.put(1, r.getString(R.string.strPassword));
				}
				break;
			case COLLECT_USERNAMEPASSWORD:
				map.put(1, r.getString(R.string.userNameHint));
				map.put(2, r.getString(R.string.strPassword));
				break;
			case COLLECT_USERNAME_PASSWORD_DOMAIN:
				map.put(1, r.getString(R.string.userNameHint));
				map.put(2, r.getString(R.string.strPassword));
				map.put(3, r.getString(R.string.domainHint));
				break;
			case COLLECT_USERNAME_DOMAIN_SECURITYTOKEN:
				map.put(1, r.getString(R.string.userNameHint));
				map.put(2, r.getString(R.string.domainHint));

				// Under this tag the override goes to field 3, the token field, not field 1.
				if (!TextUtils.isEmpty(text))
				{
					map.put(3, text);
				}
				else
				{
					map.put(3, r.getString(R.string.strPasscode));
				}
				break;
			case COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN:
				map.put(1, r.getString(R.string.userNameHint));
				map.put(2, r.getString(R.string.strPassword));
				map.put(3, r.getString(R.string.domainHint));

				// Under this tag the override goes to field 4, again the token field.
				if (!TextUtils.isEmpty(text))
				{
					map.put(4, text);
				}
				else
				{
					map.put(4, r.getString(R.string.strPasscode));
				}
				break;
			case COLLECT_RSAPASSCODE:
				if (!TextUtils.isEmpty(text))
				{
					map.put(1, text);
				}
				else
				{
					map.put(1, r.getString(R.string.strPasscode));
				}
				break;
			case COLLECT_RSAPASSWORDPASSCODE:
				map.put(1, r.getString(R.string.strPassword));
				if (!TextUtils.isEmpty(text))
				{
					map.put(2, text);
				}
				else
				{
					map.put(2, r.getString(R.string.strPasscode));
				}
				break;
			case COLLECT_CHANGEPASSWORD:
				map.put(1, r.getString(R.string.oldPasswordHint));
				map.put(2, r.getString(R.string.newPasswordHint));
				map.put(3, r.getString(R.string.confirmNewPasswordHint));
				break;
			case COLLECT_NEWPIN:
				map.put(1, r.getString(R.string.newPin));
				map.put(2, r.getString(R.string.confirmNewPin));
				break;
			case COLLECT_NEXTTOKENCODE:
				map.put(1, r.getString(R.string.tokenCodeHint));
				break;
			case COLLECT_OFFLINEPASSWORD:
				map.put(1, r.getString(R.string.strPassword));
				map.put(2, r.getString(R.string.strReEnterOfflinePassword));
				break;
			case COLLECT_OFFLINEPASSWORD_CHANGE:
				map.put(1, r.getString(R.string.oldOfflinePasswordHint));
				map.put(2, r.getString(R.string.newOfflinePasswordHint));
				map.put(3, r.getString(R.string.confirmOfflineNewPasswordHint));
				break;
			case COLLECT_GTA_EMAIL:
				// The field label is empty; the prompt comes from the caption set by
				// collectGTAEmail.
				map.put(1, "");
				break;
			default:
				break;
		}

		return map;
	}

	/**
	 * Only COLLECT_RSAPASSWORDPASSCODE pre-fills field 1. Because the check is only for null, an
	 * empty string is still stored.
	 */
	private static SparseArray<String> buildInitTextMap(Context context, String text, int tag)
	{
		SparseArray<String> map = new SparseArray<String>();
		switch (tag)
		{
			case COLLECT_RSAPASSWORDPASSCODE:
				if (text != null)
				{
					map.put(1, text);
				}
				break;
			default:
				break;
		}

		return map;
	}

	/**
	 * Maps each field index to whether its input is masked. Tags that reach the default case leave
	 * the map empty, so every field shows in clear.
	 */
	private static SparseBooleanArray buildSecretMap(int tag)
	{
		SparseBooleanArray map = new SparseBooleanArray();
		switch (tag)
		{
			case COLLECT_USERNAME:
			case COLLECT_GTA_EMAIL:
				map.put(1, false);
				break;
			case COLLECT_RSAPASSCODE:
			case COLLECT_SINGLELINE:
			case COLLECT_PIN:
			case COLLECT_NEXTTOKENCODE:
			case COLLECT_PASSWORD:
				map.put(1, true);
				break;
			case COLLECT_USERNAMEPASSWORD:
				map.put(1, false);
				map.put(2, true);
				break;
			case COLLECT_RSAPASSWORDPASSCODE:
				// Without a break this case falls through to COLLECT_NEWPIN, so both of its fields
				// end up masked.
				map.put(1, true);
			case COLLECT_NEWPIN:
				map.put(2, true);
				map.put(1, true);
				break;
			case COLLECT_USERNAME_PASSWORD_DOMAIN:
				map.put(1, false);
				map.put(2, true);
				map.put(3, false);
				break;
			case COLLECT_CHANGEPASSWORD:
				map.put(1, true);
				map.put(2, true);
				map.put(3, true);
				break;
			case COLLECT_USERNAME_DOMAIN_SECURITYTOKEN:
				map.put(1, false);
				map.put(2, false);
				map.put(3, true);
				break;
			case COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN:
				map.put(1, false);  // user name
				map.put(2, true);   // password
				map.put(3, false);  // domain
				map.put(4, true);   // secure token
				break;
			case COLLECT_OFFLINEPASSWORD:
				map.put(1, true);
				map.put(2, true);
				break;
			case COLLECT_OFFLINEPASSWORD_CHANGE:
				map.put(1, true);
				map.put(2, true);
				map.put(3, true);
				break;
			default:
				break;
		}

		return map;
	}

	// Collect old, new1 and new2 offline passwords; all three fields are secret.
	public ChangePasswordInformation collectChangeOfflinePasswordInformation(String title, String hint1, String text) throws DeliveryServicesException
	{
		// Argument order is shifted: title is passed as the hint, which this tag's labels ignore,
		// hint1 becomes the dialog title override, and text is the caption.
		HashMap<String, String> userInputMap = collectUserInput(3, title, hint1, COLLECT_OFFLINEPASSWORD_CHANGE, text, false);
		return collectInformation(userInputMap);
	}

	/**
	 * Reads the first three map entries as old, new and confirm passwords; a key missing from the
	 * map makes toCharArray throw NullPointerException.
	 */
	public ChangePasswordInformation collectInformation(HashMap<String, String> userInputMap)
	{
		ChangePasswordInformation changePwdInfo = new ChangePasswordInformation();
		changePwdInfo.oldPassword = userInputMap.get(COLLECT_FIRST_EDIT_TEXT).toCharArray();
		changePwdInfo.newPassword = userInputMap.get(COLLECT_SECOND_EDIT_TEXT).toCharArray();
		changePwdInfo.newPassword2 = userInputMap.get(COLLECT_THIRD_EDIT_TEXT).toCharArray();
		return changePwdInfo;
	}

	public ChangePasswordInformation collectChangeOfflinePasswordInformation(String title, String hint1, Integer text) throws DeliveryServicesException
	{
		// Empty hint and title override mean the labels come from the tag defaults and the title
		// from m_titleId; text is resolved as a string resource caption.
		HashMap<String, String> userInputMap = collectUserInput(3, "", "", COLLECT_OFFLINEPASSWORD_CHANGE, text, false);
		return collectInformation(userInputMap);
	}

	public CollectPassword collectOfflinePassword(Integer heading) throws DeliveryServicesException
	{
		CollectPassword collectPassword = null;
		// Two masked fields, password and re-entry; heading is a caption resource id.
		HashMap<String, String> userInputMap = collectUserInput(2, "", "", COLLECT_OFFLINEPASSWORD, heading, false);
		// collectUserInput returns m_userInputMap as it stands, which may be null, and then this
		// method returns null too.
		if (userInputMap != null)
		{
			collectPassword = new CollectPassword();
			collectPassword.password = userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
			collectPassword.confirmPassword  = userInputMap.get(COLLECT_SECOND_EDIT_TEXT);
		}

		return collectPassword;
	}

	public CollectPassword collectOfflinePassword(String heading) throws DeliveryServicesException
	{
		CollectPassword collectPassword = null;
		// Same as the Integer overload except that the heading string is shown as the caption
		// directly.
		HashMap<String, String> userInputMap = collectUserInput(2, "", "", COLLECT_OFFLINEPASSWORD, heading, false);
		if (userInputMap != null)
		{
			collectPassword = new CollectPassword();
			collectPassword.password = userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
			collectPassword.confirmPassword  = userInputMap.get(COLLECT_SECOND_EDIT_TEXT);
		}

		return collectPassword;
	}

	/**
	 * Shared dialog driver. hint overrides some field labels, titleOverride replaces the title,
	 * tag selects the field setup and caption is either a string resource id or a literal string.
	 * The result is the map stored by the positive-button callback.
	 */
	private HashMap<String, String> collectUserInput(final int numInputFields,
	                                                 final String hint,
	                                                 final String titleOverride,
	                                                 final int tag,
	                                                 final Object caption,
	                                                 final boolean bDisplayAlert) throws DeliveryServicesException
	{
		// Without this reset, a cancel from an earlier dialog would make this call throw even
		// after a successful entry.
		m_errCode = AsyncTaskStatus.StatusSuccess;

		// Check if any activity is available
		if (m_uiCallback != null)
		{
			final Activity activity = m_uiCallback.getVisibleActivity();
			// With no visible activity, or with one that is finishing, no dialog is shown and the
			// call ends with StatusErrorSilentAuthFailed.
			if (activity == null || activity.isFinishing())
			{
				m_errCode = AsyncTaskStatus.StatusErrorSilentAuthFailed;
			}
			else
			{
				// The map and status are read after this call returns, so they reflect the dialog
				// only if runOnUiThread waits for notifyBackgroundThreadOnCompletion.
				m_uiCallback.runOnUiThread(new IUIActivityThreadRunnable()
				{
					@Override
					public void run(IUIActivityCallback uiCallback,
					                final IUIActivityThreadRunnableCallback callback)
					{
						// Resources come from the activity captured before the hop, not from the
						// uiCallback passed into run.
						Resources r = activity.getResources();

						// titleOverride replaces the dialog title. A null or empty value falls back to
						// m_titleId.
						String localTitle = titleOverride;
						if (TextUtils.isEmpty(localTitle))
						{
							localTitle = r.getString(m_titleId);
						}

						String positiveButtonText = null;
						if (m_positiveButtonTextId != null)
						{
							positiveButtonText = r.getString(m_positiveButtonTextId);
						}

						String negativeButtonText = null;
						if (m_negativeButtonTextId != null)
						{
							negativeButtonText = r.getString(m_negativeButtonTextId);
						}

						String captionString = null;

						// An Integer caption is a string resource id and a String is used as is;
						// anything else, including null, leaves the caption null.
						if (caption instanceof Integer)
						{
							captionString = caption == null ? null : r.getString((Integer) caption);
						}
						else if (caption instanceof String)
						{
							captionString = (String) caption;
						}

						// The hint is passed on; the initial text always comes from the
						// tag defaults.
						FormInterface form = buildFormInterface(activity, localTitle, numInputFields, hint, "", tag);

						// bDisplayAlert and m_customAuthArgs are passed through to UIBuilder
						// without being interpreted here.
						UIBuilder uiBuilder = new UIBuilder(form,
						                                    captionString,
						                                    positiveButtonText,
						                                    negativeButtonText,
						                                    activity,
						                                    new UIBuilderCallback()
						                                    {

							                                    @Override
							                                    public void onPositiveButton(
									                                    HashMap<String, String> userInputMap)
							                                    {
								                                    // Only the confirm path stores a map, and it leaves
								                                    // m_errCode at StatusSuccess.
								                                    m_userInputMap = userInputMap;
								                                    callback.notifyBackgroundThreadOnCompletion();
							                                    }

							                                    @Override
							                                    public void onCancel()
							                                    {
								                                    // The cancel path turns into a
								                                    // DeliveryServicesException carrying
								                                    // StatusUserCancelled once control returns to the
								                                    // caller.
								                                    m_errCode = AsyncTaskStatus.StatusUserCancelled;
								                                    callback.notifyBackgroundThreadOnCompletion();
							                                    }
						                                    },
						                                    bDisplayAlert,
						                                    m_customAuthArgs);
						uiBuilder.displayForm();
					}
				});
			}
		}
		else
		{
			// A gatherer built without a UI callback can never show a dialog, so it fails the same
			// way a missing activity does.
			m_errCode = AsyncTaskStatus.StatusErrorSilentAuthFailed;
		}

		// Any status other than StatusSuccess is thrown. The field is reset at the start of this method.
		if (m_errCode != AsyncTaskStatus.StatusSuccess)
		{
			throw new DeliveryServicesException(m_errCode);
		}

		// Reached only when the status is still StatusSuccess.
		return m_userInputMap;
	}

	/**
	 * Builds and shows the form at once, with no thread hop and no use of instance fields, so the
	 * caller must already be on the UI thread. The result reaches completionCallback directly.
	 */
	public static void collectUserInputOnUIThread(final Activity activity,
	                                              final int title_id,
	                                              final int numInputFields,
	                                              final String text1,
	                                              final String text2,
	                                              final int tag,
	                                              final Object caption,
	                                              final boolean bDisplayAlert,
	                                              final Integer positiveButtonTextId,
	                                              final Integer negativeButtonTextId,
	                                              final UIBuilderCallback completionCallback,
	                                              AuthCustomArgs customAuthArgs)
	{
		Resources r = activity.getResources();

		// There is no title override here; title_id must be a valid string resource.
		String localTitle = r.getString(title_id);

		String positiveButtonText = null;
		if (positiveButtonTextId != null)
		{
			positiveButtonText = r.getString(positiveButtonTextId);
		}

		String negativeButtonText = null;
		if (negativeButtonTextId != null)
		{
			negativeButtonText = r.getString(negativeButtonTextId);
		}

		String captionString = null;

		if (caption instanceof Integer)
		{
			captionString = caption == null ? null : r.getString((Integer) caption);
		}
		else if (caption instanceof String)
		{
			captionString = (String) caption;
		}

		// The empty hint means every label comes from the tag defaults in buildHintMap.
		FormInterface form = buildFormInterface(activity, localTitle, numInputFields, "", "", tag);

		UIBuilder uiBuilder = new UIBuilder(form,
		                                    captionString,
		                                    positiveButtonText,
		                                    negativeButtonText,
		                                    activity,
		                                    completionCallback,
                                            bDisplayAlert,
		                                    customAuthArgs);
		uiBuilder.displayForm();
	}

	public String collectGTAEmail() throws DeliveryServicesException
	{
		// One unmasked field with an empty label; the strGTAEmailAcceptHint caption is the only
		// prompt, and the title comes from m_titleId.
		HashMap<String, String> userInputMap = collectUserInput(1, "", "", COLLECT_GTA_EMAIL, R.string.strGTAEmailAcceptHint, false);
		return userInputMap.get(COLLECT_FIRST_EDIT_TEXT);
	}
}

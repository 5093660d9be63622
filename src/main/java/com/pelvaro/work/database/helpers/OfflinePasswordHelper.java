package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule.PasswordComplexity;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule.PasswordStrength;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule.PasswordType;
import com.pelvaro.work.offlinepassword.HistoryPasswordRule;
import com.pelvaro.work.offlinepassword.LengthPasswordRule;
import com.pelvaro.work.offlinepassword.PasswordData;
import com.pelvaro.work.offlinepassword.PasswordRuleBuilder;
import com.pelvaro.work.offlinepassword.PasswordRuleResult;
import com.pelvaro.work.offlinepassword.PasswordRules.Rules;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers that store offline password rules per profile in OfflinePasswordTable, one
 * Key/Value row per rule, and evaluate a password against them.
 */
public class OfflinePasswordHelper {

	/**
	 * Replaces every stored rule of the profile with the given map. A null map leaves the profile
	 * with no rules.
	 */
	public static void updateOfflinePasswordDetails(final AndroidDatabaseHelper databaseHelper, final int aProfileId, EnumMap<Rules, String> aOfflinePasswordParams) {

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Delete and inserts share one transaction, so if any step throws, the old rows stay and
		// none of the new ones are kept.
		try {
			db.beginTransaction();
			final String whereClause = "ProfileId" + " = ?";

			// Delete all the old values.
			db.delete("OfflinePasswordTable", whereClause, new String[]{Long.toString(aProfileId)});

			// Insert the new values.
			if (aOfflinePasswordParams != null) {
				// Key is stored as the enum constant name so getOfflinePasswordDetails can turn it
				// back with Rules.valueOf.
				for (Map.Entry<Rules, String> entry : aOfflinePasswordParams.entrySet()) {
					ContentValues entryValues = new ContentValues();
					entryValues.put("Key", entry.getKey().name());
					entryValues.put("Value", entry.getValue());
					entryValues.put("ProfileId", aProfileId);

					db.insert("OfflinePasswordTable", null, entryValues);
				}
			}

			// Must follow the last insert: endTransaction in the finally block commits only if
			// this line was reached.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Single delete with no transaction; the same result as updateOfflinePasswordDetails with a
	 * null map.
	 */
	public static void clearOfflinePasswordRules(final AndroidDatabaseHelper databaseHelper, final int aProfileId) {

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		final String whereClause = "ProfileId" + " = ?";

		// Delete all the old values.
		db.delete("OfflinePasswordTable", whereClause, new String[]{Long.toString(aProfileId)});
	}


	protected static void insertOfflinePasswordDetails(final SQLiteDatabase aDB, final int aProfileId, final Rules aOfflinePasswordParamKey, final String aOfflinePasswordParamValue) {
		ContentValues values = new ContentValues();

		values.put("Key", aOfflinePasswordParamKey.name());
		values.put("Value", aOfflinePasswordParamValue);
		values.put("ProfileId", aProfileId);

		// Inserting Row
		aDB.insert("OfflinePasswordTable", null, values);
	}

	/**
	 * Returns an empty map, never null, when the profile has no rows. If two rows share a key, the
	 * later row read wins.
	 */
	public static EnumMap<Rules, String> getOfflinePasswordDetails(final AndroidDatabaseHelper aDatabaseHelper, final int aProfileId) {
		final EnumMap<Rules, String> offlinePasswordParams = new EnumMap<Rules, String>(Rules.class);
		final String[] fromColumns = {"Key", "Value"};
		final String queryString = "ProfileId" + " = ?";

		final Cursor cursor = aDatabaseHelper.getDatabase().query(
				"OfflinePasswordTable", fromColumns,
				queryString, new String[]{String.valueOf(aProfileId)}, null, null, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String offlinePasswordKeyValStr = cursor.getString(cursor.getColumnIndex("Key"));
				// Throws IllegalArgumentException if a stored key is not exactly a Rules constant
				// name.
				Rules offlinePasswordKeyVal = Rules.valueOf(offlinePasswordKeyValStr);

				offlinePasswordParams.put(offlinePasswordKeyVal, cursor.getString(cursor.getColumnIndex("Value")));
				cursor.moveToNext();
			}
		}
		cursor.close();

		return offlinePasswordParams;
	}

	public interface PasswordExpiryDialogCancelCallback{
		public void onPasswordExpiryDialogCancelled();
	}


	/**
	 * This method will check for parameters in this profile and delete if its there
	 */
	public static void onDeleteProfile(final SQLiteDatabase db, int aProfileRowId) {

		// Whenever an profile gets deleted delete corresponding  parameters
		final String whereClause = "ProfileId" + " = ?";

		db.delete("OfflinePasswordTable", whereClause, new String[]{Long.toString(aProfileRowId)});

	}



	/**
	 * This method return true if the offline password is numeric else false
	 *
	 * @param mRules - rules related to offline password
	 * @return true / false
	 */
	public static boolean isOfflinePasswordNumeric(EnumMap<Rules, String> mRules) {
		// PASSCODE_TYPE takes precedence; PASSCODE_COMPLEXITY is read only when the type is null
		// or empty. Values are trimmed and upper-cased with Locale.ENGLISH, so " numeric " matches
		// NUMERIC on any device locale.
		boolean isOfflinepasswordNumeric;

		try {
			final String passwordType = mRules.get(Rules.PASSCODE_TYPE);
			if(TextUtils.isEmpty(passwordType)) {
				final String passwordComplexityString = mRules.get(Rules.PASSCODE_COMPLEXITY);
				PasswordComplexity passwordComplexity = PasswordComplexity.valueOf(passwordComplexityString.trim().toUpperCase(Locale.ENGLISH));
				isOfflinepasswordNumeric = (passwordComplexity == PasswordComplexity.NUMERIC);
			} else {
				final PasswordType passwordTypeVal = PasswordType.valueOf(passwordType.trim().toUpperCase(Locale.ENGLISH));
				isOfflinepasswordNumeric = (passwordTypeVal == PasswordType.NUMERIC);
			}

		}catch (IllegalArgumentException | NullPointerException iaExp) {
			iaExp.printStackTrace();
			// An unrecognised or missing value is treated as numeric.
			isOfflinepasswordNumeric = true;
		}
		return isOfflinepasswordNumeric;
	}


	/**
	 * This method return true if the offline password is complex else false
	 * In case of complexity it should be "complex"
	 * In case of type it should be "alphanumeric" and strength "strong"
	 *
	 * @param mRules - rules related to offline password
	 * @return true / false
	 */
	public static boolean isOfflinePasswordComplex(EnumMap<Rules, String> mRules) {
		// PASSCODE_COMPLEXITY takes precedence and must be COMPLEX. Without it, the type must be
		// ALPHANUMERIC and the strength STRONG. An unrecognised or missing value gives false.
		boolean isOfflinepasswordComplex = false;

		try {
			final String passwordComplexityString = mRules.get(Rules.PASSCODE_COMPLEXITY);
			if(TextUtils.isEmpty(passwordComplexityString)) {
				final String passwordType = mRules.get(Rules.PASSCODE_TYPE);
				final PasswordType passwordTypeVal = PasswordType.valueOf(passwordType.trim().toUpperCase(Locale.ENGLISH));
				boolean isOfflinepasswordTypeAlphanumeric = (passwordTypeVal == PasswordType.ALPHANUMERIC);

				final String passwordStrength = mRules.get(Rules.PASSCODE_STRENGTH);
				final PasswordStrength passwordStrengthVal = PasswordStrength.valueOf(passwordStrength.trim().toUpperCase(Locale.ENGLISH));
				boolean isOfflinepasswordStrengthStrong = (passwordStrengthVal == PasswordStrength.STRONG);

				isOfflinepasswordComplex = isOfflinepasswordTypeAlphanumeric && isOfflinepasswordStrengthStrong;
			} else {
				final PasswordComplexity passwordComplexity = PasswordComplexity.valueOf(passwordComplexityString.trim().toUpperCase(Locale.ENGLISH));
				isOfflinepasswordComplex = (passwordComplexity == PasswordComplexity.COMPLEX);
			}

		}catch (IllegalArgumentException | NullPointerException iaExp) {

		}
		return isOfflinepasswordComplex;
	}


	/**
	 * If length is not available or exception occurs in parsing assume it as 6 only
	 *
	 * @param mRules - rules related to offline password
	 * @return 6 or passcode_min_length
	 */
	public static int getOfflinePasswordMinLength(EnumMap<Rules, String> mRules) {
		// Falls back to 6 when the rule is missing, empty or not an integer, e.g. "8" gives 8 and
		// "abc" gives 6. There is no range check, so "0" or "-1" is returned as is.
		int returnValue = 6;
		final String passwordMinLength = mRules.get(Rules.PASSCODE_MIN_LENGTH);
		try {
			if(TextUtils.isEmpty(passwordMinLength)) {
				returnValue = 6;
			} else {
				returnValue = Integer.parseInt(passwordMinLength);
			}
		} catch (NumberFormatException nfe) {

		}
		return returnValue;
	}

    /**
     * Call this method to validate the password.
     * Whenever the password is numeric, max length is set equal to min length (6 digits if no min length rule is given).
	 * @throws com.pelvaro.work.exception.OfflinePasswordException
     */
    public static void checkPasswordRules(String password,
                                          ArrayList<AccountHelper.OfflinePasswordHistoryDetail> passwordHistory,
                                          EnumMap<Rules, String> rules) throws OfflinePasswordException {
        // With null or empty rules no check is made and any password passes.
        if ((rules != null) && (!rules.isEmpty())) {
            // Create the builder
            PasswordRuleBuilder passwordRuleBuilder = new PasswordRuleBuilder();

            // Create our complexity rule processor
            ComplexityPasswordRule complexityRule = new ComplexityPasswordRule();
            LengthPasswordRule lengthRule = null;

            // Go through the map and create our various password rules
            for (Map.Entry<Rules, String> entry : rules.entrySet()) {
                // EnumMap iterates in Rules declaration order. A value that does not parse throws
                // NumberFormatException or IllegalArgumentException rather than
                // OfflinePasswordException.
                switch (entry.getKey()) {
                    case PASSCODE_MIN_LENGTH:
                        // Create the rule for the length
                        lengthRule = new LengthPasswordRule(Integer.parseInt(entry.getValue()));
                        passwordRuleBuilder.addPasswordRule(lengthRule);
                        break;

                    case PASSCODE_HISTORY:
                        // Create the history rule
                        HistoryPasswordRule historyPasswordRule = new HistoryPasswordRule(Integer.parseInt(entry.getValue()));
                        passwordRuleBuilder.addPasswordRule(historyPasswordRule);
                        break;

                    case PASSCODE_COMPLEXITY:
                        // Add the complexity rule
                        complexityRule.add(ComplexityPasswordRule.PasswordComplexity.valueOf(entry.getValue().trim().toUpperCase(Locale.ENGLISH)));
                        break;

                    case PASSCODE_TYPE:
                        // Add the type rule
                        complexityRule.add(ComplexityPasswordRule.PasswordType.valueOf(entry.getValue().trim().toUpperCase(Locale.ENGLISH)));
                        break;

                    case PASSCODE_STRENGTH:
                        // Add the strength rule
                        complexityRule.add(ComplexityPasswordRule.PasswordStrength.valueOf(entry.getValue().trim().toUpperCase(Locale.ENGLISH)));
                        break;

                    default:
                        // Ignore others
                        break;
                }
            }
            // Added even when no complexity, type or strength entry was present.
            passwordRuleBuilder.addPasswordRule(complexityRule);

            // Numeric passcodes have a fixed length. Without a min-length rule they must be
            // exactly 6 digits; with min 4 they must be exactly 4.
            if (complexityRule != null && complexityRule.isNumeric()) {
                if (lengthRule == null) {
                    lengthRule = new LengthPasswordRule(6, 6);
                    passwordRuleBuilder.addPasswordRule(lengthRule);
                }
                else {
                    // Set the max length
                    lengthRule.setMaxEqualsMin();
                }
            }

            // Create the PasswordData object to validate against
            PasswordData passwordData = new PasswordData(password, passwordHistory);

            // Validate against the rules
            PasswordRuleResult passwordRuleResult= passwordRuleBuilder.applyRulesAndReturnFailures(passwordData);

            // Did we succeed?
            if (!passwordRuleResult.isValid()) {
                // Carries every failure reason at once, not only the first.
                throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordInvalid, passwordRuleResult.getFailureReasons());
            }

        }
    }
}

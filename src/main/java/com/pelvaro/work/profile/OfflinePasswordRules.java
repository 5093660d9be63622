/*
 * Keeps one profile's offline password rules in an EnumMap of string values loaded from the
 * database, and answers questions about them such as expiry, type, minimum length and history
 * length. Updates and clears write to the database first and then replace the in-memory map, and
 * rule checks and change detection work against whichever map is current.
 */
package com.pelvaro.work.profile;

import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.AccountHelper.OfflinePasswordHistoryDetail;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.offlinepassword.PasswordRules.Rules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;

public class OfflinePasswordRules
{
	private EnumMap<PasswordRules.Rules, String> m_Rules;
	private AndroidDatabaseHelper m_dbHelper;
	private int m_profileRowId;

	public OfflinePasswordRules(int profileRowId, AndroidDatabaseHelper dbhelper)
	{
		// Keeps an acquired reference for later writes; the initial read uses the passed helper
		// directly.
		m_dbHelper = dbhelper.acquireReference();
		m_profileRowId = profileRowId;
		m_Rules = OfflinePasswordHelper.getOfflinePasswordDetails(dbhelper, m_profileRowId);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public synchronized EnumMap<PasswordRules.Rules, String> getRules()
	{
		return m_Rules;
	}

	private synchronized int getExpiryTimeOfOfflinePassword()
	{
		int ageExpiry = 0;

		// A missing PASSCODE_EXPIRY gives 0, which isOfflinePasswordExpired treats as never
		// expiring; a non-numeric value makes parseInt throw NumberFormatException.
		if(m_Rules.containsKey(Rules.PASSCODE_EXPIRY))
		{
			ageExpiry = Integer.parseInt(m_Rules.get(Rules.PASSCODE_EXPIRY));
		}

		return ageExpiry;
	}

	public boolean isOfflinePasswordExpired(long creationTime)
	{
		boolean retValue = false;
		int passwordExpiryDays = getExpiryTimeOfOfflinePassword();
		if (passwordExpiryDays > 0)
		{
			// Long factors keep the product from overflowing int: 90 days gives 7,776,000,000 ms,
			// beyond the int range.
			long time = passwordExpiryDays * 24L * 3600L * 1000L;
			Calendar c = Calendar.getInstance();
			long currentTime = c.getTimeInMillis();

			// Expired only when strictly more than the allowed time has passed since creationTime,
			// which must be in epoch milliseconds to match Calendar.
			if(time < currentTime - creationTime)
			{
				retValue = true;
			}
			else
			{
				retValue = false;
			}
		}
		return retValue;
	}

	public boolean isOfflinePasswordNumeric()
	{
		return OfflinePasswordHelper.isOfflinePasswordNumeric(m_Rules);
	}

	public boolean isOfflinePasswordComplex()
	{
		return OfflinePasswordHelper.isOfflinePasswordComplex(m_Rules);
	}

	public int getOfflinePasswordMinLength()
	{
		return OfflinePasswordHelper.getOfflinePasswordMinLength(m_Rules);
	}

	public int getOfflinePasswordHistoryLength()
	{
		int returnValue = PasswordRules.OFFLINE_PASSWORD_DEFAULT_HISTORY_LENGTH;
		String passwordHistoryLength = m_Rules.get(Rules.PASSCODE_HISTORY);
		try
		{
			// Absent, empty or non-numeric values all fall back to the default of 5.
			returnValue = (TextUtils.isEmpty(passwordHistoryLength)) ? PasswordRules.OFFLINE_PASSWORD_DEFAULT_HISTORY_LENGTH : Integer
					.parseInt(passwordHistoryLength);
		}
		catch (NumberFormatException e)
		{
			return returnValue;
		}

		return returnValue;
	}
	public synchronized void checkPasswordRules(String password,
			ArrayList<OfflinePasswordHistoryDetail> passwordHistory)
			throws OfflinePasswordException
	{
		OfflinePasswordHelper.checkPasswordRules(password, passwordHistory, m_Rules);
	}

	/**
	 * Both absent counts as equal and only one present as different; when both are present the
	 * values are compared ignoring case, so "numeric" matches "Numeric".
	 */
	private boolean isKeyValueSame(PasswordRules.Rules rule, EnumMap<PasswordRules.Rules, String> rule1,
			EnumMap<PasswordRules.Rules, String> rule2)
	{
		boolean isSame = true;

		if (!rule1.containsKey(rule) && !rule2.containsKey(rule))
		{
			isSame = true;
		}
		else if (rule1.containsKey(rule) != rule2.containsKey(rule))
		{
			isSame = false;
		}
		else
		{
			String val1 = rule1.get(rule);
			String val2 = rule2.get(rule);
			isSame = val1.equalsIgnoreCase(val2);
		}

		return isSame;
	}

	public synchronized boolean hasRulesChanged(EnumMap<PasswordRules.Rules, String> passwordRules)
	{
		boolean changed = false;

		// Only minimum length, complexity, type and strength are compared, so changes to expiry,
		// history or the enable flags report no change.
		if (passwordRules.isEmpty() && m_Rules.isEmpty())
		{
			changed = false;
		}
		else if (!isKeyValueSame(Rules.PASSCODE_MIN_LENGTH, passwordRules, m_Rules))
		{
			changed = true;
		}
		else if (!isKeyValueSame(Rules.PASSCODE_COMPLEXITY, passwordRules, m_Rules))
		{
			changed = true;
		}
		else if (!isKeyValueSame(Rules.PASSCODE_TYPE, passwordRules, m_Rules))
		{
			changed = true;
		}
		else if (!isKeyValueSame(Rules.PASSCODE_STRENGTH, passwordRules, m_Rules))
		{
			changed = true;
		}

		return changed;
	}

	public synchronized void updateOfflinePasswordRules(EnumMap<PasswordRules.Rules, String> newRules)
	{
		// The database is written before the map is replaced, and the caller's map is kept by
		// reference.
		OfflinePasswordHelper.updateOfflinePasswordDetails(m_dbHelper, m_profileRowId, newRules);
		m_Rules = newRules;
	}

	public synchronized void clearOfflinePasswordRules()
	{
		// Clears the stored rules, then replaces the in-memory map with an empty one.
		OfflinePasswordHelper.clearOfflinePasswordRules(m_dbHelper, m_profileRowId);
		m_Rules = new EnumMap<PasswordRules.Rules, String>(PasswordRules.Rules.class);
	}
}

/*
 * Rejects a password in which any character repeats, while null or empty passwords pass.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.avenger.R;

public class UniqueCharacterRule extends PasswordRule
{
	@Override
	PasswordRuleResult validate(PasswordData passwordData)
	{
		PasswordRuleResult result = new PasswordRuleResult(true);
		String password = passwordData.getPassword();
        if ((password == null) || (password.length() <= 0))
        {
        	return result;
        }
		boolean isUnique = true;
		// one slot per possible char value
		boolean[] seenChars = new boolean[Character.MAX_VALUE + 1];
		for (int i = 0; i < password.length(); i++)
		{
			if (seenChars[password.charAt(i)])
			{
				isUnique = false;
				break;
			}
			seenChars[password.charAt(i)] = true;
		}
		result.setValid(isUnique);

		// The failure reason carries no format arguments.
		if (!result.isValid()) {
			result.addFailureReason(new PasswordRuleResultReason(R.string.strAllcharactersShouldbeUnique));
		}
		return result;
	}
}

/*
 * Rejects a password that is one repeated character, or that rises or falls by one code point over
 * its whole length, and adds the consecutive-characters reason.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.avenger.R;

public class ConsecutiveCharactersRule extends PasswordRule
{
    /**
     * Checks the whole password, not portions: 1111, 1234, 4321 and abcd fail, while 12345a
     * passes. A null or empty password passes, but any single character fails, because the repeat
     * loop never runs and leaves i at length minus one.
     */
    @Override
    PasswordRuleResult validate(PasswordData passwordData)
    {
        PasswordRuleResult result = new PasswordRuleResult(true);
        String password = passwordData.getPassword();
        if (password != null && password.length() > 0)
        {
            // Check if password has all consecutive same characters like 3333
            int i = 0;
            // Check for consecutive chars
            for (i = 0; i < password.length() - 1; i++)
            {
                if (password.charAt(i) != password.charAt(i + 1))
                {
                    break;
                }
            }
            if (i == (password.length() - 1))
            {
                result.setValid(false);
            }

            // Check for ascending sequential characters
            for (i = 0; i < password.length(); i++)
            {
                // charAt(0) + i is an int, so the comparison is by code point; for example, '6' +
                // 3 is '9'.
                if (password.charAt(i) != (password.charAt(0) + i))
                {
                    break;
                }
            }
            if (i == password.length())
            {
                result.setValid(false);
            }

            // Check for descending sequential characters
            for (i = 0; i < password.length(); i++)
            {
                if (password.charAt(i) != (password.charAt(0) - i))
                {
                    break;
                }
            }
            if (i == password.length())
            {
                result.setValid(false);
            }
        }

        if (!result.isValid())
        {
            result.addFailureReason(new PasswordRuleResultReason(R.string.strConsecutiveCharactersNotAllowed));
        }

        return result;
    }
}

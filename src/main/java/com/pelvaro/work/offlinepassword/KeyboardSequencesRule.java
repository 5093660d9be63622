/*
 * Rejects a password whose ASCII letters, read in order and ignoring all other characters, rise by
 * one code point each, and adds the consecutive-characters reason.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.avenger.R;

public class KeyboardSequencesRule extends PasswordRule
{
    /**
     * A null or empty password passes, as does one with fewer than two letters. a1b2c3 collects
     * abc and fails; a descending run such as cba passes, and case counts, so aBc breaks at index
     * 1.
     */
    @Override
    PasswordRuleResult validate(PasswordData passwordData)
    {
        PasswordRuleResult result = new PasswordRuleResult(true);
        String password = passwordData.getPassword();
        if (password != null && password.length() > 0)
        {
            // Check if the letters of the password form an ascending sequence like abcd
            StringBuilder letterPortion = new StringBuilder();

            // collect alpha in the same order
            int i = 0;
            for (; i < password.length(); ++i)
            {
                char c = password.charAt(i);
                // Digits and symbols are dropped, so they never break a run: ab-cd still gives
                // abcd.
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
                {
                    letterPortion.append(c);
                }
            }

            if (letterPortion.length() >= 2)
            {
                // Checking for sequential letters
                for (i = 0; i < letterPortion.length(); i++)
                {
                    if (letterPortion.charAt(i) != (letterPortion.charAt(0) + i))
                    {
                        break;
                    }
                }

                if (i == letterPortion.length())
                {
                    result.setValid(false);
                }
            }

            if (!result.isValid())
            {
                result.addFailureReason(new PasswordRuleResultReason(R.string.strConsecutiveCharactersNotAllowed));
            }
        }

        return result;
    }
}

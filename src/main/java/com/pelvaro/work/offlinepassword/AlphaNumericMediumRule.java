/*
 * Rejects a password whose digit and non-digit characters both form a trivial pattern. validate
 * splits the password, in order, into a digit portion and a non-digit portion, and fails when both
 * are one repeated character. Otherwise, if the password changes between digit and non-digit at
 * most once, it fails when both portions run up or down by one code point. Either failure adds the
 * same consecutive-characters reason.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.avenger.R;

public class AlphaNumericMediumRule extends PasswordRule
{
    /**
     * Starts valid and can only turn invalid; a null or empty password passes. Each check needs
     * both portions to hold at least two characters, so a password of only digits or only
     * non-digits, such as 3333 or 1234, is never rejected here.
     */
    @Override
    PasswordRuleResult validate(PasswordData passwordData)
    {
        PasswordRuleResult result = new PasswordRuleResult(true);
        String password = passwordData.getPassword();
        if (password != null && password.length() > 0)
        {
            //Check if both the numeric and the non-numeric portions consist of one repeated character, like 3333
            StringBuilder numericPortion = new StringBuilder();
            StringBuilder nonNumericPortion = new StringBuilder();

            /* collect numeric & alpha in the same order
             */
            int i = 0;
            // Only ASCII 0 to 9 count as digits; letters and symbols all go to the non-digit
            // portion, in their original order, so a1b1 gives 11 and ab.
            for (; i < password.length(); ++i)
            {
                char c = password.charAt(i);
                if (c >= '0' && c <= '9')
                {
                    numericPortion.append(c);
                }
                else
                {
                    nonNumericPortion.append(c);
                }
            }

            boolean allNumbersSame = false;
            boolean allCharactersSame = false;

            // The loop breaks at the first differing neighbours, so i ends at length minus one
            // only if every pair matched: 777 sets the flag, while 787 breaks at 0.
            if (numericPortion.length() >= 2)
            {
                //Check for consecutive same chars
                for (i = 0; i < numericPortion.length() - 1; i++)
                {
                    if (numericPortion.charAt(i) != numericPortion.charAt(i + 1))
                    {
                        break;
                    }
                }

                if (i == (numericPortion.length() - 1))
                {
                    allNumbersSame = true;
                }
            }

            if (nonNumericPortion.length() >= 2)
            {
                //Check for consecutive same chars
                for (i = 0; i < nonNumericPortion.length() - 1; i++)
                {
                    if (nonNumericPortion.charAt(i) != nonNumericPortion.charAt(i + 1))
                    {
                        break;
                    }
                }

                if (i == (nonNumericPortion.length() - 1))
                {
                    allCharactersSame = true;
                }
            }

            // Both portions must be repeats: aa11 fails, while aa12 or a111 goes on to the
            // sequence check.
            if (allNumbersSame && allCharactersSame)
            {
                result.setValid(false);
            }

            if (result.isValid())
            {
                // Check whether the password switches between numeric and non-numeric at most once
                boolean switchHappened = false;
                boolean twoSwitchesPresent = false;

                // The XOR is true where neighbours fall on different sides, and the loop stops at
                // the second such change. abc123 has one change and is checked further; a1b2 has
                // three, skips the sequence check and stays valid.
                for (i = 1; i < password.length(); i++)
                {
                    if (isNumeric(password.charAt(i)) ^ isNumeric(password.charAt(i - 1)))
                    {
                        if (switchHappened == true)
                        {
                            twoSwitchesPresent = true;
                            break;
                        }
                        else
                        {
                            switchHappened = true;
                        }
                    }
                }

                if (twoSwitchesPresent == false)
                {
                    boolean numbersConsecutive = false;
                    boolean alphabetsConsecutive = false;

                    // Collect the portions again from scratch
                    numericPortion.setLength(0);
                    nonNumericPortion.setLength(0);

                    for (i = 0; i < password.length(); i++)
                    {
                        char c = password.charAt(i);
                        if (c >= '0' && c <= '9')
                        {
                            numericPortion.append(c);
                        }
                        else
                        {
                            nonNumericPortion.append(c);
                        }
                    }

                    // Compares each digit with the first digit plus its index, as code points, so
                    // 123 matches and 135 breaks at index 1; i equals the length only when there
                    // was no break. The descending test runs only if this one failed, and accepts
                    // 321.
                    if (numericPortion.length() >= 2)
                    {
                        //Check for sequential numbers
                        for (i = 0; i < numericPortion.length(); i++)
                        {
                            if (numericPortion.charAt(i) != (numericPortion.charAt(0) + i))
                            {
                                break;
                            }
                        }

                        if (i == numericPortion.length())
                        {
                            numbersConsecutive = true;
                        }

                        if (numbersConsecutive == false)
                        {
                            for (i = 0; i < numericPortion.length(); i++)
                            {
                                if (numericPortion.charAt(i) != (numericPortion.charAt(0) - i))
                                {
                                    break;
                                }
                            }

                            if (i == numericPortion.length())
                            {
                                numbersConsecutive = true;
                            }
                        }
                    }

                    // The same tests run by code point on the non-digit portion, so abc and cba
                    // count, and case matters: aBc does not.
                    if (nonNumericPortion.length() >= 2)
                    {
                        //Check for sequential alphabets
                        for (i = 0; i < nonNumericPortion.length(); i++)
                        {
                            if (nonNumericPortion.charAt(i) != (nonNumericPortion.charAt(0) + i))
                            {
                                break;
                            }
                        }

                        if (i == nonNumericPortion.length())
                        {
                            alphabetsConsecutive = true;
                        }

                        if (alphabetsConsecutive == false)
                        {
                            for (i = 0; i < nonNumericPortion.length(); i++)
                            {
                                if (nonNumericPortion.charAt(i) != (nonNumericPortion.charAt(0) - i))
                                {
                                    break;
                                }
                            }

                            if (i == nonNumericPortion.length())
                            {
                                alphabetsConsecutive = true;
                            }
                        }
                    }

                    // Both portions must be runs: abc123 and 987zyx fail, while abc135 and abd123
                    // pass.
                    if (numbersConsecutive && alphabetsConsecutive)
                    {
                        result.setValid(false);
                    }
                }
            }

        }

        if (!result.isValid())
        {
            result.addFailureReason(new PasswordRuleResultReason(R.string.strConsecutiveCharactersNotAllowed));
        }

        return result;
    }

    /**
     * Uses the same ASCII digit range as the split above, so the change count and the portions
     * agree on what a digit is.
     */
    private boolean isNumeric(char c)
    {
        return (c >= '0' && c <= '9');
    }
}

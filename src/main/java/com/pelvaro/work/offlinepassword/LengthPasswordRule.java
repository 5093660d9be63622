/*
 * Checks the password's length against a minimum and an optional maximum, and reports the broken
 * bound with its value as the message argument.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.avenger.R;

public class LengthPasswordRule extends PasswordRule
{
    private int m_minLength = Integer.MIN_VALUE;
    private int m_maxLength = Integer.MAX_VALUE;

    /**
     * The maximum stays Integer.MAX_VALUE, so length is unbounded above.
     */
    public LengthPasswordRule(int minLength)
    {
        m_minLength = minLength;
    }

    public LengthPasswordRule(int minLength, int maxLength)
    {
        m_minLength = minLength;
        m_maxLength = maxLength;
    }

    /**
     * Copies the current minimum, turning the rule into an exact-length check.
     */
    public void setMaxEqualsMin()
    {
        m_maxLength = m_minLength;
    }

    /**
     * The password must be non-null. The minimum is tested first, so with crossed bounds such as 6
     * and 4, a length of 5 reports only the minimum.
     */
    @Override
    PasswordRuleResult validate(PasswordData passwordData)
    {
        PasswordRuleResult result = new PasswordRuleResult(true);
        String password = passwordData.getPassword();
        if (password.length() < m_minLength)
        {
            result.setValid(false);
            result.addFailureReason(new PasswordRuleResultReason(R.string.strOfflinePasswordMinlength,
                    m_minLength));
        }
        else if (password.length() > m_maxLength)
        {
            result.setValid(false);
            result.addFailureReason(new PasswordRuleResultReason(R.string.strOfflinePasswordMaxlength,
                    m_maxLength));
        }
        return result;
    }
}

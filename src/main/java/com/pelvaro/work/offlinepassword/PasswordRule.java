/*
 * Base of every rule: a subclass either overrides validate with its own check or supplies
 * sub-rules through getAuxillaryRules for the default validate to run.
 */
package com.pelvaro.work.offlinepassword;

import com.pelvaro.work.database.AndroidDatabaseHelper;

import java.util.List;

public abstract class PasswordRule
{
    /**
     * Set only by the constructor that takes a helper; null otherwise.
     */
    protected AndroidDatabaseHelper m_helper;

    PasswordRule(AndroidDatabaseHelper helper)
    {
        m_helper = helper;
    }

    PasswordRule()
    {
    }

    /**
     * Returns the first failing sub-rule's result as is and runs no sub-rule after it; with no
     * sub-rules, whether null or empty, the result is valid.
     */
    PasswordRuleResult validate(PasswordData passwordData)
    {
        PasswordRuleResult passwordRuleResult = new PasswordRuleResult(true);

        List<PasswordRule> rules = getAuxillaryRules();
        if (rules != null && !rules.isEmpty())
        {
            for (PasswordRule rule : rules)
            {
                // Apply Rules, abort if there is a rule failure.
                if (passwordRuleResult.isValid())
                {
                    passwordRuleResult = rule.validate(passwordData);
                }
                else
                {
                    break;
                }
            }
        }

        return passwordRuleResult;
    }

    List<PasswordRule> getAuxillaryRules()
    {
        return null;
    }
}

/*
 * Collects rules keyed by their class and applies them to a PasswordData, returning either a plain
 * pass or fail or a result with failure reasons. Adding a second rule of the same class replaces
 * the first. Rules run in HashMap order, not the order they were added, so when a run stops at the
 * first failure, which rules ran depends on that order.
 */
package com.pelvaro.work.offlinepassword;

import java.util.HashMap;
import java.util.Map;

public class PasswordRuleBuilder
{

    StringBuilder sb = new StringBuilder();
    Map<Class<? extends PasswordRule>, PasswordRule> rules = new HashMap<Class<? extends PasswordRule>, PasswordRule>();

    public void addPasswordRule(final PasswordRule passwordRule)
    {
        if (passwordRule != null)
        {
            rules.put(passwordRule.getClass(), passwordRule);
        }
    }

    /**
     * An empty builder returns true; after a failure, the next iteration breaks before running its
     * rule, so no later rule runs.
     */
    public boolean applyRules(final PasswordData passwordData)
    {
        boolean passwordValidity = true;
        if (!rules.isEmpty())
        {
            for (Map.Entry<Class<? extends PasswordRule>, PasswordRule> entry : rules.entrySet())
            {
                // Apply Rules, abort if there is a rule failure.
                if (passwordValidity)
                {
                    PasswordRule rule = entry.getValue();
                    PasswordRuleResult passwordRuleResult = rule.validate(passwordData);
                    passwordValidity &= passwordRuleResult.isValid();
                }
                else
                {
                    break;
                }
            }
        }

        return passwordValidity;
    }

    /**
     * Defaults to stopping at the first failure.
     */
    public PasswordRuleResult applyRulesAndReturnFailures(final PasswordData passwordData)
    {
        return applyRulesAndReturnFailures(passwordData, true);
    }

    /**
     * With failQuick, at most one failing rule's reasons are collected; without it, every rule
     * runs and the reasons of all failing rules are gathered. An empty builder returns a valid
     * result with no reasons.
     */
    public PasswordRuleResult applyRulesAndReturnFailures(final PasswordData passwordData, boolean failQuick)
    {
        PasswordRuleResult passwordRuleResult = new PasswordRuleResult(true);

        if (!rules.isEmpty())
        {
            boolean passwordValidity = true;
            for (Map.Entry<Class<? extends PasswordRule>, PasswordRule> entry : rules.entrySet())
            {
                // Apply Rules, abort if there is a rule failure.
                if (!passwordValidity && failQuick)
                {
                    break;
                }
                else
                {
                    PasswordRule rule = entry.getValue();
                    PasswordRuleResult ruleResult = rule.validate(passwordData);
                    if (!ruleResult.isValid())
                    {
                        passwordRuleResult.addFailureReasons(ruleResult.getFailureReasons());
                    }
                    passwordValidity &= ruleResult.isValid();
                }
            }
            passwordRuleResult.setValid(passwordValidity);
        }

        return passwordRuleResult;
    }
}

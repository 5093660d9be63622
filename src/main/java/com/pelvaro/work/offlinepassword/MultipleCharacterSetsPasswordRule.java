/*
 * Tests which character types a password contains against a bit mask of required types, in one of
 * three modes. In the first, every required type must be present; in the second, at least a given
 * count of them; in the third, exactly the required types and no other. checkCharacterTypePresent
 * answers for one type using regular expressions, checkCharacterTypeRequired reads the mask, and
 * validate or checkExclusiveCharset combine the two over sAllRules.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.avenger.R;

public class MultipleCharacterSetsPasswordRule extends PasswordRule
{
    /**
     * One bit per type, so masks combine with |; for example, NUMBER | ANYCASE is 0x9. ANYCASE
     * means a letter of either case, and ANY_ALPHABET_OR_SPECIAL_CHAR means a letter or a special
     * character.
     */
    static final int NUMBER = 0x1;
    static final int LOWERCASE = 0x2;
    static final int UPPERCASE = 0x4;
    static final int ANYCASE = 0x8;
    static final int SPECIAL_CHARACTERS = 0x10;
    static final int ANY_ALPHABET_OR_SPECIAL_CHAR = 0x20;

    /**
     * Fixes the order in which types are tested; the all-required mode stops at the first missing
     * required type in this order.
     */
    static final int sAllRules[] = { NUMBER, LOWERCASE, UPPERCASE, ANYCASE, ANY_ALPHABET_OR_SPECIAL_CHAR,
            SPECIAL_CHARACTERS};

    MultipleCharacterSetsPasswordRule(int mask)
    {
        m_characterMask = mask;
    }

    /**
     * A count above zero switches validate to the at-least-N mode; 0, the default, keeps the
     * all-required mode.
     */
    MultipleCharacterSetsPasswordRule(int mask, int typesOfCharacters)
    {
        m_characterMask = mask;
        m_typesOfCharacters = typesOfCharacters;
    }

    /**
     * An exclusive rule is checked by checkExclusiveCharset, and no count applies.
     */
    MultipleCharacterSetsPasswordRule(int mask, boolean isExclusive)
    {
        m_characterMask = mask;
        m_excludeOtherChars = isExclusive;
    }

    private boolean checkCharacterTypeRequired(int rule)
    {
        return (m_characterMask & rule) > 0;
    }

    /**
     * matches needs the whole string, so .* on both sides means the type may appear anywhere; an
     * unknown rule value gives false. Since . skips line terminators by default, a password
     * containing one fails every pattern.
     */
    private boolean checkCharacterTypePresent(int rule, String password)
    {
        boolean satisfied = false;

        switch (rule)
        {

        case NUMBER:
            satisfied = password.matches(".*[0-9]+.*");
            break;

        case LOWERCASE:
            satisfied = password.matches(".*[a-z]+.*");
            break;

        case UPPERCASE:
            satisfied = password.matches(".*[A-Z]+.*");
            break;

        case ANYCASE:
            boolean upperCasePresent = password.matches(".*[A-Z]+.*");
            boolean lowerCasePresent = password.matches(".*[a-z]+.*");
            satisfied = upperCasePresent || lowerCasePresent;
            break;

        case SPECIAL_CHARACTERS:
            // The plus sign, backslash and double quote sit in their own classes, escaped for both
            // Java and the regular expression. Characters in no class, such as a space, belong to
            // no type.
            boolean specialCharacters = password.matches(".*[" + allowedSet1 + "]+.*")
                    || password.matches(".*[" + allowedSet2 + "]+.*")
                    || password.matches(".*[" + allowedSet3 + "]+.*")
                    || password.matches(".*[" + allowedSet4 + "]+.*");
            satisfied = specialCharacters;
            break;

        case ANY_ALPHABET_OR_SPECIAL_CHAR:
            upperCasePresent = password.matches(".*[A-Z]+.*");
            lowerCasePresent = password.matches(".*[a-z]+.*");
            specialCharacters = password.matches(".*[" + allowedSet1 + "]+.*")
                    || password.matches(".*[" + allowedSet2 + "]+.*")
                    || password.matches(".*[" + allowedSet3 + "]+.*")
                    || password.matches(".*[" + allowedSet4 + "]+.*");

            satisfied = upperCasePresent || lowerCasePresent || specialCharacters;
            break;
        }

        return satisfied;
    }

    @Override
    PasswordRuleResult validate(PasswordData passwordData)
    {
        boolean conditionSatisfied;
        PasswordRuleResult result;
        String password = passwordData.getPassword();

        // With no count, a missing required type breaks the loop and leaves numRulesSatisfied
        // short of numRulesPresent; a mask of 0 requires nothing and passes.
        if (!m_excludeOtherChars)
        {
            int numRulesSatisfied = 0;
            int numRulesPresent = 0;
            for (int rule : sAllRules)
            {
                /*
                 * check if rule is set as required.
                 */
                if (!checkCharacterTypeRequired(rule))
                {
                    continue;
                }

                numRulesPresent++;

                /*
                 * Unless only a number of character types is required, a missing required
                 * character type fails the whole validation.
                 */
                if (checkCharacterTypePresent(rule, password))
                {
                    numRulesSatisfied++;
                }
                else
                {
                    if (m_typesOfCharacters > 0)
                    {
                        // continue with next rule
                        continue;
                    }

                    // Current Rule Failed: Break the loop
                    break;
                }
            }

            // With a count, missing types are skipped and only the number found matters: for the
            // four-type mask and a count of 4, Abc12! passes and Abc123 fails with 3.
            if (m_typesOfCharacters > 0)
            {
                // Checking for scenario - At least N character types among complex character types
                if (m_typesOfCharacters <= numRulesSatisfied)
                {
                    conditionSatisfied = true;
                }
                else
                {
                    conditionSatisfied = false;
                }
            }
            /*
             * All Rules are satisfied
             */
            else if (numRulesSatisfied == numRulesPresent)
            {
                conditionSatisfied = true;
            }
            else
            {
                conditionSatisfied = false;
            }
        }
        else
        {
            conditionSatisfied = checkExclusiveCharset(passwordData);
        }

        if (!conditionSatisfied)
        {
            result = new PasswordRuleResult(false);
            result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityError));
        }
        else
        {
            result = new PasswordRuleResult(true);
        }

        return result;
    }

    /**
     * A type fails when it is required but absent, or present but not required, so the types found
     * must equal the mask over all six types. With mask NUMBER, 1234 passes, 12a4 fails on
     * LOWERCASE and an empty password fails on NUMBER.
     */
    boolean checkExclusiveCharset(PasswordData passwordData)
    {
        boolean conditionSatisfied = true;
        for (int rule : sAllRules)
        {
            /*
             * If a rule is required but not satisfied. Or a rule is not reqd. but satisfied.
             */
            String password = passwordData.getPassword();
            if ((checkCharacterTypeRequired(rule) && !checkCharacterTypePresent(rule, password))
                    || (!checkCharacterTypeRequired(rule) && checkCharacterTypePresent(rule, password)))
            {
                conditionSatisfied = false;
                break;
            }
        }

        return conditionSatisfied;
    }

    private int m_characterMask = 0;

    private int m_typesOfCharacters = 0;

    private boolean m_excludeOtherChars = false;

    /**
     * Inside a character class, _-` is a range, which covers just those two characters.
     */
    private static final String allowedSet1 = "~!@#$%^&*_-`|{}():;'<>,.?=/";
    private static final String allowedSet2 = "\\+";
    private static final String allowedSet3 = "\\\\";
    private static final String allowedSet4 = "\"";
}

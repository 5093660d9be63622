/*
 * Turns a password policy into sub-rules and reports one policy-level message when any of them
 * fails. The policy comes through the add overloads: either a PasswordComplexity, which wins
 * whenever it is set, or a PasswordType with a PasswordStrength. getAuxillaryRules builds a fresh
 * list of sub-rules, and the inherited validate runs them in order and stops at the first failure.
 * This class's validate then swaps that failure's reasons for one message picked from the same
 * settings.
 */
package com.pelvaro.work.offlinepassword;

import static com.pelvaro.work.offlinepassword.MultipleCharacterSetsPasswordRule.ANYCASE;
import static com.pelvaro.work.offlinepassword.MultipleCharacterSetsPasswordRule.ANY_ALPHABET_OR_SPECIAL_CHAR;
import static com.pelvaro.work.offlinepassword.MultipleCharacterSetsPasswordRule.LOWERCASE;
import static com.pelvaro.work.offlinepassword.MultipleCharacterSetsPasswordRule.NUMBER;
import static com.pelvaro.work.offlinepassword.MultipleCharacterSetsPasswordRule.SPECIAL_CHARACTERS;
import static com.pelvaro.work.offlinepassword.MultipleCharacterSetsPasswordRule.UPPERCASE;

import com.tellelin.avenger.R;

import java.util.ArrayList;
import java.util.List;

public class ComplexityPasswordRule extends PasswordRule
{
    private PasswordComplexity m_complexity;
    private PasswordType m_type;
    private PasswordStrength m_strength;

    /**
     * Each overload sets only its own field, so a complexity added after a type and strength
     * leaves them stored but unused.
     */
    public void add(final PasswordComplexity complexity)
    {
        m_complexity = complexity;
    }

    public void add(final PasswordType type)
    {
        m_type = type;
    }

    public void add(final PasswordStrength strength)
    {
        m_strength = strength;
    }

    /**
     * Falls back to the type only when no complexity is set; with neither set it returns false.
     */
    public boolean isNumeric()
    {
        if (m_complexity != null)
        {
            return m_complexity == PasswordComplexity.NUMERIC;
        }
        else
        {
            return m_type == PasswordType.NUMERIC;
        }
    }

    /**
     * COMPLEX requires all of special, lowercase, uppercase and digit, since its mask has exactly
     * four types and four are demanded. ALPHANUMERIC needs a letter of either case and a digit.
     * NUMERIC needs one digit and allows anything else.
     */
    @Override
    List<PasswordRule> getAuxillaryRules()
    {
        List<PasswordRule> rules = new ArrayList<PasswordRule>();

        if (m_complexity != null)
        {
            switch (m_complexity)
            {
                case COMPLEX:
                    MultipleCharacterSetsPasswordRule multipleCharacterSetsPasswordRule = new MultipleCharacterSetsPasswordRule(
                            SPECIAL_CHARACTERS | LOWERCASE | UPPERCASE | NUMBER, PASSWORD_COMPLEXITY_COMPLEX_CHARACTER_SET_REQUIRED);
                    rules.add(multipleCharacterSetsPasswordRule);
                    break;

                case ALPHANUMERIC:
                    multipleCharacterSetsPasswordRule = new MultipleCharacterSetsPasswordRule(
                            ANYCASE | NUMBER);
                    rules.add(multipleCharacterSetsPasswordRule);
                    break;

                case NUMERIC:
                    multipleCharacterSetsPasswordRule = new MultipleCharacterSetsPasswordRule(
                            NUMBER);
                    rules.add(multipleCharacterSetsPasswordRule);
                    break;

                default:
                    break;
            }
        }
        else
        {
            // From here on the strength is switched on, so it must be set whenever the complexity
            // is null; a switch on a null enum throws NullPointerException.
            if (m_type == PasswordType.ALPHANUMERIC)
            {
                switch (m_strength)
                {
                    // LOW and MEDIUM need a digit plus a letter or special character, as in 1a or
                    // 1!. MEDIUM then appends AlphaNumericMediumRule, which runs only if the
                    // character-set rule passed. STRONG matches COMPLEX.
                    case LOW:
                        MultipleCharacterSetsPasswordRule multipleCharacterSetsPasswordRule;
                        multipleCharacterSetsPasswordRule = new MultipleCharacterSetsPasswordRule(
                                NUMBER | ANY_ALPHABET_OR_SPECIAL_CHAR);
                        rules.add(multipleCharacterSetsPasswordRule);
                        break;

                    case MEDIUM:
                        multipleCharacterSetsPasswordRule = new MultipleCharacterSetsPasswordRule(
                                NUMBER | ANY_ALPHABET_OR_SPECIAL_CHAR);
                        rules.add(multipleCharacterSetsPasswordRule);
                        rules.add(new AlphaNumericMediumRule());
                        break;

                    case STRONG:
                        multipleCharacterSetsPasswordRule = new MultipleCharacterSetsPasswordRule(
                                SPECIAL_CHARACTERS | LOWERCASE | UPPERCASE | NUMBER, PASSWORD_COMPLEXITY_COMPLEX_CHARACTER_SET_REQUIRED);
                        rules.add(multipleCharacterSetsPasswordRule);
                        break;

                    default:
                        break;
                }
            }
            else
            {
                // Any type other than ALPHANUMERIC, null included, gets the exclusive digit rule:
                // at least one digit and no letter or listed special character, so 12a4 fails and
                // 1234 passes. MEDIUM and STRONG also reject a whole-password repeat or run such
                // as 1111, 1234 or 4321.
                MultipleCharacterSetsPasswordRule multipleCharacterSetsPasswordRule = new MultipleCharacterSetsPasswordRule(
                        NUMBER, true);
                rules.add(multipleCharacterSetsPasswordRule);

                switch (m_strength)
                {
                    case MEDIUM:
                        rules.add(new ConsecutiveCharactersRule());
                        break;

                    case STRONG:
                        rules.add(new ConsecutiveCharactersRule());
                        break;

                    default:
                        break;
                }
            }
        }

        return rules;
    }

    /**
     * A failure from any sub-rule loses its own reasons and gets exactly one message: the generic
     * complexity error when a complexity is set, otherwise one chosen by type and strength. A
     * medium alphanumeric policy rejecting abc123 reports the medium alphanumeric message, not the
     * consecutive-characters one. A valid result is returned untouched.
     */
    @Override
    PasswordRuleResult validate(PasswordData passwordData)
    {
        PasswordRuleResult result = super.validate(passwordData);

        if (!result.isValid())
        {
            result.clearFailureReasons();
            if (m_complexity != null)
            {
                result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityError));
            }
            else
            {
                if (m_type == PasswordType.ALPHANUMERIC)
                {
                    switch (m_strength)
                    {
                        case LOW:
                            result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorAlphanumericLow));
                            break;

                        case MEDIUM:
                            result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorAlphanumericMedium));
                            break;

                        case STRONG:
                            result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorAlphanumericStrong));
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    // Every type other than ALPHANUMERIC gets the numeric messages, matching the
                    // exclusive digit rule chosen for it.
                    switch (m_strength)
                    {
                        case LOW:
                            result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorNumericLow));
                            break;

                        case MEDIUM:
                            result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorNumericMedium));
                            break;

                        case STRONG:
                            result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorNumericStrong));
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Number of required complex character types as per password complexity requirement
     */
    private static final int PASSWORD_COMPLEXITY_COMPLEX_CHARACTER_SET_REQUIRED = 4;

    public enum PasswordComplexity
    {
        NUMERIC, ALPHANUMERIC, COMPLEX;
    }

    public enum PasswordType
    {
        NUMERIC, ALPHANUMERIC;
    }

    public enum PasswordStrength
    {
        LOW, MEDIUM, STRONG;
    }
};

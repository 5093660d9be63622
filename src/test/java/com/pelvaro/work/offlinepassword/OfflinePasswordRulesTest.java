package com.pelvaro.work.offlinepassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.offlinepassword.PasswordRules.Rules;
import com.pelvaro.work.securityutils.SecretKeyEncryptor;
import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumMap;

/** The offline password (PIN) rules as the app checks them, through OfflinePasswordHelper. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePasswordRulesTest {

    private static EnumMap<Rules, String> rules(String type, String strength, String minLength) {
        EnumMap<Rules, String> rules = new EnumMap<Rules, String>(Rules.class);
        rules.put(Rules.PASSCODE_TYPE, type);
        rules.put(Rules.PASSCODE_STRENGTH, strength);
        if (minLength != null) {
            rules.put(Rules.PASSCODE_MIN_LENGTH, minLength);
        }
        rules.put(Rules.PASSCODE_HISTORY, "5");
        return rules;
    }

    private static void assertRejected(String password, ArrayList<AccountHelper.OfflinePasswordHistoryDetail> history,
                                       EnumMap<Rules, String> rules, int reason, Object... args) {
        try {
            OfflinePasswordHelper.checkPasswordRules(password, history, rules);
            fail(password + " passed");
        } catch (OfflinePasswordException e) {
            assertEquals(password, RuntimeEnvironment.getApplication().getString(reason, args),
                    e.getFailureReason(RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void numericPinOfExactLengthWithoutSequences() throws Exception {
        EnumMap<Rules, String> rules = rules("Numeric", "Medium", "6");
        OfflinePasswordHelper.checkPasswordRules("285714", null, rules);
        OfflinePasswordHelper.checkPasswordRules("907135", null, rules);
        assertRejected("123456", null, rules, R.string.strComplexityErrorNumericMedium);
        assertRejected("777777", null, rules, R.string.strComplexityErrorNumericMedium);
        assertRejected("28571", null, rules, R.string.strOfflinePasswordMinlength, 6);
        assertRejected("2857140", null, rules, R.string.strOfflinePasswordMaxlength, 6);
        assertRejected("28a714", null, rules, R.string.strComplexityErrorNumericMedium);
    }

    @Test
    public void alphanumericAndComplexPasswords() throws Exception {
        EnumMap<Rules, String> medium = rules("Alphanumeric", "Medium", "6");
        OfflinePasswordHelper.checkPasswordRules("pass82word", null, medium);
        assertRejected("abc123", null, medium, R.string.strComplexityErrorAlphanumericMedium);
        assertRejected("aaa111", null, medium, R.string.strComplexityErrorAlphanumericMedium);
        assertRejected("password", null, medium, R.string.strComplexityErrorAlphanumericMedium);

        EnumMap<Rules, String> complex = new EnumMap<Rules, String>(Rules.class);
        complex.put(Rules.PASSCODE_COMPLEXITY, "Complex");
        OfflinePasswordHelper.checkPasswordRules("Ab1!xyzq", null, complex);
        assertRejected("Ab1xyzqq", null, complex, R.string.strComplexityError);
    }

    @Test
    public void recentPasswordIsRefused() throws Exception {
        byte[] salt = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        ArrayList<AccountHelper.OfflinePasswordHistoryDetail> history = new ArrayList<AccountHelper.OfflinePasswordHistoryDetail>();
        byte[] cipher = new SecretKeyEncryptor("285714".toCharArray(), salt, 1000).getCipherText(Utils.convertStringToBytes("285714"));
        history.add(new AccountHelper.OfflinePasswordHistoryDetail(cipher, salt, 1000));

        EnumMap<Rules, String> rules = rules("Numeric", "Medium", "6");
        OfflinePasswordHelper.checkPasswordRules("907135", history, rules);
        assertRejected("285714", history, rules, R.string.strhistoryErrorPIN);
    }
}

/*
 * Rejects a proposed password that matches one of the first history entries, up to the limit given
 * to the constructor. Each entry is tested by decrypting its stored password with a
 * SecretKeyDecryptor built from the proposed password, the entry's salt and its iteration count.
 * Any non-null plaintext is then compared byte for byte with the proposed password's bytes. A
 * match adds either a PIN reason or a general history reason.
 */
package com.pelvaro.work.offlinepassword;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.securityutils.SecretKeyDecryptor;
import com.tellelin.avenger.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryPasswordRule extends PasswordRule
{
    private static final Logger logger = Logger.getLogger("HistoryPasswordRule");

    public HistoryPasswordRule(int historyLength)
    {
        m_HistorySize = historyLength;
    }
    
    /* 
     * Validates the new password is not same as data in password History
     */
    @Override
    PasswordRuleResult validate(PasswordData passwordData)
    {
        PasswordRuleResult result = new PasswordRuleResult(true);

        ArrayList<AccountHelper.OfflinePasswordHistoryDetail> history = passwordData.getPasswordHistory();

        if ((history != null) && (!history.isEmpty()))
        {
            // Entries are taken in list order: with five entries and a limit of three, indices 0
            // to 2 are checked, and a limit of zero or less checks none.
            int historySize = Math.min(history.size(), m_HistorySize);

            for (int i = 0; i < historySize; i++)
            {
                AccountHelper.OfflinePasswordHistoryDetail offlinePassDetail = history.get(i);
                
                if (offlinePassDetail.getSalt() != null)
                {
                	// The proposed password must be non-null whenever an entry has a salt, since
                	// toCharArray is called on it.
                	SecretKeyDecryptor decryptor = new SecretKeyDecryptor(passwordData.getPassword().toCharArray(), offlinePassDetail.getSalt(), offlinePassDetail.getIterationCount());
                	byte[] oldPasswordPlainText = decryptor.getPlainText(offlinePassDetail.getPassword());
                	
                	if (oldPasswordPlainText != null)
                	{                    
                    	byte[] passwordBytesToCheck = Utils.convertStringToBytes(passwordData.getPassword());
                        if (passwordBytesToCheck != null && Arrays.equals(oldPasswordPlainText,
                                passwordBytesToCheck))
                        {
                            result.setValid(false);
                            break;
                        }
                	}
                }
                else
                {
                    // An entry without salt is only logged, so it can never cause a rejection.
                    logger.e("Saved Password History entry doesn't contain salt");
                }
            }
        }

        if (!result.isValid())
        {
            // Only a non-empty password made wholly of ASCII digits gets the PIN wording.
            if (passwordData.isPasswordNumeric())
            {
                result.addFailureReason(new PasswordRuleResultReason(R.string.strhistoryErrorPIN));
            }
            else
            {
                result.addFailureReason(new PasswordRuleResultReason(R.string.strhistoryError));
            }
        }

        return result;
    }

    int m_HistorySize;
}

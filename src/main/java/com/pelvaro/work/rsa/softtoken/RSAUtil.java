/*
 * Helpers for turning a PIN into a passcode. createPasscodeGenerator returns a generator only when
 * one can be built and a token is installed; otherwise it returns null.
 * handlePinToPasscodeConversion accepts that possibly-null generator. With null it returns the PIN
 * unchanged. Otherwise it returns the generated passcode, with the PIN prepended when the
 * generator requires it. An invalid PIN yields an empty array, and other library errors show an
 * alert dialog.
 */
package com.pelvaro.work.rsa.softtoken;

import android.content.Context;

import com.pelvaro.work.gui.AlertHandler;
import com.pelvaro.work.log.Logger;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

public class RSAUtil
{

    public static char[] handlePinToPasscodeConversion(RSAPasscodeGenerator passcodeGenerator, char[] pin, String errTitle, String errMessage, Context context)
    {
        // The PIN is the fallback result. It is returned when there is no generator, and also
        // after an alert when getPasscode throws before assigning.
        char[] retRSAPasscode = pin;
        if (passcodeGenerator != null)
        {
            try
            {
                retRSAPasscode = passcodeGenerator.getPasscode(pin);
                if (passcodeGenerator.requiresPrefixPINtoPasscode())
                {
                    // Example: PIN "1234" and passcode "567890" become "1234567890".
                    String concat = new String(pin) + new String(retRSAPasscode);
                    retRSAPasscode = concat.toCharArray();
                }
            }
            catch (InvalidPinException | InvalidPinLengthException e)
            {
                // Bad PIN input gives an empty passcode and shows no dialog, unlike the other
                // failures.
                retRSAPasscode = "".toCharArray();
            }
            catch (InvalidParameterException | ExpiredTokenException e)
            {
                AlertHandler.showDialogWithOkButtonAndAlertIcon(context, errTitle, errMessage);
            }
            catch (SecurIDLibException e)
            {
                AlertHandler.showDialogWithOkButtonAndAlertIcon(context, errTitle, errMessage);
            }
        }

        return retRSAPasscode;
    }

    /**
     * Returns null rather than throwing, so callers only need a null check before using the
     * generator.
     */
    public static RSAPasscodeGenerator createPasscodeGenerator(Context context)
    {
        RSAPasscodeGenerator passcodeGenerator = null;
        try
        {
            passcodeGenerator = new RSAPasscodeGenerator(context);
            if (!passcodeGenerator.isTokenInstalled())
            {
                passcodeGenerator = null;
            }
        }
        catch (InvalidParameterException e)
        {
            passcodeGenerator = null;
            Logger.e("RSAPasscodeGenerator", "InvalidParameterException while creating RSATokenManager");
        }
        catch (SecurIDLibException e)
        {
            passcodeGenerator = null;
            Logger.e("RSAPasscodeGenerator", "Unknown error while creating RSATokenManager");
        }
        return passcodeGenerator;
    }
}

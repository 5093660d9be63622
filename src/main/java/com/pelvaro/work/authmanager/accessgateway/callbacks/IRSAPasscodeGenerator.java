package com.pelvaro.work.authmanager.accessgateway.callbacks;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * Defines the interface for retrieving RSA SecurID passcodes from the RSA SecurID library.
 */
public interface IRSAPasscodeGenerator
{
    /**
     * Retrieves the SecurID passcode from the RSA SecurID library.
     * @param pinStr PIN sent to the library which is then used to generate the passcode.
     * @return Passcode from the SecurID token
     * @throws InvalidPinException
     * @throws InvalidPinLengthException
     * @throws InvalidParameterException
     * @throws ExpiredTokenException
     * @throws SecurIDLibException
     */
    Otp getOtp(String pinStr) 
        throws InvalidPinException,InvalidPinLengthException,InvalidParameterException, 
            ExpiredTokenException,SecurIDLibException;

    /**
     * Retrieves the next SecurID passcode from the RSA SecurID library.
     * @param pinStr PIN sent to the library which is then used to generate the passcode.
     * @return Passcode from the SecurID token
     * @throws InvalidPinException
     * @throws InvalidPinLengthException
     * @throws InvalidParameterException
     * @throws ExpiredTokenException
     * @throws SecurIDLibException
     */
    Otp getNextOtp(String pinStr)
        throws InvalidPinException,InvalidPinLengthException,InvalidParameterException,
            ExpiredTokenException,SecurIDLibException;

    /**
     * Retrieves whether the PIN must be prepended to the passcode string.
     * @return True if passcode string must be prepended with PIN, False otherwise
     */
    boolean requiresPrefixPINtoPasscode();

}

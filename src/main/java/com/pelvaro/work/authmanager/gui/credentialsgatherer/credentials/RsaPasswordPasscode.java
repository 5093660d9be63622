/*
 * Holds a password and an RSA passcode, both as char arrays.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials;

public class RsaPasswordPasscode {

    public char[] password;

    public char[] rsaPasscode;

}

/*
 * Holds a new PIN entered twice, both as char arrays.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials;

public class CollectNewPin {

    public char[] newPin;

    public char[] newPin2;

}

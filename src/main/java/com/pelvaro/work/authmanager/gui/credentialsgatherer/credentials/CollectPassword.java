/*
 * Holds a password and its confirmation entry, both as strings.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials;

public class CollectPassword {

    public String password;

    public String confirmPassword;

}

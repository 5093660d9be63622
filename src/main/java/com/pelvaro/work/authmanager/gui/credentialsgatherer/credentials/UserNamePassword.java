/*
 * Holds a username and a password, both as plain strings.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials;

public class UserNamePassword {

    public String username;

    public String password;

}

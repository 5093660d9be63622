/*
 * Holds a user name and domain as strings and the password as a char array.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials;

public class UsernamePasswordDomain {

    public String userName;

    public char[] password;

    public String domain;

}

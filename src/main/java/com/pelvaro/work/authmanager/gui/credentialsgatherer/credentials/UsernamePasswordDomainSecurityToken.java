/*
 * Holds user name and domain as strings, and password and security token as char arrays.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials;

public class UsernamePasswordDomainSecurityToken {

    public String userName;

    public char[] password;

    public String domain;

    public char[] securityToken;

}

/*
 * Holds a user name and domain, with the security token as a char array.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials;

public class UsernameDomainSecurityToken {

    public String userName;

    public String domain;

    public char[] securityToken;

}

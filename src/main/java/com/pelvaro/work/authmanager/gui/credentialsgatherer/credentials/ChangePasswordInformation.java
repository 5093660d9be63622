/*
 * Holds the old password and the new password entered twice, as char arrays.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer.credentials;

public class ChangePasswordInformation {

    public char[] oldPassword;

    public char[] newPassword;

    public char[] newPassword2;

}

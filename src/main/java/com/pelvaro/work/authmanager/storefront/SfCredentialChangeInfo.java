package com.pelvaro.work.authmanager.storefront;

// Class to return details for credential change
public class SfCredentialChangeInfo {
    // denotes if password was changed successfully
    public boolean bPasswordChanged = false;

    // New password, user has to take care of storing it securely
    public String newPassword;
}

/*
 * Receives status text, such as the wait-for-next-tokencode notice, to show the user.
 */
package com.pelvaro.work.authmanager.accessgateway.callbacks;

public interface GatewayUserInterfaceUpdateCallback
{
    void showMessage(String message);
}

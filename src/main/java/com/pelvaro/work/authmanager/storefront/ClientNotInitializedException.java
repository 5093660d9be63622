/*
 * Checked exception type that adds no fields or message of its own.
 */
package com.pelvaro.work.authmanager.storefront;

public class ClientNotInitializedException extends Exception {
    private static final long serialVersionUID = 1L;
}

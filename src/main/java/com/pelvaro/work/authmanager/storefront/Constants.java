/*
 * Shared string constants for auth and HTTP header names; ACCEPT's value is upper case, as
 * written.
 */
package com.pelvaro.work.authmanager.storefront;

public class Constants {
    public static final String CITRIX = "Citrix";
    public static final String CITRIXAUTH = "CitrixAuth";
    public static final String AUTHORIZATION = "Authorization";
    public static final String ACCEPT = "ACCEPT";
    public static final String CONTENTYPE = "Content-Type";
}

/*
 * Header names and fixed header values shared by the delivery-services HTTP code, including an
 * authentication scheme name and a wildcard Accept value.
 */
package com.pelvaro.work.deliveryservices;

public class Constants {
    public static final String ACCEPT = "Accept";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String AUTHORIZATION = "Authorization";
    public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";

    public static final String CITRIXAUTH = "CitrixAuth";

    public static final String ACCEPT_ALL = "*/*";
}

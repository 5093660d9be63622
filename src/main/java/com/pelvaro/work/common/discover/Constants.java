/*
 * Address classes from DiscoverUtils that choose autodiscover's branch.
 */
package com.pelvaro.work.common.discover;

public class Constants {
    public enum AddressType {
        EMAIL_ADDRESS,
        SERVER_ADDRESS,
        INVALID_ADDRESS
    }
}

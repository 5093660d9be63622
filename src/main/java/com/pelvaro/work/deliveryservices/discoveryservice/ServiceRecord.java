/*
 * Holds what discovery produces: a list of stores, which starts empty rather than null, plus the
 * endpoint URL and the auth endpoint URL.
 */
package com.pelvaro.work.deliveryservices.discoveryservice;

import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;

import java.util.ArrayList;

public class ServiceRecord {
    public ArrayList<StoreInfo> m_stores                = new ArrayList<StoreInfo>();
    public String               m_endPointServiceUrl;
    public String               m_authEndPointServiceUrl;

}

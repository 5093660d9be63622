/*
 * Pairs a service URL, parsed when the object is built, with an optional list of capability
 * strings; a malformed address throws MalformedURLException from either constructor.
 */
package com.pelvaro.work.deliveryservices.endpointservice;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Endpoint {
    
    public URL endpointUrl;
    public ArrayList<String> endpointCaps;
    
    public Endpoint(String endpointUrl, ArrayList<String> endpointCaps) throws MalformedURLException {
        this.endpointUrl = new URL(endpointUrl);
        this.endpointCaps = endpointCaps;
    }
    /**
     * Used when no capabilities are given; endpointCaps is then null, not an empty list.
     */
    public Endpoint(String endpointUrl) throws MalformedURLException {
        this.endpointUrl = new URL(endpointUrl);
        this.endpointCaps = null;
    }
}

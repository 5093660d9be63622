package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;

import java.io.Serializable;
import java.net.URL;

/**
 * Serializable, so a ServiceRecord in serviceRecord must be serializable too, or writing this
 * object fails.
 */
public class StoreInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Source the store information was obtained from.
     */
    public StoreFrontUtilities.StoreInformationSource source = StoreFrontUtilities.StoreInformationSource.SourceServiceRecord;

    // the store address
    public URL storeAddress;

    // the discovery document URL
    public URL discoveryAddress;

    // the service record of the store
    public ServiceRecord serviceRecord;

    // Constructor for the Store Information
    public StoreInformation(URL storeUrl, URL discoveryUrl, ServiceRecord serviceRecord,
            StoreFrontUtilities.StoreInformationSource source) {
        this.storeAddress = storeUrl;
        this.discoveryAddress = discoveryUrl;
        this.serviceRecord = serviceRecord;
        // Overwrites the field default, even with null.
        this.source = source;
    }
}

package com.pelvaro.work.deliveryservices.discoveryservice.parser;

import com.pelvaro.work.authmanager.networklocation.Beacon;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Serializable store record. GatewayInfo and Beacon elements must also be serializable for the
 * lists to serialize.
 */
public class StoreInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String srid; // The SRID of the Store
    public String name; // The name of the store
    public URL discoveryUrl; // So we can contact the discovery server again
    public ArrayList<GatewayInfo> gateways = new ArrayList<>(); //List of gateways available for this store
    public ArrayList<Beacon> beacons = new ArrayList<>(); //List of beacons available to determine store location
    
    /**
     * A representation of a Store record
     * @param srid The SRID of the store
     * @param name The name of the store
     * @param discoveryUrl The URL for the store's discovery point
     * @param gateways The list of gateways available on this store
     * @param beacons The list of beacons for this store
     * @throws MalformedURLException Thrown if the discovery URL is in an invalid format
     */
    public StoreInfo(String srid, String name, String discoveryUrl, ArrayList<GatewayInfo> gateways, ArrayList<Beacon> beacons)
            throws MalformedURLException {
        this.srid = srid;
        this.name = name;
        // A malformed discovery address throws MalformedURLException here, which aborts the whole
        // service record parse.
        this.discoveryUrl = new URL(discoveryUrl);
        // The lists are kept by reference, so later changes to the caller's lists show up here.
        this.gateways = gateways;
        this.beacons = beacons;
    }

    /**
     * Returns the first gateway flagged as default, or null if none is. After ServiceRecordParser,
     * null happens only when the store has no gateways.
     */
    public GatewayInfo getDefaultGateway(){
        GatewayInfo defaultGateway = null;
        for (GatewayInfo gw : gateways){
            if (gw.bDefault){
                defaultGateway = gw;
                break;
            }
        }
        return defaultGateway;
    }
}

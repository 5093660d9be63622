/*
 * Holds one beacon as a URL, parsed when the beacon is built, and a type marking it Internal or
 * External. BeaconLocationDiscoverer sends a HEAD request to this URL and puts the beacon itself
 * into its result, so a caller can tell which beacon answered. Both fields are public and can be
 * reassigned after construction. The class is Serializable, so beacons can be written to a stream
 * and read back.
 */
package com.pelvaro.work.authmanager.networklocation;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/*************************************************************************************************
 * This class represents an Internal or External Beacon.                                         *
 *                                                                                               *
 *************************************************************************************************/
public class Beacon implements Serializable {
    /**
     * Changing this makes previously serialized beacons fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /*************************************************************************************************
     * Beacon Type                                                                                   *
     *************************************************************************************************/
	public enum BeaconType {
		/**
		 * Java serializes enum constants by name, so renaming a constant keeps stored beacons that
		 * use the old name from being read back.
		 */
		Internal,
		External
	}

    /*************************************************************************************************
     * Beacon URL                                                                                    *
     *************************************************************************************************/
	public URL url;

    /*************************************************************************************************
     * Beacon Network Location Type                                                                  *
     *************************************************************************************************/
	public BeaconType beaconType;
	
    /*************************************************************************************************
     * Constructor                                                                                   *
     *************************************************************************************************/
	public Beacon(String beaconUrl, BeaconType beaconType) throws MalformedURLException {
		// Parsed eagerly, so a malformed string throws and no Beacon with an invalid URL is
		// created.
		this.url = new URL(beaconUrl);
		// Only the URL is checked, so a null type is stored as given.
		this.beaconType = beaconType;
	}
}

/*
 * Decides whether the device is inside or outside the network for one profile by probing internal
 * and external beacons loaded from the database, and caches the answer. The cached location is
 * tagged with the hash of the active network interface, so getNetworkLocation reports Unknown once
 * the interface changes; the doNetworkLocationCheck and recalibrate entry points differ only in
 * how long external beacons are probed.
 */
package com.pelvaro.work.profile;

import android.content.Context;

import com.pelvaro.work.authmanager.networklocation.Beacon;
import com.pelvaro.work.authmanager.networklocation.Beacon.BeaconType;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil.NetworkLocation;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BeaconHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.util.ConnectivityUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class NetworkLocationManager
{
	public static final int BeaconLookupTimeoutShort = 5000;
	public static final int BeaconLookupTimeoutLong = 10000;
	private NetworkLocation m_networkLocation = NetworkLocation.Unknown;
	/**
	 * -1 means no interface hash was recorded, which disables the interface-change check.
	 */
	private int m_lastNetworkCheckInterfaceHash = -1;
	private ArrayList<Beacon> m_internalList = new ArrayList<Beacon>();
	private ArrayList<Beacon> m_externalList = new ArrayList<Beacon>();

	NetworkLocationManager(AndroidDatabaseHelper dbhelper, int profileRowId)
	{
		List<com.pelvaro.work.database.Dao.Beacon> beacons = BeaconHelper.getAllBeacons(dbhelper, profileRowId);
		for(com.pelvaro.work.database.Dao.Beacon beacon : beacons)
		{
			// Any type other than Internal is treated as external; addresses that fail URL parsing
			// are printed and skipped.
			if(beacon.m_beaconType == BeaconType.Internal.ordinal())
			{
				try
				{
					m_internalList.add(new Beacon(beacon.m_beaconAddress,BeaconType.Internal));
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					m_externalList.add(new Beacon(beacon.m_beaconAddress,BeaconType.External));
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Example: Inside recorded with hash H1; if the active interface now hashes to H2 this returns
	 * Unknown while m_networkLocation still holds Inside. A null context or an unrecorded hash
	 * returns the cached value.
	 */
	protected synchronized NetworkLocation getNetworkLocation(Context appContext)
	{
		return ((appContext != null) && (m_lastNetworkCheckInterfaceHash != -1)
				&& (m_lastNetworkCheckInterfaceHash != ConnectivityUtils.getActiveInterfaceHash(appContext))) ? NetworkLocation.Unknown
				: m_networkLocation;
	}

	protected synchronized NetworkLocation getNetworkLocationWithoutInterfaceCheck() {
		return m_networkLocation;
	}

    protected synchronized void setNetworkLocation(NetworkLocation networkLocation, Context appContext)
    {
    	m_networkLocation = networkLocation;
    	// Recording the current interface hash lets later reads detect a network switch; without a
    	// context the check is turned off.
    	m_lastNetworkCheckInterfaceHash = (appContext != null)? ConnectivityUtils.getActiveInterfaceHash(appContext) : -1;
	}

    /**
     * Keeps the previously recorded interface hash.
     */
    protected synchronized void setNetworkLocationWithoutInterfaceChange(NetworkLocation networkLocation) {
    	m_networkLocation  = networkLocation;
	}

    private enum NetworkLocationDetectionReason
    {
    	ReasonInitialState,
    	ReasonRecalibrate
    }

    private void updateNetworkLocation(DSClientExecutionContext context,
    		NetworkLocationDetectionReason reason) {

		Context appContext = context.getApplicationContext();
		NetworkLocation newLocation = NetworkLocation.Unknown;

		// On a mobile network the device is treated as outside without probing beacons
		if ((appContext != null) && ConnectivityUtils.isConnectedOnMobileNetwork(appContext))
		{
			newLocation = NetworkLocation.Outside;
		}
		else
		{
			NetworkLocationDiscoveryUtil networkLocationClient = new NetworkLocationDiscoveryUtil();

		    // Internal beacons always get the short timeout; external ones get the long timeout
		    // only when recalibrating.
		    newLocation = networkLocationClient.getLocation(context, m_internalList, BeaconLookupTimeoutShort,
		    		m_externalList, (reason == NetworkLocationDetectionReason.ReasonRecalibrate)? BeaconLookupTimeoutLong: BeaconLookupTimeoutShort);

		}

	    // An Unknown probe result leaves the previous location and interface hash in place.
	    if (newLocation != NetworkLocation.Unknown) {
	        setNetworkLocation(newLocation, appContext);
	    }
	}

	protected void doNetworkLocationCheck(DSClientExecutionContext context)
	{
	    updateNetworkLocation(context, NetworkLocationDetectionReason.ReasonInitialState);
	}

	protected void recalibrateNetworkLocation(DSClientExecutionContext context)
	{
		updateNetworkLocation(context, NetworkLocationDetectionReason.ReasonRecalibrate);
	}
}

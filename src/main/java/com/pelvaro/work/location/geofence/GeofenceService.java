/*
 * A started service that checks the device location against the stored geofence policy once for
 * each start command. It loads the policy, asks both the network and GPS providers for a single
 * fix, and sets a Timer that removes the updates and stops the service after the policy's GPS
 * timeout. Only the first fix is judged: a new breach calls onBreach, and a location inside the
 * fence while the status is BREACHED calls onResolvedBreach. When neither provider is enabled, it
 * reports a breach with the extra flag true and requests no updates.
 */
package com.pelvaro.work.location.geofence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class GeofenceService extends Service implements LocationListener
{
    private static final Logger logger = Logger.getLogger(GeofenceService.class.getSimpleName());
    
    private LocationManager locationManager;
    private GeofencePolicy policy;
    /**
     * Reset on each start, so each start judges exactly one fix even though two providers are
     * asked.
     */
    private boolean locationUpdated;

    @Override
    public void onCreate() 
    {
        // Initialize location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startLocationUpdate(intent);
        // Not sticky, so the system does not restart the service after killing it; new starts come
        // from the polling thread in GeofenceServiceManager.
        return START_NOT_STICKY;
    }
    
    private void startLocationUpdate(Intent intent)
    {
        logger.d("Starting location updates");
        
        policy = GeofencePolicyManager.getPolicy(this);
        locationUpdated = false;
        
        if (policy != null) 
        {
            // Check if any of the location providers are enabled
            if (!(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)))
            {
                // This path starts no updates and no timer, so the service does not call stopSelf
                // here.
                GeofencePolicyManager.onBreach(this, true);
            }
            else
            {
                // With a null Looper, each single update is delivered on the calling thread's
                // looper; asking both providers lets whichever answers first decide.
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                
                // Stop location updates after GPS timeout
                long gpsTimeout = policy.getGpsTimeoutInMillis();
                logger.d("gps timeout " + gpsTimeout);
                // A new Timer is made on each start; for example, a GPS timeout of 30000 stops
                // updates and the service after 30 seconds, whether or not a fix arrived.
                new Timer().schedule(new TimerTask() 
                {
                    @Override
                    public void run() 
                    {
                        stopLocationUpdate();
                    }
                }, gpsTimeout);
            }
        } 
        else 
        {
            logger.d("Invalid geofence policy");
        }
    }
    
    private void stopLocationUpdate()
    {
        logger.d("Stoping location updates");
        // Removes any pending single requests from both providers, so a fix that comes later is
        // not delivered.
        locationManager.removeUpdates(this);
        // stopSelf with no start id stops the service whatever start request is the latest.
        stopSelf();
    }
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) 
    {
        if (location != null && policy != null)
        {
            logger.d("New location = " + location.toString());
            
            // The first fix sets the flag; a later fix from the other provider goes to the else
            // branch and is ignored.
            if (!locationUpdated)
            {
                locationUpdated = true;
                if (policy.isGeofenceBreached(location)) 
                {
                    logger.w("Geofence policy breached!");
                    
                    // Enforce policy if it is not already enforced
                    if (policy.getStatus() != GeofencePolicy.Status.BREACHED) 
                    {
                        GeofencePolicyManager.onBreach(this);
                    } 
                    else 
                    {
                        logger.d("Geofence policy already enforced.");
                    }
                } else {                
                    logger.d("Geofence policy not breached.");   
                    // A breach is resolved only when the stored status was BREACHED and the new
                    // location is inside the fence.
                    if (policy.getStatus() == GeofencePolicy.Status.BREACHED) {
                        GeofencePolicyManager.onResolvedBreach(this);
                    }
                }
            } else {
                logger.d("Location already updated, skipping it");
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}

/*
 * Keeps one background thread that, while geofencing is enabled, starts GeofenceService and then
 * sleeps for the policy's poll interval, so the location check runs once per interval.
 * isGeofenceEnabled also needs a stored policy, not just the enabled setting.
 */
package com.pelvaro.work.location.geofence;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;

public class GeofenceServiceManager
{
    /**
     * One polling thread per process. Once its loop ends, a later start call creates a new one.
     */
    private static Thread geofenceThread = null;
    
    /**
     * Start geofence
     */
    public static boolean start(final Context context)
    {
        // A missing or finished thread is replaced; calling start while the thread is alive
        // changes nothing but still returns true.
        if (geofenceThread == null || !geofenceThread.isAlive()) {
            geofenceThread = new Thread() 
            {
                @Override
                public void run()
                {
                    // Checked before each start, so turning geofencing off ends the loop after the
                    // current sleep.
                    while (GeofencePolicyManager.isGeofenceEnabled(context)) 
                    {
                        GeofencePolicy policy = GeofencePolicyManager.getPolicy(context);
                        Intent intent = new Intent(context, GeofenceService.class);
                        context.startService(intent);
                        try 
                        {
                            // The policy must be non-null whenever geofencing is enabled; an
                            // interrupt only ends the sleep early and the loop checks again.
                            Thread.sleep(policy.getPollIntervalInMillis());
                        } 
                        catch (InterruptedException e) {}
                    }
                }
            };
            geofenceThread.start();
        }
        
        return true;
    }
    
    public static boolean isGeofenceEnabled(Context context)
    {
        // Both conditions must hold: the enabled setting and a stored policy.
        return GeofencePolicyManager.isGeofenceEnabled(context) && GeofencePolicyManager.getPolicy(context) != null;
    }
}

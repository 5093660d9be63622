package com.pelvaro.work.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.tellelin.avenger.R;
import com.tellelin.avenger.configuration.AdminFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The geofence policy: the service takes a location fix and, outside the allowed circle, marks
 * the policy breached and tells the user as the policy asks; inside it, nothing happens.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest
{
    private static final String POLICY = "<geofence>"
            + "<parm name=\"gpsLatCenterPoint\" value=\"48.0\"/><parm name=\"gpsLongCenterPoint\" value=\"11.0\"/>"
            + "<parm name=\"gpsPerimeterValue\" value=\"1000\"/><parm name=\"gpsPerimeterUnit\" value=\"METERS\"/>"
            + "<parm name=\"gpsTimeoutValue\" value=\"1\"/><parm name=\"gpsTimeoutUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"gpsPrecisionValue\" value=\"10\"/><parm name=\"gpsPrecisionUnit\" value=\"METERS\"/>"
            + "<parm name=\"gpsPollIntervalValue\" value=\"10\"/><parm name=\"gpsPollIntervalUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"wipeDelayValue\" value=\"0\"/><parm name=\"wipeDelayUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"deviceLockDelayValue\" value=\"0\"/><parm name=\"deviceLockDelayUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"locNoteOnPerimeterBreach\" value=\"true\"/></geofence>";

    private Context m_context;

    @Before
    public void setUp()
    {
        m_context = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) m_context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(m_context, AdminFunction.class));
        LocationManager lm = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(GeofencePolicyManager.setPolicy(m_context, POLICY));
    }

    private GeofencePolicy.Status statusAfterFix(double latitude, double longitude)
    {
        Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return GeofencePolicyManager.getPolicy(m_context).getStatus();
    }

    @Test
    public void onlyAFixOutsideTheAreaIsABreach()
    {
        assertEquals(GeofencePolicy.Status.NOT_BREACHED, statusAfterFix(48.001, 11.0));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(GeofencePolicy.Status.BREACHED, statusAfterFix(48.1, 11.0));
        assertEquals(m_context.getString(R.string.geofenceBreach), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLockPolicyLocksWithNoServerLinkAndTheAppGoesOn()
    {
        assertTrue(GeofencePolicyManager.setPolicy(m_context, POLICY.replace("</geofence>",
                "<parm name=\"lockDeviceOnPerimterBreach\" value=\"true\"/></geofence>")));
        // inside first: the policy kept in memory may still hold another test's breach
        assertEquals(GeofencePolicy.Status.NOT_BREACHED, statusAfterFix(48.001, 11.0));
        assertEquals(GeofencePolicy.Status.BREACHED, statusAfterFix(48.1, 11.0));
        assertTrue(((KeyguardManager) m_context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}

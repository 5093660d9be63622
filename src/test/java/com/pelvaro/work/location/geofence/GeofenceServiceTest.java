package com.pelvaro.work.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.AndroidWork.ManageProvisioningActivity;
import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The geofence policy (as the server sends it): the service takes a location fix and, outside the allowed circle,
 * marks the policy breached, reports it to the server and tells the user as the policy asks; inside it, nothing
 * happens, or, after a breach, the return is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest extends AgentLinkTestBase
{
    private static final String POLICY = "<wap-provisioningdoc><characteristic type=\"gpsConfig\">"
            + "<parm name=\"gpsLatCenterPoint\" value=\"48.0\"/><parm name=\"gpsLongCenterPoint\" value=\"11.0\"/>"
            + "<parm name=\"gpsPerimeterValue\" value=\"1000\"/><parm name=\"gpsPerimeterUnit\" value=\"METERS\"/>"
            + "<parm name=\"gpsTimeoutValue\" value=\"1\"/><parm name=\"gpsTimeoutUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"gpsPrecisionValue\" value=\"10\"/><parm name=\"gpsPrecisionUnit\" value=\"METERS\"/>"
            + "<parm name=\"gpsPollIntervalValue\" value=\"10\"/><parm name=\"gpsPollIntervalUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"wipeDelayValue\" value=\"0\"/><parm name=\"wipeDelayUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"deviceLockDelayValue\" value=\"0\"/><parm name=\"deviceLockDelayUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"locNoteOnPerimeterBreach\" value=\"true\"/></characteristic></wap-provisioningdoc>";

    @Before
    public void setUp()
    {
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private GeofencePolicy.Status statusAfterFix(double latitude, double longitude)
    {
        Robolectric.buildService(GeofenceService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return GeofencePolicyManager.getPolicy(ctx).getStatus();
    }

    @Test
    public void onlyAFixOutsideTheAreaIsABreach()
    {
        assertTrue(GeofencePolicyManager.setPolicy(ctx, POLICY));
        assertEquals(GeofencePolicy.Status.NOT_BREACHED, statusAfterFix(48.001, 11.0));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(GeofencePolicy.Status.BREACHED, statusAfterFix(48.1, 11.0));
        assertEquals(ctx.getString(R.string.geofenceBreach), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBreachAndTheReturnAreReportedToTheServer() throws Exception
    {
        ServiceDataHandler.isClient = false; // the server's side of the wire
        XmlConfigCommand policy = new XmlConfigCommand(3);
        policy.setXmlContent(POLICY);
        enrolOverTls("WAIT 500\nXML_CONFIG " + hex(new XmlConfigServiceHandler(policy)) + "\n");
        assertTrue(serverOut.toString(), serverSaid("answer XML_CONFIG"));
        // the agent's geofence poll asks Android to start the service
        startedService(GeofenceService.class);
        // inside first: the policy kept in memory may still hold another test's breach
        assertEquals(GeofencePolicy.Status.NOT_BREACHED, statusAfterFix(48.001, 11.0));
        assertEquals(GeofencePolicy.Status.BREACHED, statusAfterFix(48.1, 11.0));
        assertTrue(serverOut.toString(), serverSaid("geofence report: breach=true locServiceDisabled=false"));
        assertEquals(GeofencePolicy.Status.NOT_BREACHED, statusAfterFix(48.001, 11.0));
        String said = serverOut.toString();
        assertTrue(said, said.lastIndexOf("geofence report: breach=false locServiceDisabled=false") > said.indexOf("breach=true"));
    }

    @Test
    public void aLockPolicyLocksWithNoServerLinkAndTheAppGoesOn() throws Exception
    {
        // an Android-work device: the user enrols from the app's start, the server's login check says Android work and
        // enrolment asks for a managed profile, which Android makes, owned by the app; its agent has not started (no link)
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        startServer(null, 0);
        started(logOn(enrolScreen(firstRun(), "http://" + LOOPBACK + ":" + server.getPort() + "/zdm"), "secret"), ManageProvisioningActivity.class);
        shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(AndroidWorkProvider.getComponentName(ctx));
        assertTrue(GeofencePolicyManager.setPolicy(ctx, POLICY.replace("</characteristic>",
                "<parm name=\"lockDeviceOnPerimterBreach\" value=\"true\"/></characteristic>")));
        // inside first: the policy kept in memory may still hold another test's breach
        assertEquals(GeofencePolicy.Status.NOT_BREACHED, statusAfterFix(48.001, 11.0));
        assertEquals(GeofencePolicy.Status.BREACHED, statusAfterFix(48.1, 11.0));
        assertTrue(((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }
}

package com.pelvaro.work.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Pwd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The device-info page's refresh entry on an enrolled device: it asks the agent to link to the
 * management server, which logs it in with the kept password to send the policies.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoRefreshTest extends AgentLinkTestBase
{
    @Test
    public void refreshLinksTheAgentToTheServer() throws Exception
    {
        startServer(null, 0);
        // the server and password that enrolment keeps (for a server without client certificates)
        SharedPreferences conn = ctx.getSharedPreferences("FileConn", 0);
        SharedPreferences.Editor editor = conn.edit().putString("ip", LOOPBACK).putInt("port", server.getPort())
                .putString("path", "zdm").putBoolean("usePortSSL", false).putBoolean("useProxy", false).putBoolean("remember", true);
        Pwd.set(ctx, editor, "secret");
        editor.commit();
        WorkUtils.setMDMEnrolled(ctx, true);
        GenericSecretVault.create(ctx);
        GenericSecretVault.setStringValue(ctx, "username", "alice");

        Intent intent = new Intent(ctx, PreferenceHolderActivity.class);
        intent.putExtra("preferenceActivityFragementKey", "deviceInfoTag");
        intent.putExtra("typeOfServerIntentKey", "MDM_TYPE");
        PreferenceHolderActivity page = Robolectric.buildActivity(PreferenceHolderActivity.class, intent).setup().get();
        page.findViewById(R.id.refreshPolicy).performClick();
        Intent started = shadowOf(page.getApplication()).getNextStartedService();
        assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
        // Android hands the request on to the agent
        service = Robolectric.buildService(KernelService.class, started).create().startCommand(0, 1).get();
        assertTrue(serverOut.toString(), serverSaid("login accepted"));
    }
}

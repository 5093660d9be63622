package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.avenger.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class ManagerSecurityTest {
	private static final long REFUSED = 0xFFFFFFFFL; // -1 as the wire carries it
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);
	private final ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE));

	private SecurityCommand send(int code, int options, String data) throws Exception {
		server.answers.clear();
		SecurityCommand cmd = new SecurityCommand(code);
		cmd.setOptions(options);
		cmd.setData(data == null ? "" : data);
		new ManagerSecurity(ctx, server, ServerLink.command(new SecurityServiceHandler(cmd)));
		return server.answers.isEmpty() ? null : ((SecurityServiceHandler) server.last()).getCmdList().get(0);
	}

	@Test
	public void lockAndWipeNeedTheDeviceAdmin() throws Exception {
		assertEquals(REFUSED, send(2, 0, "1234abcd").getReturnCode());
		assertEquals(REFUSED, send(0, 0, null).getReturnCode());
		assertEquals(0, dpm.getWipeCalledTimes());

		dpm.setActiveAdmin(new ComponentName(ctx, AdminFunction.class));
		SecurityCommand lock = send(2, 0, "1234abcd");
		assertEquals(3, lock.getCommandCode());
		assertEquals(0, lock.getReturnCode());
		assertEquals("1234abcd", dpm.getLastSetPassword());

		SecurityCommand wipe = send(0, 0, null);
		assertEquals(1, wipe.getCommandCode());
		assertEquals(0, wipe.getReturnCode());
		assertEquals(1, dpm.getWipeCalledTimes());
	}

	@Test
	public void sharedDeviceStatusIsStored() throws Exception {
		send(18, SharedDevice.STATUS_CHECKED_IN, null);
		assertEquals(SharedDevice.STATUS_CHECKED_IN, SharedDevice.getStatus(ctx));
	}
}

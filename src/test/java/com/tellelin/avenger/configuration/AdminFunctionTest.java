package com.tellelin.avenger.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminFunctionTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final ComponentName admin = new ComponentName(ctx, AdminFunction.class);

	@Test
	public void enablingAsksTheSystemToActivateTheAgentAsAdmin() {
		AdminFunction.Controller.command = AdminFunction.Controller.ADMIN_ENABLE;
		AdminFunction.Controller screen = Robolectric.buildActivity(AdminFunction.Controller.class).create().get();
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
		assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
	}

	@Test
	public void adminReceiverDeclaresThePoliciesTheAgentUses() throws Exception {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = ctx.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
		DeviceAdminInfo info = new DeviceAdminInfo(ctx, ri);
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA));
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_RESET_PASSWORD));
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD));
		assertEquals(ctx.getString(R.string.text_admin_optional), new AdminFunction().onDisableRequested(ctx, new Intent()));
	}
}

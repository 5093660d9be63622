package com.tellelin.avenger.sonymdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.tellelin.avenger.configuration.AdminFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * SD-card encryption as the XML configuration command asks it of the Sony enterprise SDK (its
 * stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SonyMdmTest {
	private Application app;
	private ComponentName admin;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		admin = new ComponentName(app, AdminFunction.class);
		assertFalse(Check.haveSonyAPI(app)); // not yet admin: drops what an earlier check cached
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
	}

	@Test
	public void sdCardIsEncrypted() throws Exception {
		assertTrue(Check.haveSonyAPI(app));
		assertEquals("1", Version.getSdkVersion(app));
		assertFalse(SecureSD.isEncrypted(app));
		SecureSD.encrypt(app);
		assertTrue(SecureSD.isEncrypted(app));
	}

	@Test
	public void encryptionIsRefusedWithoutAdminRights() {
		((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(admin);
		assertFalse(Check.haveSonyAPI(app));
		try {
			SecureSD.encrypt(app);
			fail("encrypted without admin rights");
		} catch (Exception e) {
			assertTrue(e instanceof SecurityException);
		}
	}
}

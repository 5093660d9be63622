package com.tellelin.avenger.amazonmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.amazon.policy.AmazonPolicyManager;
import com.tellelin.avenger.configuration.AdminFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * The Amazon policies as the XML configuration and security commands set them, on a device with
 * the Amazon policy manager (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonMdmTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		assertFalse(Check.haveAmazonAPI(app)); // not yet admin: drops what an earlier check cached
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminFunction.class));
	}

	private static String lastAction() {
		List<String> actions = AmazonPolicyManager.getActions();
		return actions.get(actions.size() - 1);
	}

	@Test
	public void restrictionsVpnAndUninstallBlockAreSetThenSelectivelyWiped() throws Exception {
		assertTrue(Check.haveAmazonAPI(app));

		Restriction cfg = new Restriction();
		cfg.allowBluetooth = false;
		cfg.allowWiFi = true;
		assertEquals(0, Restriction.apply(app, cfg));
		assertEquals(false, AmazonPolicyManager.getAttributes("POLICY_BLUETOOTH").get("ENABLED"));
		assertEquals(false, AmazonPolicyManager.getAttributes("POLICY_WIFI").get("DISABLE_STATE_CHANGE"));

		try {
			configureVpn();
			fail("VPN set without a password policy");
		} catch (Exception e) {
			assertEquals("Password policy must be installed and enforced before configuring VPN", e.getMessage());
		}
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.setPasswordQuality(new ComponentName(app, AdminFunction.class), DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
		shadowOf(dpm).setActivePasswordSufficient(true);
		configureVpn();
		assertTrue(lastAction(), lastAction().startsWith("POLICY_VPN/CONFIGURE_PROFILE"));
		assertTrue(lastAction(), lastAction().contains("vpn.server=127.0.0.1"));

		String self = app.getPackageName();
		Apps.allowUninstall(app, self, false);
		assertEquals(Collections.singleton(self),
				AmazonPolicyManager.getAttributes("POLICY_MANAGE_APPS").get("PREVENT_UNINSTALL_APPS"));
		assertTrue(AmazonPolicyManager.isDeactivationBlocked());

		Vpn.selectiveWipe(app);
		Restriction.selectiveWipe(app);
		Apps.selectiveWipe(app);

		assertEquals("POLICY_VPN/REMOVE_PROFILE vpn.key=corp", lastVpnAction());
		assertNull(AmazonPolicyManager.getAttributes("POLICY_BLUETOOTH"));
		assertNull(AmazonPolicyManager.getAttributes("POLICY_MANAGE_APPS"));
		assertFalse(AmazonPolicyManager.isDeactivationBlocked());
	}

	private void configureVpn() throws Exception {
		Vpn.configure(app, "corp", "PPTP", "127.0.0.1", "jo", "pw", "", "", "", "", "", "", true,
				false, false, false, null, null, null, null, null, null, null, null, 7L);
	}

	private static String lastVpnAction() {
		String last = null;
		for (String a : AmazonPolicyManager.getActions())
			if (a.startsWith("POLICY_VPN"))
				last = a;
		return last;
	}

	@Test
	public void withoutAdminRightsEachFailedSectionSetsItsBit() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.removeActiveAdmin(new ComponentName(app, AdminFunction.class));
		assertFalse(Check.haveAmazonAPI(app));

		Restriction cfg = new Restriction();
		cfg.allowBluetooth = false;
		// Bluetooth (0x20) plus the Wi-Fi (0x40) and mobile-data (0x80) policies, which are always set
		assertEquals(0xE0, Restriction.apply(app, cfg));
	}
}

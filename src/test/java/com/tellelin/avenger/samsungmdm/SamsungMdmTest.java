package com.tellelin.avenger.samsungmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.Account;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PolicyState;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.configuration.PackageInstallation;
import com.tellelin.avenger.configuration.ReadConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Arrays;
import java.util.Collections;

/**
 * The Samsung policies as the XML configuration and security commands apply them, on a device
 * whose firmware answers "enterprise_policy" (the stand-in of the Samsung SDK).
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungMdmTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PolicyState.wipe();
		Check.resetStatus();
		setAdmin(true);
	}

	private void setAdmin(boolean active) {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app, AdminFunction.class);
		if (active)
			shadowOf(dpm).setActiveAdmin(admin);
		else
			dpm.removeActiveAdmin(admin);
	}

	private static Object held(String key) {
		return PolicyState.snapshot().get(key);
	}

	@Test
	public void policiesAreAppliedThenSelectivelyWiped() throws Exception {
		assertTrue(Check.haveSamsungAPI(app));
		assertEquals("5.4", Version.getSdkVersion(app));
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);

		Restriction cfg = new Restriction();
		cfg.allowCamera = false;
		cfg.allowTethering = false;
		cfg.allowWiFiTethering = true;
		Restriction.apply(app, cfg);
		Firewall.setAllowRules(app, Arrays.asList("*:443"), false);
		Firewall.setProxyRule(app, "127.0.0.1:3128", false);
		Vpn.configure(app, "corp", "PPTP", "127.0.0.1", "user", "secret", true, null, false, null, null, null, null);
		ExchangeActiveSync.configure(app, "jo@corp.test", "jo", "CORP", "127.0.0.1", "pw", true, false, true,
				true, true, false, null, null, null, false, true, null, false);

		assertEquals(false, held("device/RestrictionPolicy.setCameraState"));
		// tethering off turns every tethering kind off, whatever was asked for it
		assertEquals(false, held("device/RestrictionPolicy.setWifiTethering"));
		assertEquals(Arrays.asList("*:443"), held("device/FirewallPolicy.allow"));
		assertEquals(true, held("device/FirewallPolicy.setIptablesOption"));
		assertEquals(Arrays.asList("127.0.0.1:3128"), held("device/FirewallPolicy.proxy"));
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) app.getSystemService("enterprise_policy");
		assertEquals(Arrays.asList("corp"), Arrays.asList(edm.getVpnPolicy().getVpnList()));
		assertEquals("PPTP", edm.getVpnPolicy().getType("corp"));
		Account[] accounts = edm.getExchangeAccountPolicy().getAllEASAccounts();
		assertEquals(1, accounts.length);
		assertEquals("jo@corp.test", accounts[0].mEmailAddress);

		Restriction.selectiveWipe(app);
		Firewall.selectiveWipe(app);
		Vpn.selectiveWipe(app);
		ExchangeActiveSync.selectiveWipe(app);

		assertEquals(true, held("device/RestrictionPolicy.setCameraState"));
		assertEquals(true, held("device/RestrictionPolicy.setWifiTethering"));
		assertNull(held("device/FirewallPolicy.allow"));
		assertEquals(0, edm.getVpnPolicy().getVpnList().length);
		assertEquals(0, edm.getExchangeAccountPolicy().getAllEASAccounts().length);
	}

	@Test
	public void managedAppsAreUninstalledBySelectiveWipe() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.corp.app";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(app.getPackageManager()).installPackage(pi);
		PackageInstallation.setManaged(app, "com.corp.app");
		Apps.allowUninstall(app, "com.corp.app", false);
		assertTrue(Apps.isManaged(app, "com.corp.app"));
		assertEquals(Arrays.asList("com.corp.app"), held("device/ApplicationPolicy.uninstallDisabled"));

		Apps.selectiveWipe(app);
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager) app.getSystemService("enterprise_policy");
		assertFalse(edm.getApplicationPolicy().isApplicationInstalled("com.corp.app"));
		assertFalse(Apps.isManaged(app, "com.corp.app"));
	}

	@Test
	public void aRefusedKnoxLicenceKeyLeavesTheContainerLocked() throws Exception {
		ReadConfig.setValidKLMS(app, true);
		License.configure(null, app, "KLM-TEST-KEY", 11L);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ReadConfig.isValidKLMS(app));
		try {
			Container.create(app);
			fail("container created without a licence");
		} catch (Exception e) {
			assertEquals("no Knox license set", e.getMessage());
		}
	}

	@Test
	public void theApiIsUsableOnlyWhileTheAgentIsDeviceAdmin() {
		setAdmin(false);
		assertFalse(Check.haveSamsungAPI(app));
		assertTrue(Check.isSamsungAPIOnDevice(app));
		setAdmin(true);
		assertTrue(Check.haveSamsungAPI(app));

		// firmware without the service: the interface is on the device but hidden
		ShadowContextImpl device = Shadow.extract(app.getBaseContext());
		device.removeSystemService("enterprise_policy");
		Check.resetStatus();
		assertFalse(Check.haveSamsungAPI(app));
		assertTrue(Check.isSamsungAPIOnDevice(app));
	}

	@Test
	public void vpnConfigurationErrorsAreRefused() {
		try {
			Vpn.configure(app, "corp", "OPENVPN", "127.0.0.1", "u", "p", true, null, false, null, null, null, null);
			fail("unsupported type accepted");
		} catch (Exception e) {
			assertEquals("Unsupported VPN type: OPENVPN", e.getMessage());
		}
		// no screen lock: the credential storage cannot be unlocked for the VPN
		try {
			Vpn.configure(app, "corp", "PPTP", "127.0.0.1", "u", "p", true, null, false, null, null, null, null);
			fail("locked credential storage not seen");
		} catch (Exception e) {
			assertEquals("Could not unlock credential storage", e.getMessage());
		}
		try {
			Firewall.setProxyRule(app, "127.0.0.1", false);
			fail("proxy without a port accepted");
		} catch (Exception e) {
			assertEquals("Invalid proxy: 127.0.0.1", e.getMessage());
		}
		assertEquals(Collections.emptyMap(), PolicyState.snapshot());
	}
}

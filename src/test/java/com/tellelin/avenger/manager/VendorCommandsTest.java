package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PolicyState;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.activities.ConnectionState;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.sonymdm.SecureSD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * XML configuration and security commands, as the server sends them, reach the device vendors'
 * interfaces (the Samsung and Sony stand-ins) on a device enrolled with the agent as its admin.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorCommandsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServerLink server;
	private EnterpriseDeviceManager edm;

	@Before
	public void setUp() {
		PolicyState.wipe();
		Check.resetStatus();
		edm = (EnterpriseDeviceManager) app.getSystemService("enterprise_policy");
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, AdminFunction.class));
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new ServerLink(app);
	}

	@After
	public void tearDown() {
		Check.resetStatus(); // no later test may find the Samsung interface cached
	}

	private long xml(String type, String parms) throws Exception {
		server.answers.clear();
		XmlConfigCommand cmd = new XmlConfigCommand(3);
		cmd.setXmlContent("<?xml version=\"1.0\" encoding=\"utf-8\"?><wap-provisioningdoc><characteristic type=\""
				+ type + "\">" + parms + "</characteristic></wap-provisioningdoc>");
		cmd.setReference(21L);
		new ManagerXmlConfig(app, server, ServerLink.command(new XmlConfigServiceHandler(cmd)));
		XmlConfigCommand answer = ((XmlConfigServiceHandler) server.last()).getCmdList().get(0);
		assertEquals(Long.valueOf(21), answer.getReference());
		return answer.getStatus();
	}

	private static String parm(String name, String value) {
		return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	private static Object held(String key) {
		return PolicyState.snapshot().get(key);
	}

	@Test
	public void vendorPoliciesAreAppliedThenSelectivelyWiped() throws Exception {
		assertEquals(0, xml("samsungRestrictions", parm("allowCamera", "0") + parm("allowTethering", "0")));
		assertEquals(0, xml("samsungFirewall", parm("allow", "*:443") + parm("proxy", "127.0.0.1:3128")));
		assertEquals(0, xml("samsungVPN", parm("name", "corp") + parm("type", "PPTP") + parm("host", "127.0.0.1")
				+ parm("user", "jo") + parm("password", "pw") + parm("pptpEncryption", "1")));
		assertEquals(0, xml("samsungEmailConfig", parm("email", "jo@corp.test") + parm("userId", "jo")
				+ parm("password", "pw") + parm("domaine", "CORP") + parm("server", "127.0.0.1")));
		assertEquals(0, xml("sonyEncryption", parm("external", "1")));

		assertEquals(false, held("device/RestrictionPolicy.setCameraState"));
		assertEquals(false, held("device/RestrictionPolicy.setWifiTethering"));
		assertEquals(Arrays.asList("*:443"), held("device/FirewallPolicy.allow"));
		assertEquals(Arrays.asList("127.0.0.1:3128"), held("device/FirewallPolicy.proxy"));
		assertEquals(Arrays.asList("corp"), Arrays.asList(edm.getVpnPolicy().getVpnList()));
		assertEquals("PPTP", edm.getVpnPolicy().getType("corp"));
		assertEquals("jo@corp.test", edm.getExchangeAccountPolicy().getAllEASAccounts()[0].mEmailAddress);
		assertTrue(SecureSD.isEncrypted(app));

		// selective wipe: acknowledged while connected, then the agent lets the device go
		KernelService.connectionState = ConnectionState.STATE_CONNECTED;
		server.answers.clear();
		SecurityCommand wipe = new SecurityCommand(5);
		wipe.setData("");
		new ManagerSecurity(app, server, ServerLink.command(new SecurityServiceHandler(wipe)));
		SecurityCommand ack = ((SecurityServiceHandler) server.last()).getCmdList().get(0);
		assertEquals(6, ack.getCommandCode());
		assertEquals(0, ack.getReturnCode());

		assertEquals(true, held("device/RestrictionPolicy.setCameraState"));
		assertEquals(true, held("device/RestrictionPolicy.setWifiTethering"));
		assertNull(held("device/FirewallPolicy.allow"));
		assertEquals(0, edm.getVpnPolicy().getVpnList().length);
		assertEquals(0, edm.getExchangeAccountPolicy().getAllEASAccounts().length);
		assertFalse(((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.isAdminActive(new ComponentName(app, AdminFunction.class)));
	}

	@Test
	public void aVpnOfAnUnsupportedTypeIsAnsweredAsAnError() throws Exception {
		assertEquals(ManagerXmlConfig.ERROR_EXCEPTION, xml("samsungVPN", parm("name", "corp") + parm("type", "OPENVPN")
				+ parm("host", "127.0.0.1") + parm("user", "jo") + parm("password", "pw")));
		assertEquals(0, edm.getVpnPolicy().getVpnList().length);
		assertEquals(Collections.emptyMap(), PolicyState.snapshot());
	}

	@Test
	public void theCaCertificateOfAVpnStaysInTheCertificateInventory() throws Exception {
		assertEquals(0, xml("samsungVPN", parm("name", "corp") + parm("type", "L2TP_IPSEC_CRT") + parm("host", "127.0.0.1")
				+ parm("user", "jo") + parm("password", "pw") + parm("caCert", "AQID")));

		server.answers.clear();
		new ManagerInventory(app, server, ServerLink.command(new InventoryServiceHandler(new InventoryCommand(7))));
		List<InventoryCommand> certs = ((InventoryServiceHandler) server.last()).getCmdList();
		assertEquals(1, certs.size());
		assertEquals("VPN_ca_corp", certs.get(0).getCertId());
		assertEquals(4, certs.get(0).getCertType());
	}
}

package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.tellelin.avenger.R;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnAppService;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.configuration.ConfigVpnAnyConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ManagerXmlConfigTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);

	private XmlConfigCommand send(String xml, long reference) throws Exception {
		server.answers.clear();
		XmlConfigCommand cmd = new XmlConfigCommand(3);
		cmd.setXmlContent(xml);
		cmd.setReference(reference);
		new ManagerXmlConfig(ctx, server, ServerLink.command(new XmlConfigServiceHandler(cmd)));
		return ((XmlConfigServiceHandler) server.last()).getCmdList().get(0);
	}

	private static String doc(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><wap-provisioningdoc>" + body + "</wap-provisioningdoc>";
	}

	@Test
	public void wifiNetworkIsAddedWithItsKey() throws Exception {
		XmlConfigCommand answer = send(doc("<characteristic type=\"Wi-Fi\"><characteristic type=\"access-point\">"
				+ "<characteristic type=\"CorpNet\"><parm name=\"Authentication\" value=\"4\"/>"
				+ "<parm name=\"Encryption\" value=\"6\"/><parm name=\"NetworkKey\" value=\"s3cret-key\"/>"
				+ "</characteristic></characteristic></characteristic>"), 9);
		assertEquals(0, answer.getStatus());
		assertEquals(Long.valueOf(9), answer.getReference());

		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		boolean found = false;
		for (WifiConfiguration c : wm.getConfiguredNetworks()) {
			if (c.SSID.equals("\"CorpNet\"")) {
				found = true;
				assertEquals("\"s3cret-key\"", c.preSharedKey);
				assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
			}
		}
		assertTrue(found);
	}

	@Test
	public void passwordPolicyNeedsTheDeviceAdmin() throws Exception {
		String policy = doc("<characteristic type=\"androidPasswordPolicy\"><parm name=\"passwordMinimumLength\" value=\"8\"/>"
				+ "<parm name=\"maximumTimeToLock\" value=\"60000\"/></characteristic>");
		assertEquals(1, send(policy, 11).getStatus());
		DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(ctx, AdminFunction.class);
		shadowOf(dpm).setActiveAdmin(admin);
		assertEquals(0, send(policy, 12).getStatus());
		assertEquals(8, dpm.getPasswordMinimumLength(admin));
		assertEquals(60000, dpm.getMaximumTimeToLock(admin));
		assertEquals(0, send(doc("<characteristic type=\"androidPasswordPolicy\"><parm name=\"passwordMinimumLength\" value=\"6\"/>"
				+ "</characteristic>"), 13).getStatus());
		assertEquals(6, dpm.getPasswordMinimumLength(admin));
	}

	@Test
	public void apnWithoutSimCardIsRefusedWithAWarning() throws Exception {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals(1, send(doc("<characteristic type=\"CM_GPRSentries\"><characteristic type=\"Corp APN\">"
				+ "<parm name=\"ConnectionName\" value=\"corp.apn\"/></characteristic></characteristic>"), 13).getStatus());
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(ctx.getString(R.string.apn_warning),
				String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void anyConnectProfileIsImportedIntoTheVpnApp() throws Exception {
		VpnAppService vpnApp = Robolectric.setupService(VpnAppService.class);
		ComponentName vpnService = new ComponentName("com.cisco.anyconnect.vpn.android", VpnAppService.class.getName());
		shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(vpnService);
		shadowOf(ctx.getPackageManager()).addIntentFilterForService(vpnService, new IntentFilter(IVpnService.class.getName()));
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(vpnService, vpnApp.onBind(new Intent()));

		XmlConfigCommand cmd = new XmlConfigCommand(3);
		cmd.setXmlContent("<AnyConnectProfile><ServerList><HostEntry><HostName>gw</HostName>"
				+ "<HostAddress>127.0.0.1</HostAddress></HostEntry></ServerList></AnyConnectProfile>");
		cmd.setReference(14L);
		new ManagerXmlConfig(ctx, server, ServerLink.command(new XmlConfigServiceHandler(cmd)));
		Intent screen = shadowOf((Application) ctx).getNextStartedActivity();
		assertEquals(ConfigVpnAnyConnect.class.getName(), screen.getComponent().getClassName());
		Robolectric.buildActivity(ConfigVpnAnyConnect.class, screen).create();
		ShadowLooper.idleMainLooper();

		XmlConfigCommand answer = ((XmlConfigServiceHandler) server.last()).getCmdList().get(0);
		assertEquals(0, answer.getStatus());
		assertEquals(Long.valueOf(14), answer.getReference());
		assertTrue(vpnApp.getProfiles().get("ConfigCitrix").contains("<HostName>gw</HostName>"));
	}

	@Test
	public void appRestrictionWithoutAndroidWorkIsAnswered() throws Exception {
		assertEquals(6, send(doc("<characteristic type=\"androidWorkAppRestriction\"><parm name=\"package\" value=\"p+com.example.notes\"/>"
				+ "<parm name=\"SyncOnWifiOnly\" value=\"true\"/></characteristic>"), 15).getStatus());
	}

	@Test
	public void unknownKindIsNotSupported() throws Exception {
		assertEquals(5, send(doc("<characteristic type=\"Teleporter\"><parm name=\"x\" value=\"1\"/></characteristic>"), 10).getStatus());
	}
}

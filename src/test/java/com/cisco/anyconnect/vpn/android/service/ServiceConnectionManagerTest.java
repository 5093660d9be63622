package com.cisco.anyconnect.vpn.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/** The VPN-app binding, driven as ConfigVpnAnyConnect drives it, against the VPN-app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceConnectionManagerTest {
	private static final String PROFILE = "<AnyConnectProfile><ServerList><HostEntry><HostName>gw</HostName>"
			+ "<HostAddress>127.0.0.1</HostAddress></HostEntry></ServerList></AnyConnectProfile>";

	private Application app;
	private VpnAppService vpnApp;
	private final List<String> connections = new ArrayList<String>();
	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		vpnApp = Robolectric.setupService(VpnAppService.class);
		// the VPN app, installed: its service answers the action IVpnService's name
		ComponentName vpnService = new ComponentName("com.cisco.anyconnect.vpn.android", VpnAppService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(vpnService);
		shadowOf(app.getPackageManager()).addIntentFilterForService(vpnService, new IntentFilter(IVpnService.class.getName()));
		shadowOf(app).setComponentNameAndServiceForBindService(vpnService, vpnApp.onBind(new Intent()));
	}

	/** What ConfigVpnAnyConnect does once the service is ready. */
	private ServiceConnectionManager importOnConnect(final String profile, final byte[] p12, final String password) {
		return new ServiceConnectionManager(new ServiceConnectionCB(app) {
			@Override
			public void OnServiceConnected(IVpnService vpnService) {
				try {
					results.add(vpnService.RegisterConnectionListener(new IConnectionListener.Stub() {
						public void ConnectionUpdateCB(IVpnConnectionList c) throws RemoteException {
							connections.clear();
							connections.addAll(c.GetAllNames());
						}
					}));
					results.add(vpnService.ImportProfile("ConfigCitrix", profile));
					results.add(vpnService.ImportPKCS12WithPassword(p12, password));
				} catch (RemoteException e) {
					results.add(e);
				}
			}
		});
	}

	private static byte[] pkcs12(String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setEntry("client", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection(password.toCharArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		return out.toByteArray();
	}

	@Test
	public void profileAndCertificateReachTheVpnApp() throws Exception {
		ServiceConnectionManager mgr = importOnConnect(PROFILE, pkcs12("secret"), "secret");
		assertTrue(mgr.Activate());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, results.size());
		assertEquals(true, results.get(1));
		assertEquals(0, ((VpnServiceResult) results.get(2)).ordinal());
		assertEquals(PROFILE, vpnApp.getProfiles().get("ConfigCitrix"));
		assertEquals(1, vpnApp.getCertificateCount());
		assertEquals("[ConfigCitrix]", connections.toString());
	}

	@Test
	public void wrongPasswordAndBrokenProfileAreRefused() throws Exception {
		ServiceConnectionManager mgr = importOnConnect("<AnyConnectProfile>", pkcs12("secret"), "wrong");
		assertTrue(mgr.Activate());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(false, results.get(1));
		assertNotEquals(0, ((VpnServiceResult) results.get(2)).ordinal());
		assertTrue(vpnApp.getProfiles().isEmpty());
		assertEquals(0, vpnApp.getCertificateCount());
	}

	@Test
	public void shutdownOfTheVpnAppUnbindsTheClient() throws Exception {
		final List<Boolean> forced = new ArrayList<Boolean>();
		ServiceConnectionManager mgr = new ServiceConnectionManager(new ServiceConnectionCB(app) {
			@Override
			public void OnServiceConnected(IVpnService vpnService) {
			}

			@Override
			public void OnServiceWillDisconnect(IVpnService vpnService, boolean isForcedShutdown, String msg) {
				forced.add(isForcedShutdown);
			}
		});
		assertTrue(mgr.Activate());
		shadowOf(Looper.getMainLooper()).idle();
		mgr.GetService().ShutdownService("update");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[true]", forced.toString());
		assertEquals(null, mgr.GetService());
	}
}

package com.tellelin.avenger.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerInventoryTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);

	private List<InventoryCommand> ask(int code) throws Exception {
		final DynamicDataHandler cmd = ServerLink.command(new InventoryServiceHandler(new InventoryCommand(code)));
		ServerLink.dispatch(new Runnable() {
			public void run() {
				new ManagerInventory(ctx, server, cmd);
			}
		});
		return ((InventoryServiceHandler) server.last()).getCmdList();
	}

	@Test
	public void softwareInventoryListsUserAppsOnly() throws Exception {
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.versionName = "2.1";
		notes.versionCode = 21;
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.name = "Notes";
		shadowOf(ctx.getPackageManager()).installPackage(notes);

		List<InventoryCommand> apps = ask(8);
		boolean found = false;
		for (InventoryCommand app : apps) {
			if (app.getPackageName().equals("com.example.notes")) {
				found = true;
				assertEquals(21, app.getNumVersion());
				assertEquals("2.1", app.getProductVersion());
				assertEquals("example.com", app.getCompanyName());
			}
		}
		assertTrue(found);
	}

	@Test
	public void appInventoryListsAnInstalledApp() throws Exception {
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.name = "Notes";
		notes.applicationInfo.dataDir = "/data/data/com.example.notes";
		shadowOf(ctx.getPackageManager()).installPackage(notes);

		boolean found = false;
		for (InventoryCommand app : ask(2)) {
			found |= "Notes".equals(app.getAppName());
		}
		assertTrue(found);
	}

	@Test
	public void deviceInfoReportsTheDevice() throws Exception {
		// an installed app is signed
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
				new android.content.pm.Signature[] { new android.content.pm.Signature("3082") };
		String apiLevel = null;
		for (InventoryCommand info : ask(1)) {
			if (info.getDevInfoIndex() == InventoryCommand.devApiLevel) apiLevel = info.getDevInfoValue();
		}
		assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), apiLevel);
	}

	@Test
	public void certificateCheckSendsStoredFingerprints() throws Exception {
		CertificateInventory.add(ctx, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_WIFI, "corp-wifi", "AQID"));
		List<InventoryCommand> certs = ask(7);
		assertEquals(1, certs.size());
		assertEquals("corp-wifi", certs.get(0).getCertId());
		assertEquals(2, certs.get(0).getCertType());
		assertArrayEquals(new byte[] { 1, 2, 3 }, certs.get(0).getCertFingerprint());
	}
}

package com.tellelin.avenger.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.avenger.R;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.gui.MDMUIManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;

import mgmtserver.ManagementServer;

/**
 * Enrolment as the app runs it: an invitation link goes to MDMUIManager, which opens the
 * enrolment screen; the user's credentials are checked against the management server stand-in
 * (over TLS) and the accepted enrolment stores the server and the user and starts the server link.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
	private ManagementServer server;

	@After
	public void stop() throws Exception {
		// ends the enrolment thread that waits for the server's certificate
		KernelService.enrollPendingQueue.offer(false);
		if (server != null) {
			server.close();
		}
	}

	private Intent startedKernelService() throws Exception {
		final Intent[] started = new Intent[1];
		idleUntil(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				if (KernelService.class.getName().equals(i.getComponent().getClassName())) {
					started[0] = i;
				}
			}
			return started[0] != null;
		});
		return started[0];
	}

	private void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(serverOut.toString(), done.call());
	}

	@Test
	public void invitationEnrolsWithUserAndPassword() throws Exception {
		server = new ManagementServer(0, true, "alice", "secret", null, null, new PrintStream(serverOut, true));
		new Thread(server).start();
		int port = server.getPort();
		// what discovery keeps for a server whose certificate is not checked (self-signed here)
		app.getSharedPreferences(DiscoveryManager.AUTODISCOVERY_PERSIST, 0).edit().putBoolean("forcecheckserver", false).commit();
		// the secret vaults, as the launcher makes them at the app's start
		SecretVaultUtil.checkAndPerformSecretVaultUpgrade(app);
		ShadowContextImpl device = Shadow.extract(app.getBaseContext());
		device.setSystemService("enterprise_policy", new EnterpriseDeviceManager(app, EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_4));
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminFunction.class));

		String invitation = "https://" + LOOPBACK + ":" + port + "/zdm/enroll?s=" + LOOPBACK + ":" + port + "&p=zdm&u=alice&ru=1&rpw=1&rpn=0&t=";
		MDMUIManager ui = Robolectric.buildActivity(MDMUIManager.class, new Intent().putExtra("invitation", invitation)).create().get();
		Intent next = shadowOf(ui).getNextStartedActivity();
		assertEquals(Authentication.class.getName(), next.getComponent().getClassName());
		final Authentication screen = Robolectric.buildActivity(Authentication.class, next).setup().get();
		idleUntil(() -> screen.findViewById(R.id.password_ftuaddaccount) != null);
		EditText user = (EditText) screen.findViewById(R.id.username_ftuaddaccount);
		EditText password = (EditText) screen.findViewById(R.id.password_ftuaddaccount);
		Button logon = (Button) screen.findViewById(R.id.logon_ftuaddacount);
		assertEquals("alice", user.getText().toString());

		// a user name is required: the screen asks for it and sends nothing
		user.setText("");
		logon.performClick();
		Dialog asked = ShadowDialog.getLatestDialog();
		assertNotNull(asked);
		assertEquals(app.getString(R.string.alert_dialog_log), shadowOf((AlertDialog) asked).getTitle().toString());
		assertTrue(!serverOut.toString().contains("check login"));

		user.setText("alice");
		password.setText("wrong");
		logon.performClick();
		idleUntil(() -> serverOut.toString().contains("check login: user=alice refused"));
		assertNull(shadowOf(app).getNextStartedService());

		password.setText("secret");
		logon.performClick();
		Intent started = startedKernelService();
		assertTrue(serverOut.toString().contains("check login: user=alice accepted"));
		assertTrue(started.getBooleanExtra("up", false));
		assertEquals("secret", started.getStringExtra("pass"));
		SharedPreferences conn = app.getSharedPreferences("FileConn", 0);
		assertEquals(LOOPBACK, conn.getString("ip", null));
		assertEquals(port, conn.getInt("port", 0));
		assertEquals("zdm", conn.getString("path", null));
		assertEquals("alice", GenericSecretVault.getStringValue(app, "username"));
	}

	@Test
	public void termsAreShownThenAcceptedOrDeclined() throws Exception {
		SecretVaultUtil.checkAndPerformSecretVaultUpgrade(app);
		ShadowContextImpl device = Shadow.extract(app.getBaseContext());
		device.setSystemService("enterprise_policy", new EnterpriseDeviceManager(app, EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_4));
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
		File pdf = new File(app.getFilesDir(), "enduserterms.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
		Intent terms = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)).setClass(app, TermsAndConditionsViewerPdfNet.class)
				.putExtra("upn", "alice").putExtra("password", "secret").putExtra("User", "alice");

		TermsAndConditionsViewerPdfNet declined = Robolectric.buildActivity(TermsAndConditionsViewerPdfNet.class, terms).setup().get();
		assertNotNull(declined.findViewById(R.id.pdfviewctrl));
		shadowOf(declined).clickMenuItem(R.id.decline);
		assertEquals(FTUActivity.class.getName(), shadowOf(declined).getNextStartedActivity().getComponent().getClassName());
		assertFalse(EnrollUtil.getTANDCAcceptanceStatus(app));

		TermsAndConditionsViewerPdfNet accepted = Robolectric.buildActivity(TermsAndConditionsViewerPdfNet.class, terms).setup().get();
		shadowOf(accepted).clickMenuItem(R.id.accept);
		assertEquals("secret", startedKernelService().getStringExtra("pass"));
		assertTrue(EnrollUtil.getTANDCAcceptanceStatus(app));
		assertTrue(accepted.isFinishing());
	}
}

package com.tellelin.avenger.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.configuration.AdminFunction;
import com.tellelin.avenger.gui.MDMUIManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import mgmtserver.ManagementServer;

/**
 * Enrolment as the app runs it, from the first-run screen: the management server stand-in's address
 * typed, the user's credentials checked by the server, its terms shown, the device admin granted and
 * the server link up.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest extends AgentLinkTestBase {

	/** A one-page PDF document. */
	private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
			+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";

	@After
	public void endEnrolment() {
		// ends an enrolment thread still waiting for the server's certificate
		KernelService.enrollPendingQueue.offer(false);
		// with no schedule from the server, the agent waits for a wake-up to end (see the base's stop)
		if (service != null) {
			KernelService.tunnelList = null;
			service.wakeUp();
		}
	}

	private void start(boolean tls) throws Exception {
		server = new ManagementServer(0, tls, "alice", "secret", null, null, new PrintStream(serverOut, true));
		new Thread(server).start();
		ShadowContextImpl device = Shadow.extract(((Application) ctx).getBaseContext());
		device.setSystemService("enterprise_policy", new EnterpriseDeviceManager(ctx, EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_4));
	}

	private <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent next = FirstRunTest.waitForStarted(from);
		assertNotNull(serverOut.toString(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		T a = Robolectric.buildActivity(expected, next).setup().get();
		FirstRunTest.connect(a);
		return a;
	}

	/** The address typed on the first-run screen and Next: the enrolment screen, once it shows its fields. */
	private Authentication enrolScreen(FTUActivity ftu, String address) throws Exception {
		((EditText) ftu.findViewById(R.id.emailOrServerAddress)).setText(address);
		ftu.findViewById(R.id.logon_ftu).performClick();
		Authentication screen = next(next(ftu, MDMUIManager.class), Authentication.class);
		for (int i = 0; i < 400 && screen.findViewById(R.id.password_ftuaddaccount) == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen;
	}

	/** The app's start: the launcher opens the first-run screen. */
	private FTUActivity firstRun() throws Exception {
		return next(Robolectric.buildActivity(LauncherActivity.class).setup().get(), FTUActivity.class);
	}

	private Activity logOn(Authentication screen, String password) throws Exception {
		((EditText) screen.findViewById(R.id.username_ftuaddaccount)).setText("alice");
		((EditText) screen.findViewById(R.id.password_ftuaddaccount)).setText(password);
		screen.findViewById(R.id.logon_ftuaddacount).performClick();
		return screen;
	}

	/** Android grants the device admin that enrolment asks for; the agent started then links to the server. */
	private void linkUp(Activity from) throws Exception {
		AdminFunction.Controller controller = next(from, AdminFunction.Controller.class);
		Intent ask = shadowOf(controller).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(ctx, AdminFunction.class));
		shadowOf(controller).receiveResult(ask, Activity.RESULT_OK, null);
		Intent agent = null;
		for (int i = 0; i < 400 && agent == null; i++, Thread.sleep(25)) {
			shadowOf(Looper.getMainLooper()).idle();
			agent = shadowOf(controller.getApplication()).getNextStartedService();
		}
		assertNotNull(serverOut.toString(), agent);
		service = Robolectric.buildService(KernelService.class, agent).create().startCommand(0, 1).get();
		// the agent's first pass may take a while under the JVM
		boolean up = serverSaid("login accepted") || serverSaid("login accepted") || serverSaid("login accepted");
		assertTrue(serverOut.toString(), up);
	}

	@Test
	public void typedAddressEnrolsAndLinks() throws Exception {
		start(false);
		linkUp(logOn(enrolScreen(firstRun(), "http://" + LOOPBACK + ":" + server.getPort() + "/zdm"), "secret"));
	}

	@Test
	public void declinedTermsGoBackToTheFirstRunAndAcceptedOnesEnrolFromTheEmailAddress() throws Exception {
		File pdf = File.createTempFile("terms", ".pdf");
		Files.write(pdf.toPath(), PDF.getBytes("US-ASCII"));
		start(false);
		server.terms(pdf);
		String address = "http://" + LOOPBACK + ":" + server.getPort() + "/zdm";
		TermsAndConditionsViewerPdfNet terms = next(logOn(enrolScreen(firstRun(), address), "secret"), TermsAndConditionsViewerPdfNet.class);
		// the server's document is shown
		assertEquals(PDF, new String(Files.readAllBytes(new File(terms.getIntent().getData().getPath()).toPath()), "US-ASCII"));
		shadowOf(terms).clickMenuItem(R.id.decline);
		FTUActivity ftu = next(terms, FTUActivity.class);
		assertTrue(serverSaid("terms Decline: user=alice " + pdf.getName()));

		// the user's e-mail address, found by the discovery service the setting names
		ShadowSystemProperties.override("log.dev.Tellelin.AD.testURL", "http://" + LOOPBACK + ":" + server.getPort() + "/discovery/api/p?upn=alice%40example.com");
		terms = next(logOn(enrolScreen(ftu, "alice@example.com"), "secret"), TermsAndConditionsViewerPdfNet.class);
		shadowOf(terms).clickMenuItem(R.id.accept);
		linkUp(terms);
		assertTrue(serverSaid("terms Accept: user=alice " + pdf.getName()));
	}

	@Test
	public void ntlmLoginPageEnrolsWithTheRightPasswordOnly() throws Exception {
		start(false);
		server.login("ntlm");
		Authentication screen = enrolScreen(firstRun(), "http://" + LOOPBACK + ":" + server.getPort() + "/zdm");
		logOn(screen, "wrong");
		assertTrue(serverOut.toString(), serverSaid("login page (ntlm): user=alice refused"));
		linkUp(logOn(screen, "secret"));
		assertTrue(serverOut.toString().contains("user=alice logged in"));
	}
}

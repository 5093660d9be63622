package com.tellelin.avenger.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.tellelin.avenger.R;
import com.tellelin.avenger.communication.AgentLinkTestBase;
import com.tellelin.avenger.gui.MDMUIManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import mgmtserver.ManagementServer;

/**
 * Enrolment as the app runs it, from the app's start with an invitation link or from the first-run
 * screen with the management server stand-in's address or the user's e-mail address typed: the user's
 * credentials checked by the server (or by its login page, a form or NTLM), its terms shown, the device
 * admin granted and the server link up, plain or over TLS.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest extends AgentLinkTestBase {

	/** A one-page PDF document. */
	private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
			+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";

	private ManagementServer start(boolean tls) throws Exception {
		ManagementServer s = new ManagementServer(0, tls, "alice", "secret", null, null, new PrintStream(serverOut, true));
		new Thread(s).start();
		return s;
	}

	/** A TLS server with a login page of the kind given (or none); the discovery service does not know its address. */
	private void startTls(String loginPage) throws Exception {
		server = start(true).login(loginPage);
		startDiscovery("alice", "secret");
	}

	@Test
	public void invitationEnrolsWithUserAndPassword() throws Exception {
		startTls(null);
		// the invitation link, opened with the app
		String invitation = "https://" + LOOPBACK + ":" + server.getPort() + "/zdm/enroll?s=" + LOOPBACK + ":" + server.getPort() + "&p=zdm&u=alice&ru=1&rpw=1&rpn=0&t=";
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(invitation))).setup().get();
		Authentication screen = fields(next(next(launcher, MDMUIManager.class), Authentication.class));
		EditText user = (EditText) screen.findViewById(R.id.username_ftuaddaccount);
		assertEquals("alice", user.getText().toString());

		// a user name is required: the screen asks for it and sends nothing
		user.setText("");
		screen.findViewById(R.id.logon_ftuaddacount).performClick();
		assertEquals(ctx.getString(R.string.alert_dialog_log), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		logOn(screen, "wrong");
		assertTrue(serverOut.toString(), serverSaid("check login: user=alice refused"));
		linkUp(logOn(screen, "secret"));
		assertTrue(serverOut.toString().contains("check login: user=alice accepted"));
	}

	@Test
	public void declinedTermsGoBackToTheFirstRunAndAcceptedOnesEnrolFromTheEmailAddress() throws Exception {
		File pdf = File.createTempFile("terms", ".pdf");
		Files.write(pdf.toPath(), PDF.getBytes("US-ASCII"));
		server = start(false).terms(pdf);
		String address = "http://" + LOOPBACK + ":" + server.getPort() + "/zdm";
		TermsAndConditionsViewerPdfNet terms = next(logOn(enrolScreen(firstRun(), address), "secret"), TermsAndConditionsViewerPdfNet.class);
		// the server's document is shown: its page drawn
		ViewGroup pages = (ViewGroup) ((ViewGroup) terms.findViewById(R.id.pdfviewctrl)).getChildAt(0);
		assertEquals(1, pages.getChildCount());
		assertEquals(400, ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		shadowOf(terms).clickMenuItem(R.id.decline);
		FTUActivity ftu = next(terms, FTUActivity.class);
		assertTrue(serverSaid("terms Decline: user=alice " + pdf.getName()));

		// the user's e-mail address, found by the discovery service the setting names, is the user the app fills in
		discoveryAt(server, "p?upn=alice%40example.com");
		Authentication screen = enrolScreen(ftu, "alice@example.com");
		assertEquals("alice@example.com", ((EditText) screen.findViewById(R.id.username_ftuaddaccount)).getText().toString());
		terms = next(logOn(screen, null, "secret"), TermsAndConditionsViewerPdfNet.class);
		assertTrue(serverOut.toString(), serverSaid("check login: user=alice@example.com accepted"));
		shadowOf(terms).clickMenuItem(R.id.accept);
		linkUp(terms);
		assertTrue(serverSaid("terms Accept: user=alice@example.com " + pdf.getName()));
		assertTrue(serverOut.toString(), serverSaid("login: user=alice@example.com"));
	}

	@Test
	public void ntlmLoginPageEnrolsWithTheRightPasswordOnly() throws Exception {
		server = start(false).login("ntlm");
		Authentication screen = enrolScreen(firstRun(), "http://" + LOOPBACK + ":" + server.getPort() + "/zdm");
		logOn(screen, "wrong");
		assertTrue(serverOut.toString(), serverSaid("login page (ntlm): user=alice refused"));
		linkUp(logOn(screen, "secret"));
		assertTrue(serverOut.toString().contains("user=alice logged in"));
	}

	@Test
	public void formLoginPageEnrolsWithTheRightPasswordOnly() throws Exception {
		startTls("form");
		Authentication screen = enrolScreen(firstRun(), LOOPBACK + ":" + server.getPort());
		logOn(screen, "wrong");
		assertTrue(serverOut.toString(), serverSaid("login page (form): user=alice refused"));
		linkUp(logOn(screen, "secret"));
		assertTrue(serverOut.toString().contains("user=alice logged in"));
	}
}

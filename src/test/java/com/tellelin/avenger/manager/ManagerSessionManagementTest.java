package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melveren.npcommon.services.SessionServiceHandler;
import com.pelvaro.work.activities.ConnectionState;
import com.tellelin.avenger.communication.ConnectionParameters;
import com.tellelin.avenger.communication.KernelService;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ManagerSessionManagementTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx) {
		@Override
		public ConnectionParameters getConnectionParameters() {
			ConnectionParameters p = new ConnectionParameters();
			try {
				Field f = ConnectionParameters.class.getDeclaredField("certDeviceId");
				f.setAccessible(true);
				f.set(p, "DEVICE42");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return p;
		}
	};

	private boolean send(SessionServiceHandler cmd) throws Exception {
		return new ManagerSessionManagement(ctx, server, ServerLink.command(cmd)).manager();
	}

	@Test
	public void closeAndResumeDisconnectAnonymousStaysConnected() throws Exception {
		SessionServiceHandler close = new SessionServiceHandler();
		close.setPacketConnClose();
		assertTrue(send(close));

		SessionServiceHandler resume = new SessionServiceHandler();
		resume.closeToResume();
		assertTrue(send(resume));
		assertTrue(server.bResumeNow);

		SessionServiceHandler anonymous = new SessionServiceHandler();
		anonymous.credentialsRefused();
		assertFalse(send(anonymous));
		assertEquals(ConnectionState.STATE_ANONYMOUS, KernelService.connectionState);
	}

	@Test
	public void renewalAnswersWithASignedRequestForTheDevice() throws Exception {
		SessionServiceHandler renew = new SessionServiceHandler();
		renew.setCSRRequest("");
		assertFalse(send(renew));

		SessionServiceHandler answer = (SessionServiceHandler) server.last();
		assertEquals(7, answer.getCommandCode());
		String pem = new String(Base64.getDecoder().decode(answer.getCSR()), "US-ASCII");
		PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
		assertEquals("CN=DEVICE42", csr.getSubject().toString());
		assertTrue(csr.isSignatureValid(new org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder()
				.build(csr.getSubjectPublicKeyInfo())));
	}
}

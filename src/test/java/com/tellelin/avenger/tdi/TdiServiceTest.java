package com.tellelin.avenger.tdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.garravel.android.aidl.IMDMClientService;
import com.garravel.android.aidl.MDMAgentService;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.configuration.MDMUtils;
import com.tellelin.avenger.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.avenger.manager.ManagerXmlConfig;
import com.tellelin.avenger.manager.ServerLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class TdiServiceTest {
	private static final String AGENT_CLASS = "com.garravel.android.aidl.MDMAgentService";
	private static final int MAIL_APP_UID = 10123;
	private final Application ctx = RuntimeEnvironment.getApplication();

	private void installMailApp(String pkg, String signatureHex) throws Exception {
		// not an HTC device: no vendor MDM executor (an earlier test may have started one)
		Field checked = HtcMdmExecutorLoader.class.getDeclaredField("checkDone");
		checked.setAccessible(true);
		checked.set(null, true);
		Field executor = HtcMdmExecutorLoader.class.getDeclaredField("htcMdmExecutor");
		executor.setAccessible(true);
		executor.set(null, null);
		MDMAgentService.registrations.clear();
		MDMAgentService.commands.clear();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.signatures = new Signature[] { new Signature(signatureHex) };
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		shadowOf(ctx.getPackageManager()).setPackagesForUid(MAIL_APP_UID, pkg);
		shadowOf(ctx).setComponentNameAndServiceForBindService(new ComponentName(pkg, AGENT_CLASS),
				Robolectric.buildService(MDMAgentService.class).create().get().onBind(new Intent()));
	}

	private IMDMClientService client;

	private ServiceResponse registerFrom(String pkg) throws Exception {
		client = IMDMClientService.Stub.asInterface(
				Robolectric.buildService(TdiService.class).create().get().onBind(new Intent()));
		RegisterRequest req = new RegisterRequest();
		req.agentPackageName = pkg;
		req.agentServiceClassName = AGENT_CLASS;
		req.clientName = "Tellelin";
		ShadowBinder.setCallingUid(MAIL_APP_UID); // the mail app calls from its own process
		try {
			return client.doRegister(req);
		} finally {
			ShadowBinder.reset();
		}
	}

	@Test
	public void signedMailAppRegistersAndIsAskedForItsPolicies() throws Exception {
		installMailApp(TdiService.PACKAGE_NITRODESK_TOUCHDOWN_2x, TdiService.SIGNATURE_NITRODESK_TOUCHDOWN_2x);
		ServiceResponse answer = registerFrom(TdiService.PACKAGE_NITRODESK_TOUCHDOWN_2x);
		assertEquals(0, answer.getResponseCode());
		ShadowLooper.idleMainLooper();
		RegisterRequest back = MDMAgentService.registrations.get(0);
		assertEquals(1, back.isResponse);
		assertEquals("MDMTDClient", back.clientName);
		assertTrue(MDMAgentService.commands.contains(
				"<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='getpolicies'><GetPolicies></GetPolicies></Command></AgentCommands>"));
	}

	@Test
	public void mailConfigurationFromTheServerIsCarriedOutWithTheMailApp() throws Exception {
		installMailApp(TdiService.PACKAGE_NITRODESK_TOUCHDOWN_2x, TdiService.SIGNATURE_NITRODESK_TOUCHDOWN_2x);
		KernelService.messagePool.clear();
		KernelService.cptXmlAndActionTDStillCurrent = 0;
		ServerLink server = new ServerLink(ctx);
		XmlConfigCommand cmd = new XmlConfigCommand(3);
		cmd.setXmlContent("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><wap-provisioningdoc>"
				+ " <characteristic type=\"emailConfig\"><parm name=\"email\" value=\"alice@corp.example\"/>"
				+ "<parm name=\"userId\" value=\"alice\"/><parm name=\"password\" value=\"pw\"/><parm name=\"domaine\" value=\"CORP\"/>"
				+ "<parm name=\"server\" value=\"mail.corp.example\"/></characteristic>"
				+ " <characteristic type=\"emailPolicies\"><parm name=\"DisableCopyPaste\" value=\"1\"/></characteristic>"
				+ " <characteristic type=\"emailSettings\"><parm name=\"Signature\" value=\"Sent\"/></characteristic></wap-provisioningdoc>");
		cmd.setReference(21L);
		new ManagerXmlConfig(ctx, server, ServerLink.command(new XmlConfigServiceHandler(cmd)));
		ShadowLooper.idleMainLooper();
		assertEquals("com.tellelin.avenger.tdi.TdiService", MDMAgentService.registrations.get(0).clientServiceClassName);

		// the mail app registers back, is asked for its account, gets the new one, then says it is done
		assertEquals(0, registerFrom(TdiService.PACKAGE_NITRODESK_TOUCHDOWN_2x).getResponseCode());
		ShadowLooper.idleMainLooper();
		String configure = MDMAgentService.commands.get(MDMAgentService.commands.size() - 1);
		assertTrue(configure, configure.contains("type='configure'") && configure.contains("userid='alice'"));
		client.configComplete(MDMUtils.lastCorrelationID);
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper();

		XmlConfigCommand answer = ((XmlConfigServiceHandler) server.last()).getCmdList().get(0);
		assertEquals(0, answer.getStatus());
		assertEquals(Long.valueOf(21), answer.getReference());
	}

	@Test
	public void mailAppWithAnotherSignatureIsRefused() throws Exception {
		installMailApp(TdiService.PACKAGE_NITRODESK_TOUCHDOWN_1x, "3082");
		assertEquals(1, registerFrom(TdiService.PACKAGE_NITRODESK_TOUCHDOWN_1x).getResponseCode());
	}
}

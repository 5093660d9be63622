package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melveren.npcommon.om.impl.RegistryValueImpl;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.FileCommand;
import com.melveren.npcommon.services.FileServiceHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.tellelin.avenger.communication.AgentLinkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Commands sent by the management server stand-in reach the managers through the agent's link. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsLinkTest extends AgentLinkTestBase {

	@Test
	public void settingAndFileSentByTheServerAreApplied() throws Exception {
		ServiceDataHandler.isClient = false; // the server's side of the wire
		RegistryValueImpl host = new RegistryValueImpl("host");
		host.setSz("proxy.corp");
		String registry = hex(new ConfigCommandHandler(new RegistryCommand(Collections.singletonList(
				new CommandAndKey(4, "HKEY_LOCAL_MACHINE\\SOFTWARE\\Melveren\\NPC\\Proxy", host)))));
		FileCommand put = new FileCommand(3);
		put.setPath("%98%\\welcome.txt");
		put.setContent("hello".getBytes("UTF-8"));
		String file = hex(new FileServiceHandler(put));

		startServer("WAIT 500\nREGISTRY " + registry + "\nNPC_FILE " + file + "\n", 0);
		startAgent();
		assertTrue(serverOut.toString(), serverSaid("answer REGISTRY 06"));
		assertTrue(serverOut.toString(), serverSaid("answer NPC_FILE 05"));
		assertEquals("proxy.corp", ctx.getSharedPreferences("FileConfig", 0).getString("Proxy\\host", null));
		assertEquals("hello", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "welcome.txt").toPath()), "UTF-8"));
	}
}

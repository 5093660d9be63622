package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melveren.npcommon.om.impl.RegistryValueImpl;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.tellelin.avenger.configuration.ReadConfig;
import com.tellelin.avenger.configuration.Uninstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ManagerRegistryTest {
	private static final String ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Melveren\\NPC";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);

	private int send(CommandAndKey... keys) throws Exception {
		ArrayList<CommandAndKey> list = new ArrayList<CommandAndKey>();
		for (CommandAndKey k : keys) list.add(k);
		new ManagerRegistry(ctx, server, ServerLink.command(new ConfigCommandHandler(new RegistryCommand(list))));
		ConfigCommandHandler answer = (ConfigCommandHandler) server.last();
		return answer.getCommand().getCommandList().iterator().next().getCommandCode();
	}

	private static CommandAndKey dword(String key, String name, int value) {
		RegistryValueImpl v = new RegistryValueImpl(name);
		v.setDWORD(value);
		return new CommandAndKey(4, key, v);
	}

	@Test
	public void writesSettingsThatReadConfigReadsAndDeletesSubKeys() throws Exception {
		assertEquals(6, send(dword(ROOT, "pingDelay", 45), dword(ROOT + "\\Proxy", "port", 8080)));
		assertEquals(45, new ReadConfig(ctx).getPingDelay());
		SharedPreferences prefs = ctx.getSharedPreferences("FileConfig", 0);
		assertEquals(8080, prefs.getInt("Proxy\\port", 0));

		assertEquals(6, send(new CommandAndKey(1, ROOT + "\\Proxy")));
		assertEquals(0, prefs.getInt("Proxy\\port", 0));
		assertEquals(45, prefs.getInt("pingDelay", 0));
	}

	@Test
	public void writesTheDefaultValueOfAKey() throws Exception {
		CommandAndKey def = dword(ROOT + "\\Proxy", null, 3128);
		def.getKeyVal().setIsDefault(true); // sent under the name "@"
		assertEquals(6, send(def));
		assertEquals(3128, ctx.getSharedPreferences("FileConfig", 0).getInt("Proxy\\@", 0));
	}

	@Test
	public void uninstallFlagMakesTheNextConfigReadUninstallTheAgent() throws Exception {
		assertEquals(6, send(new CommandAndKey(8)));
		new ReadConfig(ctx);
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uninstaller.class.getName(), uninstall.getComponent().getClassName());
		assertTrue(uninstall.getBooleanExtra("mySelf", false));
		assertEquals(0, ctx.getSharedPreferences("FileConfig", 0).getInt("Uninstall", -1));

		Uninstaller screen = Robolectric.buildActivity(Uninstaller.class, uninstall).create().get();
		ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, prompt.intent.getAction());
		assertTrue(prompt.requestCode >= 0); // Android answers only a request code of 0 or more
		assertFalse(screen.isFinishing());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null); // the user cancels
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uninstaller.class.getName(), again.getComponent().getClassName());
		assertTrue(again.getBooleanExtra("mySelf", false));
	}
}

package com.tellelin.avenger.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.melveren.npcommon.services.SpConfigCommand;
import com.melveren.npcommon.services.SpConfigServiceHandler;
import com.tellelin.avenger.container.agent.provider.policy.PolicyMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagerSpConfigTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final ServerLink server = new ServerLink(ctx);

	private long send(String policy) throws Exception {
		server.answers.clear();
		SpConfigCommand cmd = new SpConfigCommand(4);
		cmd.setQuery(policy);
		new ManagerSpConfig(ctx, server, ServerLink.command(new SpConfigServiceHandler(cmd)));
		return ((SpConfigServiceHandler) server.last()).getCmdList().get(0).getStatus();
	}

	private static String config(boolean copyPaste, boolean print) {
		return "{\"wipeOnJailbreak\":false,\"copyPaste\":" + copyPaste + ",\"email\":false,\"printDocument\":" + print
				+ ",\"uploadToSharePoint\":false,\"openInOtherApp\":false}";
	}

	@Test
	public void appPolicyIsStoredInTheProviderAndBroadcast() throws Exception {
		String policy = "{\"zdm\":{\"appmgmtpolicy\":{\"app_mgmt_configurations\":{\"app_mgmt_simple_configs\":["
				+ config(true, false) + "," + config(false, false) + "]}}}}";
		assertEquals(0, send(policy));

		Cursor c = ctx.getContentResolver().query(PolicyMetaData.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndex(PolicyMetaData.COLUMN_POLICY_PRIV_COPY_PASTE)));
		assertEquals(0, c.getInt(c.getColumnIndex(PolicyMetaData.COLUMN_POLICY_PRIV_PRINT)));
		c.close();
		boolean broadcast = false;
		for (Intent i : shadowOf(ctx).getBroadcastIntents()) {
			broadcast |= "com.tellelin.avenger.action.NEWPOLICY".equals(i.getAction());
		}
		assertTrue(broadcast);

		assertEquals(1, send("{\"zdm\":{}}")); // no app policy in it
	}
}

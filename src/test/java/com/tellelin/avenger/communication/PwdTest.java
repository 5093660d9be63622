package com.tellelin.avenger.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The password kept for a legacy server: stored encrypted, read back clear. */
@RunWith(RobolectricTestRunner.class)
public class PwdTest {

	@Test
	public void storedEncryptedAndPlainOnesAreEncryptedOnRead() {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences settings = ctx.getSharedPreferences("FileConn", 0);
		SharedPreferences.Editor e = settings.edit();
		Pwd.set(ctx, e, "s3cret pass");
		e.commit();
		assertTrue(settings.getString("pass", "").startsWith("{c1}"));
		assertFalse(settings.getString("pass", "").contains("s3cret"));
		assertEquals("s3cret pass", Pwd.get(ctx, settings));

		settings.edit().putString("pass", "plain").commit();
		assertEquals("plain", Pwd.get(ctx, settings));
		assertTrue(settings.getString("pass", "").startsWith("{c1}"));
		assertEquals("plain", Pwd.get(ctx, settings));
	}
}

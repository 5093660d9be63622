/*
 * Keeps the "pass" preference encrypted: the stored value is the "{c1}" prefix followed by an S64
 * text of the AES-encrypted S64 text of the password. The AES key is derived once from the
 * device's unique id and a fixed salt string, then cached. get decrypts prefixed values and
 * re-stores an unprefixed one encrypted.
 */
package com.tellelin.avenger.communication;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.S64;
import com.tellelin.avenger.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores the password in the preferences, encrypted with a key derived from
 * the device id.
 */
public class Pwd
{
	static Logger logger = Logger.getLogger ("Pwd");

	private static byte[] pkey = null;
	private static final String encodedPrefix = "{c1}";

	private static byte[] getKey (Context ctx)
	{
		// Cached for the life of the process, so the Context of the first call fixes the key and
		// later contexts are ignored.
		if (pkey != null) return pkey;
		byte tmpKey[];

		try
		{
			MessageDigest digest = MessageDigest.getInstance ("SHA-1");
			tmpKey = digest.digest (
					(Util.getUniqueId (ctx)
					+ "PLACEHOLDER_KEY_SALT_00000000000").getBytes ());
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.w ("", e);
			tmpKey = (Util.getUniqueId (ctx)
					+ "PLACEHOLDER_KEY_SALT_00000000000").getBytes ();
		}

		// The 32-byte key is prefilled from the salt's bytes, which must be at least 32 long or
		// arraycopy throws. SHA-1 gives 20 bytes, so bytes 0-19 come from the digest and 20-31
		// keep the salt. In the fallback, id plus salt is at least 32 bytes, so its first 32 fill
		// the whole key.
		pkey = new byte[32];
		System.arraycopy ("PLACEHOLDER_KEY_SALT_00000000000".getBytes (), 0, pkey, 0, pkey.length);
		int i = tmpKey.length < pkey.length ? tmpKey.length : pkey.length;
		System.arraycopy (tmpKey, 0, pkey, 0, i);
		return pkey;		
	}

	private static String dec (Context ctx, String in)
	{
		try
		{
			byte key[] = getKey (ctx);

			SecretKey skey = new SecretKeySpec (key, "AES");
			byte[] input = S64.decode (in);
			byte[] n;

			Cipher cipher = Cipher.getInstance ("AES");
			cipher.init (Cipher.DECRYPT_MODE, skey);
			byte[] outBytes = cipher.doFinal (input);
			int len = 0;
			for (byte b : outBytes)
			{
				if (b != 0) len++;
			}
			n = new byte[len];
			System.arraycopy (outBytes, 0, n, 0, len);
			byte[] decoded = S64.decode (n, 0, len);
			return new String (decoded);
		}
		catch (Exception e)
		{
			logger.w ("", e);
			// Any decoding or decryption failure yields null, which get passes on as the password.
			return null;
		}
	}

	private static String enc (Context ctx, String in)
	{
		try
		{
			byte key[] = getKey (ctx);

			SecretKey skey = new SecretKeySpec (key, "AES");
			String input = S64.encodeBytes (in.getBytes ());

			Cipher cipher = Cipher.getInstance ("AES");
			cipher.init (Cipher.ENCRYPT_MODE, skey);
			byte[] inBytes = new byte[cipher.getBlockSize ()
			                          * (input.getBytes ().length
			                        		  / cipher.getBlockSize ()) + cipher.getBlockSize ()]; 
			Arrays.fill (inBytes, (byte)0);
			System.arraycopy (input.getBytes (), 0, inBytes, 0, input.getBytes ().length);
			byte[] outBytes = cipher.doFinal (input.getBytes ());
			
			String encoded = S64.encodeBytes (outBytes);
			logger.d ("storing encrypted password");
			return encoded;
		}
		catch (Exception e)
		{
			logger.w ("", e);
			// On failure the input is returned unchanged.
			return in;
		}
	}

	public static String get (Context ctx, SharedPreferences settings)
	{
		String pwd = settings.getString ("pass", null);
		if (pwd == null) pwd = null;
		else if (pwd.startsWith (encodedPrefix))
		{
			pwd = dec (ctx, pwd.substring (encodedPrefix.length ()));
		}
		else
		{
			// Not encoded yet, do encode it
			SharedPreferences.Editor editor = settings.edit ();
			// A value without the prefix is treated as plaintext: it is rewritten encrypted and
			// committed, while this call still returns the plain value it read.
			set (ctx, editor, pwd);
			editor.commit ();
		}
		
		return pwd;
	}

	public static void set (Context ctx, SharedPreferences.Editor editor,
			String pwd)
	{
		// Only stages the change; the caller must commit the editor, as get does.
		editor.putString ("pass", encodedPrefix + enc (ctx, pwd));
	}

	public static void erase (Context ctx, SharedPreferences.Editor editor)
	{
		editor.remove ("pass");
		editor.commit ();
	}
}

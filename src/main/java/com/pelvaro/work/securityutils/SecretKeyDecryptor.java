/*
 * Password-based decryption: the constructor stores the password, salt and iteration count, and
 * getPlainText passes them to the crypto library's standard or legacy routine, returning null when
 * the password or salt is null or when decryption throws.
 */
package com.pelvaro.work.securityutils;

import com.pelvaro.work.MAM.encryption.WorxCrypto;

public class SecretKeyDecryptor extends SecretKeySecurity
{
	private byte[] m_salt = null;
	private char[] m_password;
	private int m_iterationCount;
	private boolean m_isLegacy;

	public SecretKeyDecryptor(char[] password, byte[] salt, int iterationCount, boolean isLegacy)
	{
		m_password = password;
		m_salt = salt;
		m_iterationCount = iterationCount;
		m_isLegacy = isLegacy;
	}

	public SecretKeyDecryptor(char[] password, byte[] salt, int iterationCount)
	{
		this(password, salt, iterationCount, false);
	}

	public byte[] getPlainText(byte[] ciphertext)
	{
		byte [] plaintext = null;
		if ((m_password == null) || (m_salt == null))
			return plaintext;

		try
		{
			// The legacy flag selects the older decrypt routine, and the three-argument
			// constructor always sets it to false.
			if (m_isLegacy)
				plaintext = WorxCrypto.PBDecryptLegacy(ciphertext, m_salt, m_iterationCount, m_password);
			else
				plaintext = WorxCrypto.PBDecrypt(ciphertext, m_salt, m_iterationCount, m_password);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return plaintext;
	}
}

/*
 * Password-based encryption: the stored password, salt and iteration count go to the crypto
 * library's encrypt routine, and getCipherText returns null when the password or salt is null or
 * when encryption throws.
 */
package com.pelvaro.work.securityutils;

import com.pelvaro.work.MAM.encryption.WorxCrypto;

public class SecretKeyEncryptor extends SecretKeySecurity 
{
	private byte[] m_salt = null;
	private char[] m_password;
	private int m_iterationCount;

	public SecretKeyEncryptor(char[] password, byte[] salt, int iterationCount)
	{
		m_password = password;
		m_salt = salt;
		m_iterationCount = iterationCount;
	}

	public byte[] getCipherText(byte[] plaintext)
	{
		byte [] ciphertext = null;
		if ((m_password == null) || (m_salt == null))
			return ciphertext;

		try
		{
			ciphertext = WorxCrypto.PBEncrypt(plaintext, m_salt, m_iterationCount, m_password);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return ciphertext;
	}
}

// Stand-in for the app's native crypto library "worxcrypto" (absent here), Java half: the native
// methods of WorxCrypto (stubs/native/worxcrypto.c calls the static method of the same name here).
// Random bytes, hashes and AES come from the JVM; a vault is a file PATH/NAME.vault holding its
// items, AES-encrypted with a key derived (PBKDF2) from the vault's entropy.
package com.pelvaro.work.MAM.encryption;

import com.pelvaro.work.security.exception.VaultAlreadyExistsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class WorxCryptoNatives {

	private static final SecureRandom random = new SecureRandom();

	private static class Vault {
		File file;
		char[] entropy;
		Map<String, byte[]> items = new HashMap<String, byte[]>();
	}

	private static final Map<Long, Vault> vaults = new HashMap<Long, Vault>();
	private static long nextId = 1;

	static int nativeSetFipsMode(int mode) {
		return mode;
	}

	static boolean nativeFillWithRandom(byte[] block) {
		random.nextBytes(block);
		return true;
	}

	static byte[] nativePerformHash(int shaMode, byte[] input) throws Exception {
		return MessageDigest.getInstance(shaMode == 1 ? "SHA-1" : "SHA-" + shaMode).digest(input);
	}

	static byte[] nativeEncryptOrDecrypt(byte[] input, boolean encrypt, byte[] key, byte[] iv) {
		return aes(input, encrypt, key, iv);
	}

	static byte[] PBEncryptNative(byte[] plain, byte[] salt, int iterations, char[] password) {
		byte[] k = derive(password, salt, iterations, 48);
		return aes(plain, true, Arrays.copyOf(k, 32), Arrays.copyOfRange(k, 32, 48));
	}

	static byte[] PBDecryptNative(byte[] cipherText, byte[] salt, int iterations, char[] password) {
		byte[] k = derive(password, salt, iterations, 48);
		return aes(cipherText, false, Arrays.copyOf(k, 32), Arrays.copyOfRange(k, 32, 48));
	}

	/** The older form: a 128-bit key. */
	static byte[] PBDecryptNativeLegacy(byte[] cipherText, byte[] salt, int iterations, char[] password) {
		byte[] k = derive(password, salt, iterations, 32);
		return aes(cipherText, false, Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 32));
	}

	static synchronized long create(String path, String name, char[] entropy) throws VaultAlreadyExistsException {
		File f = new File(path, name + ".vault");
		if (f.exists()) {
			throw new VaultAlreadyExistsException(name);
		}
		Vault v = new Vault();
		v.file = f;
		v.entropy = entropy.clone();
		return save(v) ? add(v) : 0;
	}

	static synchronized long open(String path, String name, char[] entropy) {
		Vault v = load(new File(path, name + ".vault"), entropy);
		return v == null ? 0 : add(v);
	}

	static synchronized boolean close(long id) {
		return vaults.remove(id) != null;
	}

	static synchronized boolean wipe(String path, String name) {
		return new File(path, name + ".vault").delete();
	}

	static synchronized boolean update(String path, String name, char[] oldEntropy, char[] newEntropy) {
		Vault v = load(new File(path, name + ".vault"), oldEntropy);
		if (v == null) {
			return false;
		}
		v.entropy = newEntropy.clone();
		return save(v);
	}

	static synchronized byte[] getValue(long id, String item) {
		Vault v = vaults.get(id);
		return v == null ? null : v.items.get(item);
	}

	static synchronized boolean setValue(long id, String item, byte[] data) {
		Vault v = vaults.get(id);
		if (v == null) {
			return false;
		}
		v.items.put(item, data.clone());
		return save(v);
	}

	static synchronized boolean deleteItem(long id, String item) {
		Vault v = vaults.get(id);
		return v != null && v.items.remove(item) != null && save(v);
	}

	private static long add(Vault v) {
		vaults.put(nextId, v);
		return nextId++;
	}

	/** The file: a 16-byte salt, then the items (count, then name, length, bytes each), encrypted. */
	private static boolean save(Vault v) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(v.items.size());
			for (Map.Entry<String, byte[]> e : v.items.entrySet()) {
				out.writeUTF(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
			byte[] salt = new byte[16];
			random.nextBytes(salt);
			byte[] enc = PBEncryptNative(bos.toByteArray(), salt, 1000, v.entropy);
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			file.write(salt);
			file.write(enc);
			Files.write(v.file.toPath(), file.toByteArray());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static Vault load(File f, char[] entropy) {
		try {
			byte[] all = Files.readAllBytes(f.toPath());
			byte[] plain = PBDecryptNative(Arrays.copyOfRange(all, 16, all.length), Arrays.copyOf(all, 16), 1000, entropy);
			if (plain == null) {
				return null;
			}
			Vault v = new Vault();
			v.file = f;
			v.entropy = entropy.clone();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			for (int n = in.readInt(); n > 0; n--) {
				String name = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				v.items.put(name, data);
			}
			return v;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] derive(char[] password, byte[] salt, int iterations, int bytes) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, iterations, bytes * 8)).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] aes(byte[] input, boolean encrypt, byte[] key, byte[] iv) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
			return c.doFinal(input);
		} catch (Exception e) {
			return null;
		}
	}
}

package com.melveren.npcommon.strongid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Implementation utilisant l'algorithme SHA-1. Il s'agit d'un singleton : utilisez la méthode getInstance() pour
 * obtenir une instance, et generateStrongID(boolean) pour obtenir un identificateur fort. Il est aussi thread
 * safe, et peut donc être utilisé dans un environnement multi-thread.
 */
public final class StrongIdGenerator
{
	/**
	 * La taille des StrongIds au format long est une constante de valeur 16.
	 */
	public static final int STRONGID_LENGTH = 16;

	/**
	 * La taille des StrongIds au format court est une constante de valeur 8.
	 */
	public static final int STRONGID_LENGTH_NEW = 8;

	/**
	 * Created eagerly when the class loads, so a missing SHA1PRNG provider fails class
	 * initialisation rather than the first getInstance() call.
	 */
	private static StrongIdGenerator instance = new StrongIdGenerator();
	/**
	 * Shared by every caller of the singleton; concurrent calls rely on SecureRandom accepting
	 * parallel nextBytes calls.
	 */
	private SecureRandom prng;

	/**
	 * Retourne <code>true</code> si le StrongId passé en paramètre a une forme corecte, dans le cas contraire,
	 * il retourne <code>false</code>.
	 *
	 * @param strongId le StrongId donc on doit vérifier la forme.
	 * @return <code>true</code> si le StrongId est correct, <code>false</code> dans le cas contraire.
	 */
	public static boolean validateStrongId(String strongId)
	{
		return strongId != null && validateStrongId(strongId.toCharArray());
	}

	/**
	 * Retourne <code>true</code> si le StrongId passé en paramètre a une forme corecte, dans le cas contraire,
	 * il retourne <code>false</code>.
	 * 
	 * @param strongId le StrongId donc on doit vérifier la forme.
	 * @return <code>true</code> si le StrongId est correct, <code>false</code> dans le cas contraire.
	 */
	public static boolean validateStrongId(char[] strongId)
	{
		// Checks only the length, 16 or 8, never the characters; isStrongId also checks the
		// content.
		return strongId != null && (strongId.length == STRONGID_LENGTH || strongId.length == STRONGID_LENGTH_NEW);
	}

	/**
	 * Controle si un string est un strong id.
	 *
	 * @param strongId le caractère à contrôler.
	 * @return <code>true</code> si c'est un strong id.
	 */
	public static boolean isStrongId(String strongId)
	{
		if (validateStrongId(strongId))
		{
			int l = strongId.length();

			// Short form has no checksum: after lowercasing, it is accepted when every character
			// is an ASCII digit or a letter a-z.
			if (l == STRONGID_LENGTH_NEW)
			{
				strongId = strongId.toLowerCase();
				for (int i = 0; i < l; ++i)
				{
					char c = strongId.charAt(i);
					if (c < '0')
						return false;
					if (c > '9' && c < 'a')
						return false;
					if (c > 'z')
						return false;
				}
				return true;
			}

			// Long form layout, as built by generateStrongID(false): bytes 0-4 hold the check
			// mask, bytes 5-9 the random seed.
			byte[] decoded = Base32.decode(strongId);

			byte[] mask = new byte[5];
			byte[] verif = new byte[5];
			int i;
			for (i = 0; i < 5; i++)
				mask[i] = decoded[i + 5];

			for (i = 0; i < 5; i++)
				verif[i] = decoded[i];

			// A new digest on each call, since a MessageDigest keeps internal state and must not
			// be shared between threads.
			MessageDigest md;
			try
			{
				md = MessageDigest.getInstance("SHA-1");
			}
			catch (NoSuchAlgorithmException e)
			{
				// Without SHA-1 the check cannot run, so the id is reported as not strong.
				return false;
			}

			byte[] hashed = md.digest(mask);

			// Mask byte i is the XOR of digest bytes i, i+5, i+10 and i+15, folding the 20-byte
			// SHA-1 into 5 bytes; this must match generateStrongID exactly.
			for (i = 0; i < 5; i++)
			{
				if (verif[i] != (byte)(hashed[i] ^ hashed[i + 5] ^ hashed[i + 10] ^ hashed[i + 15]))
				{
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Retourne la forme canonique (majuscule) du StrongId donné en paramètre. Si le StrongId n'est pas valide, alors
	 * une chaîne vide est retournée. Pensez à controller la validité du StrongID via la méthode
	 * {@link #validateStrongId(String)} avant d'appeller cette méthode.
	 *
	 * @param strongId le StrongId dont la forme canonique est souhaitée.
	 * @return la forme canonique du Strongid. Une chaîne vide si le StrongId n'est pas valide.
	 */
	public static String getCanonical(String strongId)
	{
		// A null argument throws NullPointerException here instead of returning "", because
		// toCharArray runs before validation.
		return getCanonical(strongId.toCharArray());
	}

	/**
	 * Retourne la forme canonique (majuscule) du StrongId donné en paramètre. Si le StrongId n'est pas valide, alors
	 * une chaîne vide est retournée. Pensez à controller la validité du StrongID via la méthode
	 * {@link #validateStrongId(char[])} avant d'appeller cette méthode.
	 * 
	 * @param strongId le StrongId dont la forme canonique est souhaitée.
	 * @return la forme canonique du Strongid. Une chaîne vide si le StrongId n'est pas valide.
	 */
	public static String getCanonical(char[] strongId)
	{
		// Only the length is checked before decoding; encoding the decoded bytes again yields the
		// canonical form.
		return !validateStrongId(strongId) ? "" : Base32.encode(Base32.decode(strongId));
	}

	/**
	 * Retourne l'unique instance de StrongIdGenerator.
	 *
	 * @return l'unique instance de StrongIdGenerator.
	 */
	public static StrongIdGenerator getInstance()
	{
		return instance;
	}

	/**
	 * G&eacute;n&egrave;re un identificateur fort &agrave; partir de 5 octets al&eacute;atoires. Au format long, un
	 * masque de contr&ocirc;le d&eacute;riv&eacute; du SHA-1 de ces octets est plac&eacute; devant eux.
	 *
	 * @param useShort si &agrave; true : Le strongID est bas&eacute; sur Base32 (format court de 8 caract&egrave;res
	 * pour le strongid).
	 * @return le strongID (de chaine).
	 */
	public final String generateStrongID(boolean useShort)
	{
		// 5 bytes are 40 bits, which at 5 bits per character give the 8 characters of
		// STRONGID_LENGTH_NEW; the long form's 10 bytes give 16.
		byte[] seedData = new byte[5];
		prng.nextBytes(seedData);

		try
		{
			String ret;
			if (useShort)
			{
				ret = Base32.encode(seedData);
			}
			else
			{
				// Same fold as in isStrongId; a fresh digest per call keeps the method usable from
				// several threads.
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				byte[] digest = md.digest(seedData);
				byte[] finalMask = new byte[5];
				for (int i = 0; i < 5; i++)
				{
					finalMask[i] = (byte)(digest[i] ^ digest[i + 5] ^ digest[i + 10] ^ digest[i + 15]);
				}

				// Mask first, seed second; isStrongId reads them back in this order.
				byte[] last = new byte[10];
				System.arraycopy(finalMask, 0, last, 0, 5);
				System.arraycopy(seedData, 0, last, 5, 5);

				ret = Base32.encode(last);
			}

			return ret;
		}
		catch (Exception e)
		{
			// Wraps the checked NoSuchAlgorithmException so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Constructeur privé de StrongIdGenerator. Ce constructeur d&eacute;finit le PseudoRandomNumberGerator
	 * &agrave; utiliser (SHA1PRNG).
	 */
	private StrongIdGenerator()
	{
		try
		{
			this.prng = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}
}

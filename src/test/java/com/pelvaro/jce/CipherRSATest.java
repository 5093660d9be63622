package com.pelvaro.jce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvaro.jce.platform.android.CitrixProviderAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/** The crypto provider that SecurityUtil installs: its RSA cipher and IV parameters. */
@RunWith(RobolectricTestRunner.class)
public class CipherRSATest {

    private static final KeyPair KEYS = newKeys();

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Cipher cipher(String transformation) throws Exception {
        return Cipher.getInstance(transformation, new CitrixProviderAndroid());
    }

    @Test
    public void pkcs1EncryptDecryptRoundTripsAndMatchesThePlatform() throws Exception {
        byte[] plain = "secret for the gateway".getBytes(StandardCharsets.UTF_8);
        Cipher enc = cipher("RSA/ECB/PKCS1Padding");
        enc.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
        byte[] sealed = enc.doFinal(plain);
        assertEquals(128, sealed.length);

        Cipher dec = cipher("RSA/ECB/PKCS1Padding");
        dec.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        assertArrayEquals(plain, dec.doFinal(sealed));

        // what the provider seals, the platform opens
        Cipher platform = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        platform.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        assertArrayEquals(plain, platform.doFinal(sealed));

        // private-key encryption (a signature block) opens with the public key
        enc.init(Cipher.ENCRYPT_MODE, KEYS.getPrivate());
        dec.init(Cipher.DECRYPT_MODE, KEYS.getPublic());
        assertArrayEquals(plain, dec.doFinal(enc.doFinal(plain)));
    }

    @Test
    public void noPaddingPublicKeyUsesModPowAndPrivateKeyUndoesIt() throws Exception {
        byte[] block = new byte[128];
        block[127] = 42;
        Cipher enc = cipher("RSA/ECB/NoPadding");
        enc.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
        byte[] sealed = enc.doFinal(block);
        Cipher dec = cipher("RSA/ECB/NoPadding");
        dec.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        assertArrayEquals(block, dec.doFinal(sealed));
    }

    @Test
    public void inputLongerThanTheKeyIsRefusedAtDoFinal() throws Exception {
        Cipher enc = cipher("RSA/ECB/PKCS1Padding");
        enc.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
        enc.update(new byte[100]);
        enc.update(new byte[100]);
        try {
            enc.doFinal();
            fail();
        } catch (IllegalBlockSizeException expected) {
        }
        // the refusal leaves the cipher ready for the next message
        byte[] plain = "secret for the gateway".getBytes(StandardCharsets.UTF_8);
        Cipher dec = cipher("RSA/ECB/PKCS1Padding");
        dec.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        assertArrayEquals(plain, dec.doFinal(enc.doFinal(plain)));
    }

    @Test
    public void decryptingWithTheWrongKeyIsABadPadding() throws Exception {
        Cipher enc = cipher("RSA/ECB/PKCS1Padding");
        enc.init(Cipher.ENCRYPT_MODE, KEYS.getPublic());
        byte[] sealed = enc.doFinal("secret for the gateway".getBytes(StandardCharsets.UTF_8));
        Cipher dec = cipher("RSA/ECB/PKCS1Padding");
        dec.init(Cipher.DECRYPT_MODE, newKeys().getPrivate());
        try {
            dec.doFinal(sealed);
            fail();
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void ivParametersMustFitTheBlockSize() throws Exception {
        AlgorithmParameters des = AlgorithmParameters.getInstance("DESede", new CitrixProviderAndroid());
        des.init(new IvParameterSpec(new byte[8]));
        assertArrayEquals(new byte[8], des.getParameterSpec(IvParameterSpec.class).getIV());
        try {
            AlgorithmParameters.getInstance("AES", new CitrixProviderAndroid()).init(new IvParameterSpec(new byte[8]));
            fail();
        } catch (InvalidParameterSpecException expected) {
        }
    }
}

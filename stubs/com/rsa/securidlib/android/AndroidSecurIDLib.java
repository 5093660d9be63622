// Stands in for the RSA SecurID soft-token library (com.rsa.securidlib), which the project doesn't hold.
// Plain working replacement: tokens are kept in the app's shared preferences. A token (a file's content or a
// CTF string) is text of "key=value" lines:
//   serial=<digits>  expires=<yyyy-MM-dd>  seed=<hex>  [password=<import password>]  [pinmode=prefix|pinpad]
// Passcodes are 8 digits, HMAC-SHA1 of the seed over 60-second periods (dynamic truncation); in pinpad mode
// the PIN is added digit by digit (mod 10) into the end of the code.
package com.rsa.securidlib.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AndroidSecurIDLib {
    private static final String PREFS = "securidlib_tokens";
    private static final long PERIOD = 60000L;
    private final SharedPreferences mStore;

    public AndroidSecurIDLib(Context context) throws InvalidParameterException {
        if (context == null) {
            throw new InvalidParameterException();
        }
        mStore = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Enumeration<TokenMetadata> getTokenList() throws SecurIDLibException {
        Vector<TokenMetadata> list = new Vector<TokenMetadata>();
        for (Object text : new TreeMap<String, Object>(mStore.getAll()).values()) {
            list.add(metadata(parse((String) text)));
        }
        return list.elements();
    }

    public void importTokenFromFile(String path, byte[] password) throws SecurIDLibException {
        if (path == null || password == null) {
            throw new InvalidParameterException();
        }
        String text;
        try {
            text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new TokenImportFailureException(e.toString());
        }
        importTokenFromCtf(text, password);
    }

    public void importTokenFromCtf(String ctf, byte[] password) throws SecurIDLibException {
        if (ctf == null || password == null) {
            throw new InvalidParameterException();
        }
        Map<String, String> token = parse(ctf);
        String expected = token.get("password");
        if (expected != null && !expected.equals(new String(password, StandardCharsets.UTF_8))) {
            throw new DecryptFailException();
        }
        if (metadata(token).getExpirationDate() < System.currentTimeMillis()) {
            throw new ExpiredTokenException();
        }
        mStore.edit().putString(token.get("serial"), ctf).commit();
    }

    public void deleteToken(String serialNumber) throws SecurIDLibException {
        if (serialNumber == null) {
            throw new InvalidParameterException();
        }
        if (!mStore.contains(serialNumber)) {
            throw new TokenNotFoundException();
        }
        mStore.edit().remove(serialNumber).commit();
    }

    public Otp getOtp(String serialNumber, String pin) throws SecurIDLibException {
        return otpAt(serialNumber, pin, System.currentTimeMillis() / PERIOD);
    }

    public Otp getNextOtp(String serialNumber, String pin) throws SecurIDLibException {
        return otpAt(serialNumber, pin, System.currentTimeMillis() / PERIOD + 1);
    }

    private Otp otpAt(String serialNumber, String pin, long period) throws SecurIDLibException {
        if (serialNumber == null || pin == null) {
            throw new InvalidParameterException();
        }
        String text = mStore.getString(serialNumber, null);
        if (text == null) {
            throw new TokenNotFoundException();
        }
        Map<String, String> token = parse(text);
        TokenMetadata meta = metadata(token);
        if (meta.getExpirationDate() < System.currentTimeMillis()) {
            throw new ExpiredTokenException();
        }
        if (pin.length() < 4 || pin.length() > 8) {
            throw new InvalidPinLengthException();
        }
        if (!pin.matches("[0-9]+")) {
            throw new InvalidPinException();
        }
        char[] code;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(hex(token.get("seed")), "HmacSHA1"));
            byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(period).array());
            int off = h[h.length - 1] & 0x0f;
            int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
            code = String.format(Locale.US, "%08d", bin % 100000000).toCharArray();
        } catch (Exception e) {
            throw new SecurIDLibException(e.toString());
        }
        if (meta.isPinPad()) {
            for (int i = 0; i < pin.length(); i++) {
                int at = code.length - pin.length() + i;
                code[at] = (char) ('0' + (code[at] - '0' + pin.charAt(i) - '0') % 10);
            }
        }
        return new Otp(new String(code), (period + 1) * PERIOD);
    }

    private static Map<String, String> parse(String text) throws UnsupportedTokenFormatException {
        Map<String, String> token = new HashMap<String, String>();
        for (String line : text.split("[\r\n;]+")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                token.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        if (token.get("serial") == null || token.get("seed") == null || token.get("expires") == null) {
            throw new UnsupportedTokenFormatException();
        }
        return token;
    }

    private static TokenMetadata metadata(Map<String, String> token) throws UnsupportedTokenFormatException {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new TokenMetadata(token.get("serial"), format.parse(token.get("expires")).getTime(),
                    "pinpad".equals(token.get("pinmode")));
        } catch (ParseException e) {
            throw new UnsupportedTokenFormatException();
        }
    }

    private static byte[] hex(String s) throws UnsupportedTokenFormatException {
        if (s.length() == 0 || s.length() % 2 != 0) {
            throw new UnsupportedTokenFormatException();
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}

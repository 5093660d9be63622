/*
 * Static helpers with no shared state. Several check strings against regular expressions. Others
 * parse numbers with a fallback, build a random id, turn a host address into a URL, encode a
 * drawable as PNG, and convert between strings, ints, longs and their byte forms. The byte
 * converters for ints and longs are paired: encode with one, decode with the other.
 */
package com.pelvaro.work;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.pelvaro.work.MAM.encryption.WorxCrypto;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 *   Collections of Utilities.
 */
public class Utils {
    private static final int MITM_ID_LENGTH = 32;
    /**
     * Integer.SIZE is 32 bits, so 32 / 8 gives 4; for long, 64 / 8 gives 8.
     */
    public static final int INT_SIZE_IN_BYTES = Integer.SIZE / Byte.SIZE;
    public static final int LONG_SIZE_IN_BYTES = Long.SIZE / Byte.SIZE;

    private static boolean patternMatches(String content, Pattern pattern) {
        final Matcher matcher = pattern.matcher(content);
        return matcher.matches();
    }

    /**
     * Validate if string is a email pattern.
     *
     * @param candidate The content to validate
     * @return true if the given content matches the request pattern
     */
    public static boolean isEmailAddress(String candidate) {
        return patternMatches(candidate, Patterns.EMAIL_ADDRESS);
    }

    /**
     * Validate if string is a IP address pattern.
     *
     * @param candidate The content to validate
     * @return true if the given content matches the request pattern
     */
    public static boolean isIPAddress(String candidate) {
        return patternMatches(candidate, Patterns.IP_ADDRESS);
    }

    public static int getInt(String val, int defaultValue) {
        // Null, empty and unparsable input all yield defaultValue; "12" gives 12, while "1x" and
        // "" give the default.
        int number = defaultValue;
        try {
            if (!TextUtils.isEmpty(val)) {
                number = Integer.parseInt(val);
            }
        } catch (NumberFormatException e) {

        }
        return number;
    }

    private static final Pattern upnPattern =
            Pattern.compile("[^\\s@]+@([^\\s@\\.]+\\.)+[a-zA-Z][a-zA-Z][a-zA-Z]*");

    public static boolean isUPN(String candidate) {
        return patternMatches(candidate, upnPattern);
    }

    public static boolean isPositiveNumber(String number) {
        boolean returnValue = false;
        try {
            // Integer.parseInt throws NumberFormatException on null too, so null, "0" and "-3" all
            // return false.
            int val = Integer.parseInt(number);
            if (val > 0) {
                returnValue = true;
            }
        } catch (NumberFormatException e) {

        }
        return returnValue;
    }

    public static String getMITMId() {
        byte[] randomByte = new byte[MITM_ID_LENGTH];
        if (!WorxCrypto.fillWithRandom(randomByte)) {
            // Falls back to SecureRandom.getSeed when WorxCrypto.fillWithRandom reports failure.
            randomByte = SecureRandom.getSeed(MITM_ID_LENGTH);
        }
        // 32 bytes encode to 44 Base64 characters; only the first 15 are kept.
        return Base64.encodeToString(randomByte, Base64.URL_SAFE | Base64.NO_WRAP).substring(0, 15);
    }

    public static URL addressToUrl(String address) throws MalformedURLException {
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            address = "https://" + address;
        }
        return new URL(address);
    }

    public static byte[] getByteArrayFromDrawable(Drawable drawable) {
        // The drawable must be a BitmapDrawable, or the cast throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
        return stream.toByteArray();
    }

    public static byte[] convertStringToBytes(String str) {
        if (str == null)
            return null;
        return str.getBytes(Charset.forName("UTF-8"));
    }

    public static String convertBytesToString(byte[] bytes) {
        // An empty array returns null, so convertStringToBytes("") followed by this method gives
        // null, not "".
        if (bytes == null || bytes.length == 0)
            return null;
        return new String(bytes, Charset.forName("UTF-8"));
    }

    public static byte[] convertIntToByteArray(int i) {
        // ByteBuffer writes big-endian by default, so 1 becomes {0, 0, 0, 1}.
        return ByteBuffer.allocate(INT_SIZE_IN_BYTES).putInt(i).array();
    }

    public static int convertByteArrayToInt(byte[] b, int defaultValue) {
        // Input of any length other than 4 bytes, or null, returns defaultValue rather than
        // throwing.
        if (b != null && b.length == INT_SIZE_IN_BYTES)
            return ByteBuffer.wrap(b).getInt();
        else return defaultValue;
    }

    public static byte[] convertLongToByteArray(long l) {
        return ByteBuffer.allocate(LONG_SIZE_IN_BYTES).putLong(l).array();
    }

    public static long convertByteArrayToLong(byte[] b, long defaultValue) {
        // Needs exactly 8 bytes in big-endian order; anything else returns defaultValue.
        if (b != null && b.length == LONG_SIZE_IN_BYTES)
            return ByteBuffer.wrap(b).getLong();
        else return defaultValue;
    }

}

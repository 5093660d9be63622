/*
 * Formats integer values as zero-padded binary strings, either at full width or as a chosen number
 * of low bits.
 */
package com.melveren.npcommon.util;

public class XTools
{
    public static String binOutput(byte b)
    {
        // Adding 0x100 sets a ninth bit so leading zeros survive, and substring(1) drops that bit:
        // 5 gives "100000101", then "00000101".
        return Integer.toString((b & 0xFF) + 0x100, 2).substring(1);
    }

    public static String binOutput(short b)
    {
        return Integer.toString((b & 0xFFFF) + 0x10000, 2).substring(1);
    }

    public static String binOutput(int b)
    {
        return Long.toString ((b & 0xFFFFFFFFL) + 0x100000000L, 2).substring(1);
    }

    public static String binOutput(byte b, int wordSize)
    {
        assert wordSize <= 8;
        // Keeps the low wordSize digits, so 5 with wordSize 3 gives "101". The assert runs only
        // when assertions are enabled; a wordSize above 8 makes substring throw.
        return Integer.toString((b & 0xFF) + 0x100, 2).substring(9 - wordSize);
    }

    public static String binOutput(short b, int wordSize)
    {
        assert wordSize <= 16;
        return Integer.toString((b & 0xFFFF) + 0x10000, 2).substring(17 - wordSize);
    }

    public static String binOutput(int b, int wordSize)
    {
        assert wordSize <= 32;
        return Long.toString ((b & 0xFFFFFFFFL) + 0x100000000L, 2).substring(33 - wordSize);
    }

}

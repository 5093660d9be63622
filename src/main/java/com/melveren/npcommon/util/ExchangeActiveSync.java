package com.melveren.npcommon.util;

import java.security.MessageDigest;

/**
 * Outil pour calculer les ActiveSyncId dans les services Exchange
 */
public class ExchangeActiveSync
{
    public static final String APPLE_PREFIX = "Appl";

    /**
     * Calcule l'ActiveSyncId pour Android
     *
     * @param imei DeviceId d'android
     * @return ActiveSyncId calculé pour Android
     */
    public static String computeAndroidId(String imei)
    {
        // Stays null when imei is null or hashing fails, since the catch block leaves it unset.
        String androidId = null;

        try
        {
            MessageDigest m = MessageDigest.getInstance("SHA-1");

            m.update(imei.getBytes("UTF-8"));
            byte[] sha1 = m.digest();
            // The low 4 bits of the last digest byte pick an offset from 0 to 15, so offset + 3
            // always stays within the 20-byte SHA-1.
            int offset = sha1[sha1.length - 1] & 0xf;
            // Four bytes from that offset form an int; masking the top bit with 0x7f keeps it
            // non-negative, so the id never holds a minus sign. Example: bytes 0x81 0x02 0x03 0x04
            // give 0x01020304, that is 16909060.
            int smallSha1 = ((sha1[offset] & 0x7f) << 24) |
                    ((sha1[offset + 1] & 0xff) << 16) |
                    ((sha1[offset + 2] & 0xff) << 8) |
                    (sha1[offset + 3] & 0xff);
            androidId = "androidc" + Integer.toString(smallSha1);
        }
        catch (Exception e)
        {
        }
        return androidId;
    }

    /**
     * Calcule l'ActiveSyncId pour Apple
     *
     * @param serialNumber numéro de série du téléphone Apple
     * @return ActiveSyncId calculé pour Apple
     */
    public static String computeAppleId(String serialNumber)
    {
        String androidId = null;

        try
        {
            androidId = APPLE_PREFIX + serialNumber;
        }
        catch (Exception e)
        {
        }
        return androidId;
    }

    /**
     * Récupère le DeviceId Apple à partir d'un ActiveSyncId
     *
     * @param activeSyncId ActiveSyncId exchange du telephone
     * @return DeviceId du téléphone Apple
     */
    public static String getAppleSerialNumber(String activeSyncId)
    {
        String androidId = null;

        try
        {
            // Drops the first four characters without checking they are "Appl"; a null id or one
            // shorter than the prefix gives null.
            androidId = activeSyncId.substring(APPLE_PREFIX.length());
        }
        catch (Exception e)
        {
        }
        return androidId;
    }

    /**
     * Calcule l'ActiveSyncId pour Windows Mobile
     *
     * @param serialNumber DeviceId de windows mobile
     * @return ActiveSyncId calculé pour Windows Mobile
     */
    public static String computeWindowsMobileId(String serialNumber)
    {
        return null;
    }

    public static boolean isAppleActiveSyncId(String activeSyncId)
    {
        boolean isApple = false;
        try
        {
            // A null id gives false.
            isApple = activeSyncId.startsWith(APPLE_PREFIX);
        }
        catch (Exception e)
        {
        }
        return isApple;

    }
}

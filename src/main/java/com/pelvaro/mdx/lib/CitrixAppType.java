/*
 * Three app types, with a case-insensitive lookup that maps any unrecognised or null string to
 * MDXONLY.
 */
package com.pelvaro.mdx.lib;

public enum CitrixAppType {
    GENERAL, PREMIUM, MDXONLY;
    public static CitrixAppType fromString(String str) {
        CitrixAppType eType = MDXONLY;
        if (GENERAL.name().equalsIgnoreCase(str)) {
            eType = GENERAL;
        } else if (PREMIUM.name().equalsIgnoreCase(str)) {
            eType = PREMIUM;
        }
        return eType;
    }
}

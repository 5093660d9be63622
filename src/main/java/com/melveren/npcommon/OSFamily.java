/*
 * Enumerates operating system families, each with a distinct power-of-two code, and resolves them
 * from a case-insensitive name or from that code. Both lookup maps are filled once in the static
 * initializer from values(). Every constant returns the shared empty NO_CAPABILITIES object from
 * getOsCapabilities.
 */
package com.melveren.npcommon;

import java.util.HashMap;
import java.util.Map;

public enum OSFamily
{
    WINDOWS(1)
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    },
    iOS(2)
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    },
    ANDROID(4)
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    },
    SYMBIAN(8)
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    },
    RIM(16) // BlackBerry
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    },
    UNKNOWN(32)
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    },
    WINPHONE(64)
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    },
    WINPC(128)
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    },
    WINRT(256)
    {
        @Override
        public OsCapabilities getOsCapabilities() {
            return NO_CAPABILITIES;
        }
    }
    ;
    
    final private int value;
    final private static Map<String, OSFamily> lowerNames;
    final private static Map<Integer, OSFamily> INT_MAPPING;

    static {
        // Keys are the lower-cased constant names, e.g. WINPHONE is stored as winphone, since no
        // constant overrides toString.
        lowerNames = new HashMap<>();
        for(OSFamily v: values()) {
            lowerNames.put(v.toString().toLowerCase(), v);
        }
        INT_MAPPING = new HashMap<>();
        for (OSFamily os: values()) {
            INT_MAPPING.put(os.value, os);
        }
    }

    OSFamily(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * Throws NullPointerException for null and IllegalArgumentException for an unknown name
     * instead of returning null.
     */
    public static OSFamily valueOfIgnoreCase(String name)
    {
        if (name == null)
            throw new NullPointerException("Name is null");
        final OSFamily result = lowerNames.get(name.toLowerCase());
        if(result == null)
            throw new IllegalArgumentException("No enum const " + OSFamily.class.getName()+"."+name+" (ignoring case)");
        else
            return result;
    }

    /**
     * Unlike valueOfIgnoreCase, this returns null for a code with no constant, e.g. 3, so callers
     * must check the result.
     */
    public static OSFamily intToOSFamily(int intValue)
    {
        return INT_MAPPING.get(intValue);
    }

    public abstract OsCapabilities getOsCapabilities();
    
    /**
     * One shared anonymous instance with no members, since OsCapabilities declares none.
     */
    final static OsCapabilities NO_CAPABILITIES = new OsCapabilities() {};

}

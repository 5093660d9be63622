/*
 * Converts backslash logins to at-sign form and extracts the part after the at sign.
 */
package com.melveren.npcommon.util;

public class User
{
    public static String normalize(String in)
    {
        if (in == null)
        {
            in = null;
        }
        else
        {
            // Splits at the last backslash, so "X\y" becomes "y@X" and "A\B\c" becomes "c@A\B".
            // Input with no backslash, including "y@X", is returned unchanged.
            int separator = in.lastIndexOf('\\');
            if (separator != -1)
            {
                String username = in.substring(0, separator);
                String domain = in.substring(separator + 1, in.length());
                in = domain + "@" + username;
            }
        }

        return in;
    }

    public static String getDomain(String in)
    {
        String s = null;
        String login = normalize(in);

        if (login != null)
        {
            // Reads after the first at sign, so "X\y" and "y@X" both give "X"; with no at sign the
            // result is null.
            int separator = login.indexOf('@');
            if (separator != -1)
            {
                s = login.substring(separator + 1);
            }
        }

        return s;
    }
}

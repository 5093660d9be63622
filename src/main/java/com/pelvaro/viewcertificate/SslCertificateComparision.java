/*
 * Decides whether two SslCertificate objects hold the same data by serializing each with
 * SslCertificate.saveState and comparing the two Bundles key by key. The key sets must match
 * exactly. After that, byte arrays are compared by content and strings with equals. A key whose
 * value is null in both bundles counts as equal.
 */
package com.pelvaro.viewcertificate;

import android.net.http.SslCertificate;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Set;

public class SslCertificateComparision
{
    public static boolean certificateEquals(SslCertificate cert1, SslCertificate cert2)
    {
        // Deep comparison of certificate attributes
        Bundle bdl1 = SslCertificate.saveState(cert1);
        Bundle bdl2 = SslCertificate.saveState(cert2);

        Set<String> bundle1keyset = bdl1.keySet();
        Set<String> bundle2keyset = bdl2.keySet();

        //Keysets are not equal hence certificates are not equal
        if (!bundle1keyset.equals(bundle2keyset))
        {
            return false;
        }

        //Keysets are equal hence lets compare the values
         for (String key : bundle1keyset)
         {
             Object obj1 = bdl1.get(key);
             Object obj2 = bdl2.get(key);

             // Reached when at least one value is null: exactly one null is a mismatch, while both
             // null means the key is skipped.
             if (obj1 == null || obj2 == null)
             {
                 if ((obj1 != null && obj2 == null) || (obj1 == null && obj2 != null))
                 {
                     return false;
                 }
                 else
                 {
                     //Both values are null, continue
                     continue;
                 }
             }

             // Arrays.equals compares array contents; equals on the arrays themselves would
             // compare references only.
             if (obj1 instanceof byte[] && obj2 instanceof byte[])
             {
                 if (!Arrays.equals((byte[]) obj1, (byte[]) obj2))
                 {
                     return false;
                 }
             }
             else if (obj1 instanceof String && obj2 instanceof String)
             {
                 if (!((String) obj1).equals((String) obj2))
                 {
                     return false;
                 }
             }
         }

         return true;

    }

}

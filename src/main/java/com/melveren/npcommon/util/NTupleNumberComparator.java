/*
 * Orders tuples by the same rule as NTupleNumber.compareTo: the first differing group decides
 * numerically and missing groups read as zero, so "1.10" sorts after "1.9".
 */
package com.melveren.npcommon.util;

import java.util.Comparator;

public class NTupleNumberComparator implements Comparator<NTupleNumber>
{
    public int compare(NTupleNumber o1, NTupleNumber o2)
    {
        int l = Math.max(o1.size(), o2.size());
        for (int i = 0; i < l; i++)
        {
            int compareTo = o1.getLong(i).compareTo(o2.getLong(i));
            if (compareTo != 0)
            {
                return compareTo;
            }
        }

        return 0;
    }
}

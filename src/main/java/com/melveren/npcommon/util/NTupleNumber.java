/*
 * Holds a dotted, version-like string and the numbers parsed from it. setValue trims the text,
 * takes each digit run that starts the string or follows a dot, and stores these runs as longs.
 * compareTo then orders two tuples group by group, reading missing trailing groups as zero.
 */
package com.melveren.npcommon.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NTupleNumber implements Comparable<NTupleNumber>
{

    private static final String TUPLE_SEPARATOR = ".";
    /**
     * Matches a digit run at the very start or right after a literal dot. The possessive
     * quantifier takes the whole run, so "1.2.3-r1" yields 1, 2, 3, and the "1" after "r" is
     * skipped.
     */
    private static Pattern pattern = Pattern.compile(String.format("(?:^|%s)(\\p{Digit}++)", Pattern.quote(TUPLE_SEPARATOR)));
    private final List<Long> longValues = new ArrayList<Long>();
    private String value = "";

    public NTupleNumber()
    {
    }

    public NTupleNumber(String value)
    {
        this();
        setValue(value);
    }

    public String getValue()
    {
        return value;
    }

    public int size()
    {
        return longValues.size();
    }

    public List<Long> getLongValues()
    {
        return longValues;
    }

    public Long getLong(int index)
    {
        // Indexes past the end read as 0, so "1.2" and "1.2.0" compare equal.
        return index >= size() ? 0L : longValues.get(index);
    }

    private String[] split(String value)
    {
        List<String> result = new ArrayList<String>();

        Matcher matcher = pattern.matcher(value);
        while (matcher.find())
        {
            result.add(matcher.group(1));
        }

        return result.toArray(new String[result.size()]);
    }

    public void setValue(String value)
    {
        // Cleared first so a reused instance never keeps groups from an earlier value; a null
        // value leaves no groups.
        longValues.clear();
        if (value == null)
        {
            this.value = "";
        }
        else
        {
            this.value = value.trim();
            String[] numberStrs = split(this.value);
            for (String numberStr : numberStrs)
            {
                // Leading zeros vanish, so "010" gives 10. A run too long for a long throws
                // NumberFormatException.
                longValues.add(new Long(numberStr));
            }
        }
    }

    @Override
    public String toString()
    {
        return "NTupleNumber{" +
                "value='" + value + '\'' +
                ", longValues=" + longValues +
                '}';
    }

    public int compareTo(NTupleNumber that)
    {
        int l = Math.max(size(), that.size());
        for (int i = 0; i < l; i++)
        {
            int compareTo = this.getLong(i).compareTo(that.getLong(i));
            if (compareTo != 0)
            {
                return compareTo;
            }
        }

        return 0;
    }

    public static void main(String[] args)
    {
        System.out.println(new NTupleNumber("1.2.3-r1").getLongValues());
        System.out.println(new NTupleNumber("4.0-v2.6a.zen").getLongValues());
        System.out.println(new NTupleNumber("w1.2-w3.update").getLongValues());
        System.out.println(new NTupleNumber("x1.y2").getLongValues());
        System.out.println(new NTupleNumber("1..2").getLongValues());
        System.out.println(new NTupleNumber("010").getLongValues());
    }
}

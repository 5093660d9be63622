/*
 * Holds two mutable values and offers static helpers over collections of pairs. These sort a list
 * in place by either side, pair every element of a collection with one fixed value, remove pairs
 * whose side is found in a given collection, and copy one side into a new list. Equality and hash
 * code depend on both values.
 */
package com.melveren.npcommon.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Pair<A, B>
{
    /**
     * Sorts the list in place. Null pairs come first, then pairs whose a is null, then the rest by
     * the natural order of a; Collections.sort keeps equal elements in their prior order.
     */
    public static <A extends Comparable<A>, B> void sortByA(List<Pair<A, B>> collection)
    {
        Collections.sort(collection, new Comparator<Pair<A, B>>()
        {
            public int compare(Pair<A, B> o1, Pair<A, B> o2)
            {
                int result = 0;
                if (o1 == null)
                {
                    if (o2 != null)
                    {
                        result = -1;
                    }
                }
                else if (o2 == null)
                {
                    result = 1;
                }
                else if (o1.a == null)
                {
                    if (o2.a != null)
                    {
                        result = -1;
                    }
                }
                else if (o2.a == null)
                {
                    result = 1;
                }
                else
                {
                    result = o1.a.compareTo(o2.a);
                }
                return result;
            }
        });
    }

    /**
     * Mirror of sortByA keyed on b, with the same null ordering.
     */
    public static <A, B extends Comparable<B>> void sortByB(List<Pair<A, B>> collection)
    {
        Collections.sort(collection, new Comparator<Pair<A, B>>()
        {
            public int compare(Pair<A, B> o1, Pair<A, B> o2)
            {
                int result = 0;
                if (o1 == null)
                {
                    if (o2 != null)
                    {
                        result = -1;
                    }
                }
                else if (o2 == null)
                {
                    result = 1;
                }
                else if (o1.b == null)
                {
                    if (o2.b != null)
                    {
                        result = -1;
                    }
                }
                else if (o2.b == null)
                {
                    result = 1;
                }
                else
                {
                    result = o1.b.compareTo(o2.b);
                }
                return result;
            }
        });
    }

    /**
     * Builds one pair per element, in the collection's iteration order, each with the same a; an
     * empty collection gives an empty list.
     */
    public static <A, B> Collection<Pair<A, B>> buildCstA(Collection<B> collection, A a)
    {
        Collection<Pair<A, B>> result = new ArrayList<Pair<A, B>>(collection.size());
        for (B b : collection)
        {
            result.add(new Pair<A, B>(a, b));
        }
        return result;
    }

    public static <A, B> Collection<Pair<A, B>> buildCstB(Collection<A> collection, B b)
    {
        Collection<Pair<A, B>> result = new ArrayList<Pair<A, B>>(collection.size());
        for (A a : collection)
        {
            result.add(new Pair<A, B>(a, b));
        }
        return result;
    }

    /**
     * Removes in place through the iterator, so input must support Iterator.remove. Each pair
     * costs one contains call on collection, which is linear for a list and near constant for a
     * hash set.
     */
    public static <A, B> void removeByA(Collection<Pair<A, B>> input, Collection<A> collection)
    {
        for (Iterator<Pair<A, B>> itPair = input.iterator(); itPair.hasNext();)
        {
            Pair<A, B> pair = itPair.next();
            if (collection.contains(pair.getA()))
            {
                itPair.remove();
            }
        }
    }

    /**
     * Same as removeByA, but tests b.
     */
    public static <A, B> void removeByB(Collection<Pair<A, B>> input, Collection<B> collection)
    {
        for (Iterator<Pair<A, B>> itPair = input.iterator(); itPair.hasNext();)
        {
            Pair<A, B> pair = itPair.next();
            if (collection.contains(pair.getB()))
            {
                itPair.remove();
            }
        }
    }

    /**
     * Returns a new list in iteration order; duplicates and null values are kept.
     */
    public static <A, B> Collection<A> extractA(Collection<Pair<A, B>> collection)
    {
        Collection<A> result = new ArrayList<A>(collection.size());
        for (Pair<A, B> pair : collection)
        {
            result.add(pair.getA());
        }
        return result;
    }

    public static <A, B> Collection<B> extractB(Collection<Pair<A, B>> collection)
    {
        Collection<B> result = new ArrayList<B>(collection.size());
        for (Pair<A, B> pair : collection)
        {
            result.add(pair.getB());
        }
        return result;
    }

    private A a;
    private B b;

    /**
     * Leaves both values null until the setters are called.
     */
    public Pair()
    {
    }

    public Pair(A a, B b)
    {
        this.a = a;
        this.b = b;
    }

    public A getA()
    {
        return a;
    }

    public void setA(A a)
    {
        this.a = a;
    }

    public B getB()
    {
        return b;
    }

    public void setB(B b)
    {
        this.b = b;
    }

    @Override
    public String toString()
    {
        return "Pair{" +
                "a=" + a +
                ", b=" + b +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain Pair,
        // even with the same values.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Pair pair = (Pair)o;

        // Two null values count as equal; a null on one side only makes the pairs differ.
        if (a != null ? !a.equals(pair.a) : pair.a != null)
        {
            return false;
        }
        if (b != null ? !b.equals(pair.b) : pair.b != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the hashes as 31 * hash(a) + hash(b), with null counted as 0, so Pair(1, 2) of
        // Integers gives 31 * 1 + 2 = 33.
        int result = a != null ? a.hashCode() : 0;
        result = 31 * result + (b != null ? b.hashCode() : 0);
        return result;
    }
}

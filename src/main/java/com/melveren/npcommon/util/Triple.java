/*
 * Holds three mutable values, with equality and hash code over all of them. Static helpers copy
 * one position of each triple in a collection into a new list.
 */
package com.melveren.npcommon.util;

import java.util.ArrayList;
import java.util.Collection;

public class Triple<A, B, C>
{
    private A a;
    private B b;
    private C c;

    /**
     * There is no no-argument constructor, so all three values are given at creation, though the
     * setters can replace them later.
     */
    public Triple(A a, B b, C c)
    {
        this.a = a;
        this.b = b;
        this.c = c;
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

    public C getC()
    {
        return c;
    }

    public void setC(C c)
    {
        this.c = c;
    }

    @Override
    public String toString()
    {
        return "Triple{" +
                "a=" + a +
                ", b=" + b +
                ", c=" + c +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Only the exact class matches, so a subclass with equal values is unequal; nulls in the
        // same position compare equal.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Triple triple = (Triple)o;

        if (a != null ? !a.equals(triple.a) : triple.a != null)
        {
            return false;
        }
        if (b != null ? !b.equals(triple.b) : triple.b != null)
        {
            return false;
        }
        if (c != null ? !c.equals(triple.c) : triple.c != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the hashes with multiplier 31 and null as 0, so Integers 1, 2, 3 give (31 * 1 + 2)
        // * 31 + 3 = 1026.
        int result = a != null ? a.hashCode() : 0;
        result = 31 * result + (b != null ? b.hashCode() : 0);
        result = 31 * result + (c != null ? c.hashCode() : 0);
        return result;
    }

    /**
     * Copies each a, in the collection's iteration order, into a new list sized up front. An empty
     * input yields an empty list, and null values are kept.
     */
    public static <A, B, C> Collection<A> extractA(Collection<Triple<A, B, C>> collection)
    {
        Collection<A> result = new ArrayList<A>(collection.size());
        for (Triple<A, B, C> triple : collection)
        {
            result.add(triple.getA());
        }
        return result;
    }

    public static <A, B, C> Collection<B> extractB(Collection<Triple<A, B, C>> collection)
    {
        Collection<B> result = new ArrayList<B>(collection.size());
        for (Triple<A, B, C> triple : collection)
        {
            result.add(triple.getB());
        }
        return result;
    }

    public static <A, B, C> Collection<C> extractC(Collection<Triple<A, B, C>> collection)
    {
        Collection<C> result = new ArrayList<C>(collection.size());
        for (Triple<A, B, C> triple : collection)
        {
            result.add(triple.getC());
        }
        return result;
    }
}

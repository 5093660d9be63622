/*
 * Checked exception for discovery failures, built from a message or a wrapped cause.
 */
package com.tellelin.avenger.autodiscovery;

public class DiscoveryException extends Exception
{
    DiscoveryException(String msg)
    {
        super(msg);
    }

    DiscoveryException(Exception e)
    {
        super(e);
    }

    private static final long serialVersionUID = 1L;
};

/*
 * Marks discovery failures that happened while building, sending or reading the request.
 */
package com.tellelin.avenger.autodiscovery;

public class NetworkDiscoveryException extends DiscoveryException
{

    public NetworkDiscoveryException(Exception e)
    {
        super(e);
    }

}

/*
 * Declares one lookup that maps a port number to a destination hostname.
 */
package com.tellelin.avenger.agent;

public interface SPInterface {
	String getDestHostName(int port);
}

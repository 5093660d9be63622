/*
 * Command-line check that runs one UPN lookup with timeout 5 and prints the ServerInfo or the
 * stack trace.
 */
package com.tellelin.avenger.autodiscovery;

public class testdiscovery {
    public static void main(String[] args)
    {
        try {
            ServerInfo si = DiscoveryManager.getServerInfo("test@test.com", 5);
            System.out.println("Target " + si);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};

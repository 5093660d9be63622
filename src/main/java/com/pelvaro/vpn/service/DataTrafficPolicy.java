/*
 * Marks IP packets to go directly, outside the tunnel, when their destination address is one of
 * the values of the given map; other commands are left alone.
 */
package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.IPPacket;

import java.util.HashMap;

public class DataTrafficPolicy extends TrafficPolicy {
	private HashMap<String, Integer> mExcludeHash;
	DataTrafficPolicy(HashMap<String,Integer> hashmap) 
	{
	     mExcludeHash=hashmap;
	}
	@Override
	void classify(Command command) {
		if (!(command instanceof IPPacket))
			return;
		IPPacket currentpacket = (IPPacket) command;
		// Matches against the map's values, not its keys, so each packet costs a scan over every
		// entry.
		if (mExcludeHash.containsValue(currentpacket.getDestIPAddress())) {
			command.setTunMode(VpnConstants.TUNNEL_DIRECTLY);
		}
	}

}

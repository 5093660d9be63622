/*
 * Passes every ICMP packet, and only those TCP segments whose SYN, FIN, RST, PSH and ACK bits show
 * SYN alone; everything else fails.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.commandprocessor.CommandPredicate;

public class TcpIcmpPredicate implements CommandPredicate
{
	@Override
	public boolean test(Command command) {
		if (command instanceof ICMPPacket) {
		    return true;
		} else if (command instanceof TCPPacket) {
			TCPPacket tcpPacket = (TCPPacket) command;
			int flags = tcpPacket.getFlags();
		    // URG is outside the mask, so 0x22 passes, while SYN+ACK (0x12) does not.
		    return (flags & (TCPPacket.Flags.SYN.getCode() | TCPPacket.Flags.FIN.getCode() 
		    		| TCPPacket.Flags.RST.getCode() | TCPPacket.Flags.PSH.getCode() | TCPPacket.Flags.ACK.getCode())) == TCPPacket.Flags.SYN.getCode();		
		}
		return false;
	}
}

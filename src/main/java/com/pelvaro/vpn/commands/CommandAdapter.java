/*
 * Default visitor callbacks: every process method returns the command it received unchanged, so a
 * subclass overrides only the packet kinds it handles.
 */
package com.pelvaro.vpn.commands;

import com.pelvaro.vpn.config.VPNConfiguration;

public class CommandAdapter
{
	public Command processConfiguration(VPNConfiguration command)
	{
		return command;
	}

	public Command processICMPPacket(ICMPPacket command)
	{
		return command;
	}

	public Command processTCPPacket(TCPPacket tcpPacket)
	{
		return tcpPacket;
	}

	public Command processUDPDatagram(UDPDatagram datagram)
	{
		return datagram;
	}

	public Command processUDPPacket(UDPPacket udpPacket)
	{
		return udpPacket;
	}
}

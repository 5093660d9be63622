package com.pelvaro.vpn.mux;

import android.text.TextUtils;

import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.dns.ReverseDnsCache;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.stackdriver.DNSDataConnection;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * The Class DNSConnectionThread.
 */
class DNSConnectionThread implements Callable<Command>
{
	
	/** The logger. */
	private static final Logger Log = Logger.getLogger(DNSConnectionThread.class.getName());
	
	StageAdapter mAdapter;
	DNSPacket dnsPacket;
	
	/** The m conn params. */
	private ConnectionParameters mConnParams;
	
	/** The m out port. */
	private int mOutPort;
	
	/**
	 * Instantiates a new dNS connection thread.
	 * 
	 * @param dataPacket
	 *            the data packet
	 * @param connParams
	 *            the conn params
	 * @param out
	 *            the out
	 */
	
	DNSConnectionThread(UDPPacket dataPacket, ConnectionParameters connParams, int out)
	{
		dnsPacket = (DNSPacket) dataPacket;
		mConnParams = connParams;
		mOutPort = out;
	}
	
	/**
	 * Connect dns.
	 * 
	 * @param aConnParams
	 *            the a conn params
	 * @param dnsQuery
	 *            the dns query
	 * @return the dNS packet
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	
	private DNSPacket connectDNS(final ConnectionParameters aConnParams, String dnsQuery) throws IOException
	{
		DNSDataConnection dnsDataConnection = new DNSDataConnection(new ConnectionFactory(), aConnParams, dnsQuery);
		try
		{
			dnsDataConnection.connect();
			dnsDataConnection.getDNS();
			return sendResponseToApp(dnsDataConnection.getCSIP());
		}
		finally
		{
			dnsDataConnection.cancel();
		}
	}
	
	/**
	 * Send response to app.
	 * 
	 * @param ip
	 *            the ip
	 * @return the dNS packet
	 */
	private DNSPacket sendResponseToApp(String ip)
	{
		DNSPacket appDnsResponsePacket = null;
		if (!TextUtils.isEmpty(ip))
		{
			Log.info("get /dns response csip " + dnsPacket.getARecordQuery() + ": " + ip);
			appDnsResponsePacket = new DNSPacket();
			byte[] ansData = null;
			if ("0.0.0.0".equals(ip))
			{
				ansData = DNSPacket.createDnsResponseERR(dnsPacket);
			}
			else
			{
				ansData = DNSPacket.createDnsResponseOK(dnsPacket, RouteHelper.ipTobyte(ip));
			}
			int sip = (int) RouteHelper.ipToLong(CitrixVpnService.iip.getHostAddress());
			appDnsResponsePacket.formDNSResponse(dnsPacket.getDestIPAddress(), sip, dnsPacket.getDestPort(),
					dnsPacket.getSourcePort(), ansData.length, ansData);
			ReverseDnsCache.update(appDnsResponsePacket);
		}
		return appDnsResponsePacket;
	}
	
	public Command call()
	{
		DNSPacket packet = null;
		try
		{
			Log.info("get /dns  " + dnsPacket.getARecordQuery());
			packet = connectDNS(mConnParams, dnsPacket.getARecordQuery());
			if (packet != null)
			{
				packet.setOutport(mOutPort);
			}
		}
		catch (IOException e)
		{
			Log.info("get /dns io exception " + dnsPacket.getARecordQuery());
			e.printStackTrace();
		}
		return packet;
	}
}

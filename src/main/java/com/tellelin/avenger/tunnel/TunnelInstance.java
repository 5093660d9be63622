/*
 * Holds one tunnel's settings and sockets. The parameter constructor scans aligned name/value
 * lists for Type, Port, noRoaming, DestHost and DestPort, and moves client ports (Type 0) up by
 * 1024. State is a plain integer: createListenSocketChannel binds a non-blocking loopback listener
 * and sets LISTEN, closeCommSocketChannel drops the per-connection channel and returns to LISTEN,
 * and closeListenSocketChannel sets DISCONNECTED. The name-only constructor leaves both parameter
 * lists null, so its instances carry no configuration.
 */
package com.tellelin.avenger.tunnel;

import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class TunnelInstance 
{
	/**
	 * Only these five values are given to tunnelState here; the field starts at DISCONNECTED.
	 */
	public static final int TUNNEL_STATE_DISCONNECTED = -1;
	public static final int TUNNEL_STATE_LISTEN = 0;
	public static final int TUNNEL_STATE_CONNECTION = 1;
	public static final int TUNNEL_STATE_CONNECTED = 2;
	public static final int TUNNEL_STATE_REMOTE_SUPPORT_DEF = 3;
	
	Logger logger = Logger.getLogger(this.getClass());

	//declaration global to the object
	private boolean compressData = true;

	private int idTunnel = -2; //-2 is an invalid id
	
	protected ArrayList<String> tunnelParameterNames = new ArrayList<String>();
	protected ArrayList<String> tunnelParameterValues = new ArrayList<String>();
	private ServerSocketChannel socketTunnelListen = null;
	private SocketChannel socketTunnelCom = null;
	public String nameTunnel;
	public int tunnelState = TUNNEL_STATE_DISCONNECTED;
	private int typeClientServeur = -1;
	/**
	 * Stays -1 unless a "Port" parameter is present; for client tunnels it holds the configured
	 * value already shifted by 1024.
	 */
	protected int port = -1;
	protected boolean noRoaming=false;
	private int localPort = -1;

	protected String destHost = "";
	protected int destPort = 0;

	protected long requestTime = 0;

	private String appUserName;
	
	//constructor of a tunnel without parameters
	public TunnelInstance( String nameTu )
	{
		setNameTunnel(nameTu);
		// Null rather than empty, so code that walks the parameter lists of a name-only instance
		// gets a NullPointerException.
		tunnelParameterValues = null;
		tunnelParameterNames=null;
	}

	/*===============================================
	 *  object instance creation function of tunnels
	 =============================================*/
	public TunnelInstance ( String name, ArrayList<String> parameterNames, ArrayList<String> parameterValues)
	{
		// Names and values are read by the same index, so both lists must be the same length and
		// in the same order. A non-numeric Type, Port, noRoaming or DestPort makes
		// Integer.parseInt throw NumberFormatException out of the constructor.
		setTunnelState( TUNNEL_STATE_DISCONNECTED );	
		setNameTunnel (name);
		//put the list of vector names in the corresponding
		tunnelParameterValues =parameterValues;
		tunnelParameterNames = parameterNames;
		//scanning the names to get the correspondence parameters
		for (int i=0;i<tunnelParameterNames.size();i++)
		{
			if (tunnelParameterNames.get(i).equals("Type"))
			{
				//get the type of the current vector is in typeClientServeur
				Object objType =parameterValues.get(i);
				String stringObjType =objType.toString();
				setTypeClientServeur(Integer.parseInt(stringObjType));
			}
			//search value of variable Port
			else if (tunnelParameterNames.get(i).equals("Port"))
			{
				Object objPort =parameterValues.get(i);
				String stringObjPort =objPort.toString();
				//captured port to be put in the port variable
				port=Integer.parseInt(stringObjPort);
			}
			else if (tunnelParameterNames.get(i).equals("noRoaming"))
			{
				Object objNoRoaming =parameterValues.get(i);
				String stringObjNoRoaming =objNoRoaming.toString();
				//captured noRoaming value to be put in the noRoaming variable
				if(Integer.parseInt(stringObjNoRoaming)==1)
					noRoaming=true;
				else
					noRoaming=false;
			}
			else if (tunnelParameterNames.get(i).equals("DestHost"))
			{
				Object objDestHost =parameterValues.get(i);
				//captured destination host variable to be put in the destHost variable
				destHost = objDestHost.toString();
			}
			else if (tunnelParameterNames.get(i).equals("DestPort"))
			{
				Object objPort =parameterValues.get(i);
				String stringObjPort =objPort.toString();
				//captured port to be put in the destPort variable
				destPort=Integer.parseInt(stringObjPort);
			}
		}

		//Add 1024 to the port of client tunnels
		if (getTypeClientServeur()==0) //TYPE_TUNNEL_CLIENT
			port=1024+port;
	}

	public boolean createListenSocketChannel()
	{
		boolean listening = false;
		ServerSocketChannel socketTunnel = null;
		
		try
		{
			socketTunnel = ServerSocketChannel.open();
			// Non-blocking, so accept on this channel returns null at once when no client is
			// waiting.
			socketTunnel.configureBlocking(false);			
	
			// Bound to loopback only, so only processes on the same device can connect to the
			// listener.
			InetSocketAddress address = new InetSocketAddress( "127.0.0.1", port );
			socketTunnel.socket().bind( address );
			
			setTunnelState( TUNNEL_STATE_LISTEN );
			setSocketTunnelListen(socketTunnel);
			
			listening = true;
		}
		catch (IOException e ) 
		{
			logger.e("Could not listen on port " + port);
			logger.e("", e);
			// On a bind failure the channel is closed so the port is not held. The state stays
			// unchanged and the method returns false.
			if (socketTunnel != null)
			{
				try
				{
					socketTunnel.close();
				}
				catch (IOException ce)
				{
					logger.e("", ce);
				}
			}
		}
		
		return listening;
	}
	
	public void setCommSocketChannel(SocketChannel socketAppli)
	{
		setSocketTunnelCom(socketAppli);
	}
	
	public void closeListenSocketChannel()
	{
		try
		{
			// If no listener was ever created, the NullPointerException is caught by the generic
			// catch and logged, and the state is left as it was.
			getSocketTunnelListen().close();
			setTunnelState(TUNNEL_STATE_DISCONNECTED);
		}
		catch (Exception e) 
		{
			logger.e("", e);
		}
	}

	public void closeCommSocketChannel()
	{
		try
		{
			// Only IOException is caught here, so a tunnel with no communication channel throws
			// NullPointerException back to the caller. On success the state goes back to LISTEN,
			// not DISCONNECTED.
			getSocketTunnelCom().close();
			setTunnelState(TUNNEL_STATE_LISTEN);
		} 
		catch (IOException e) 
		{
			logger.e("", e);
		}
	}
	
	public boolean getNoRoaming()
	{
		return noRoaming;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public String toString()
	{
		// Gives, for example, "name 51234 (user)" for a connected tunnel. It shows -1 for the port
		// until setLocalPort is called.
		String r = getNameTunnel() + " " + getLocalPort();	
		if (getAppUserName() != null)
			r += " ("+getAppUserName()+")";
		return r;
	}
	
	public int getTunnelState() {
		return tunnelState;
	}

	public void setTunnelState(int tunnelState) {
		this.tunnelState = tunnelState;
	}

	public ServerSocketChannel getSocketTunnelListen() {
		return socketTunnelListen;
	}

	public void setSocketTunnelListen(ServerSocketChannel socketTunnelListen) {
		this.socketTunnelListen = socketTunnelListen;
	}

	public SocketChannel getSocketTunnelCom() {
		return socketTunnelCom;
	}

	public void setSocketTunnelCom(SocketChannel socketTunnelCom) {
		this.socketTunnelCom = socketTunnelCom;
	}

	public String getNameTunnel() {
		return nameTunnel;
	}

	public void setNameTunnel(String nameTunnel) {
		this.nameTunnel = nameTunnel;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public int getIdTunnel() {
		return idTunnel;
	}

	public void setIdTunnel(int idTunnel) {
		this.idTunnel = idTunnel;
	}

	public boolean isCompressData() {
		return compressData;
	}

	public void setCompressData(boolean compressData) {
		this.compressData = compressData;
	}

	public String getAppUserName() {
		return appUserName;
	}

	public void setAppUserName(String appUserName) {
		this.appUserName = appUserName;
	}

	public int getTypeClientServeur() {
		return typeClientServeur;
	}
	public void setTypeClientServeur(int typeClientServeur) {
		this.typeClientServeur = typeClientServeur;
	}
	
	public long getRequestTime() {
		return requestTime;
	}
	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}
}

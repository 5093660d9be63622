/*
 * Builds a per-connection processing stack: a DataConnection of the requested kind wrapped in a
 * TunnelTransportDriver, plus chains of protocol drivers chosen from the tunnel type the
 * connection reports. Initialize must run once before any stack is started, because start submits
 * to the shared static executor; shutDown cancels that executor's tracked tasks and clears it.
 * Outgoing data flows from the head of the down list through each driver into the transport, and
 * incoming data flows from the transport through the up list in attach order.
 */
package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.compress.MixMode;
import com.pelvaro.vpn.http.ConnectionFactory;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

public class ConnectionStack {
	private static final Logger Log = Logger.getLogger(ConnectionStack.class.getName());

	/**
	 * Shared by every stack; it is null until Initialize and again after shutDown.
	 */
	static ExecutorService exec = null;
	/**
	 * Keeps the most recent MUX connection; each MUX request replaces it.
	 */
	private static MuxDataConnection muxConn = null;

	public enum  ConnectionType {
		MUX, TCP, DIRECTTCP, DIRECTUDP
	}

	private final static ConnectionFactory factory = new ConnectionFactory();


	private List<ProtocolDriver> downDrivers;
	private List<ProtocolDriver> upDrivers;

	private TransportDriver transportDriver;

	/**
	 * Creates a fixed pool of 300 threads; a second call without shutDown in between throws.
	 */
	public static void Initialize() throws Exception {
		if(exec == null){
			exec = CancellingExecutor.newFixedThreadPool(300);		
		} else {
			throw new Exception("ConnectionStack already initialized");
		}
	}

	/**
	 * Throws when there is no executor, so shutDown without a prior Initialize fails.
	 */
	public static void shutDown() throws Exception{
		if(exec != null){
			exec.shutdown();
			exec = null;
		} else {
			throw new Exception("ConnectionStack already uninitialized");
		}
	}

	private ConnectionStack(List<ProtocolDriver> upDrivers,List<ProtocolDriver> downDrivers,
			TransportDriver transObj) {
		this.upDrivers = upDrivers;
		this.downDrivers = downDrivers;
		this.transportDriver = transObj;
	}

	private static final DataConnection connectMUX(ConnectionParameters params) throws IOException {
		muxConn = new MuxDataConnection(factory, params, ConnectivityReceiver.getInstance());
		muxConn.connect();
		return muxConn;
	}
	
	
	private static final DataConnection connectTCP(ConnectionParameters params, int socketNumber, String sourcePort, String Id) throws IOException {
		Log.info("contectTCP : "+ System.currentTimeMillis()+"");
		TCPDataConnection conn = new TCPDataConnection(factory, params,  socketNumber, sourcePort, Id);
		conn.connect();
		return conn;
	}

	private static final DataConnection connectDirectUDP(String sourcePort, int socketNumber, String Id) throws SocketException, UnknownHostException {
		Log.info("connectDirectUDP");
		VPNProtectedUdpDataConnection conn = new VPNProtectedUdpDataConnection(sourcePort, socketNumber, Id);
		conn.connect();
		return conn;	
	}

	private static final DataConnection connectDirectTCP(int socketNumber, String Id) throws IOException, UnknownHostException {
		Log.info("connectDirectTCP");
		VPNProtectedDataConnection conn = new VPNProtectedDataConnection(socketNumber, Id);
		conn.connect();
		return conn;	
	}
	
	
	/**
	 * Any type other than TCP, MUX or DIRECTTCP, including DIRECTUDP, takes the final branch. An
	 * IOException while connecting makes the method return null, and this also covers the socket
	 * and unknown-host exceptions of the direct UDP path.
	 */
	public static ConnectionStack getConnectionStack(ConnectionType type, ConnectionParameters params, int socketNumber, String sourcePort, String Id) {
		DataConnection conn = null;
		Log.info("getConnectionStack");
		TransportDriver transport = null;
		try {
			if(type==ConnectionType.TCP){
				Log.info("ConnectionStack::getConnectionStack : TCP");
				conn = connectTCP(params, socketNumber, sourcePort, Id);							
			} else if(type==ConnectionType.MUX){
				Log.info("ConnectionStack::getConnectionStack : MUX Port : "+ sourcePort);
				conn = connectMUX(params);							
			} else if(type==ConnectionType.DIRECTTCP){
				Log.info("ConnectionStack::getConnectionStack : DirectTCP - srcport : "+ sourcePort);
				conn = connectDirectTCP(socketNumber, Id);
			} else {
				Log.info("ConnectionStack::getConnectionStack : DirectUdp - srcPort :"+ sourcePort);
				conn = connectDirectUDP(sourcePort, socketNumber, Id);				
			}
			transport = new TunnelTransportDriver(conn);
		} catch (IOException e) {
			Log.info("ConnectionStack Connection Error "+e.getMessage());
			return null;
		}

		ConnectionStack cstack =
			new ConnectionStack(new LinkedList<ProtocolDriver>(), new LinkedList<ProtocolDriver>(), transport);

		// The tunnel type picks the compression drivers. Null or nocmp adds none, mix puts MixMode
		// then GZip on the up path and MixMode on the down path, clt_gzip adds GZip downward only,
		// ns_gzip upward only, and gzip in both directions. Any other value cancels the connection
		// and returns null.
		String tunType = conn.getTunnelType();
		Log.info("TunnelTypetunnlen type : " + tunType);    	
		if(tunType != null && ! tunType.equals("nocmp")){
			if(tunType.equals("mix")){
				MixMode mix = new MixMode(true);
				GZipDriver gzip = new GZipDriver(true, GZipDriver.MIX_MODE);
				cstack.attachToUpDriver(mix);
				cstack.attachToUpDriver(gzip);
				cstack.attachToDownDriver(mix);
			}else if (tunType.equals("clt_gzip")){
				GZipDriver gzip = new GZipDriver(true, GZipDriver.GZIP_CLT);				
				cstack.attachToDownDriver(gzip);
			}else if (tunType.equals("ns_gzip")){
				GZipDriver gzip = new GZipDriver(true, GZipDriver.GZIP_NS);				
				cstack.attachToUpDriver(gzip);
			}else if (tunType.equals("gzip")){
				GZipDriver gzip = new GZipDriver(true, GZipDriver.GZIP);
				cstack.attachToUpDriver(gzip);
				cstack.attachToDownDriver(gzip);
			}else {      	
				try {
					conn.cancel();
				} catch (IOException ignore) {}
				cstack = null;
			}
		}
		return cstack;			
	}
	
	/** 
	 * Attach a ProtocolDriver to the common down stream.
	 * As soon as it is attached, this driver is set ready
	 * to be used.
	 * 
	 * @param pDriver ProtocolDriver
	 */
	public void attachToDownDriver(ProtocolDriver pDriver) {
		// For example, attaching A then B makes A write to the transport and B write to A, and
		// leaves the list as B, A. The head is therefore the driver that receives outgoing data
		// first.
		if ( downDrivers != null && downDrivers.size() > 0) {
			ProtocolDriver topDownHandler = downDrivers.get(0);
			pDriver.setWriteStream(topDownHandler);
		} else {
			//this driver is the first down since now.
			pDriver.setWriteStream(transportDriver);
		}
		downDrivers.add(0, pDriver);
	}


	/** 
	 * Attach a ProtocolDriver to the common up stream.
	 * The driver handles the packets received after it is attached.
	 * 
	 * @param pDriver ProtocolDriver
	 */
	public void attachToUpDriver(ProtocolDriver pDriver) {
		Log.info("attachToUpDriver"+System.currentTimeMillis());
		// The newest driver is appended at the tail and becomes the consumer of the previous tail;
		// with mix, the transport feeds MixMode, which feeds GZip.
		if (upDrivers != null && upDrivers.size() > 0) {
			ProtocolDriver topUpHandler = upDrivers.get(upDrivers.size() -1);
			topUpHandler.setDataConsumer(pDriver);
		} else {
			//no drivers above it, so transport driver has to write to this
			transportDriver.setDataConsumer(pDriver);
		}
		upDrivers.add(pDriver);
	}

	/**
	 * Needs at least one down driver, since it reads index 0, and runs that head on the executor
	 * only when it is an AppDriver.
	 */
	public void start() {
		//submit the transport driver.
		exec.submit(transportDriver);
		ProtocolDriver pDriver = downDrivers.get(0);
		if(pDriver instanceof AppDriver){
			//pDriver is the firstDownHandler
			exec.submit((AppDriver)pDriver);
		}
	}

}

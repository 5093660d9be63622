/*
 * A background Android service runs one communication thread that keeps a management-server
 * session and local port tunnels alive through an NIO selector. onStart reads server settings from
 * shared preferences and intent extras, starts the thread on its first call, and wakes it on later
 * connection requests. Each pass of the thread's loop reloads configuration when flagged, decides
 * whether to connect, registers the server channel and tunnel sockets, flushes queued packets, and
 * then waits in either select or sleep. Ready keys go to processSelectionKey; a wait with no
 * traffic goes to handleTimeout, which pings, retries or disconnects. Other code steers the loop
 * through static flags and setters, and getWaitTimeout derives each wait from those flags and the
 * connection state.
 */
package com.tellelin.avenger.communication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.StrictMode;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.location.geofence.GeofenceServiceManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultProvider;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.PingServiceHandler;
import com.melveren.npcommon.services.ServiceDataHandler;
import com.melveren.npcommon.util.User;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.android.util.Utils;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;
import com.tellelin.avenger.configuration.Alarm;
import com.tellelin.avenger.configuration.ReadConfig;
import com.tellelin.avenger.configuration.Schedule;
import com.tellelin.avenger.configuration.TouchDownActivate;
import com.tellelin.avenger.eas.ButtonAppStoreState;
import com.tellelin.avenger.eas.ProviderImageApp;
import com.tellelin.avenger.enroll.EnrollUtil;
import com.tellelin.avenger.gui.NPNotification;
import com.tellelin.avenger.manager.ManagerFile;
import com.tellelin.avenger.manager.ManagerXmlConfig;
import com.tellelin.avenger.monitor.AppMonitorService;
import com.tellelin.avenger.monitor.Monitor;
import com.tellelin.avenger.samsungmdm.AttestationCheck;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.tunnel.TunnelDefinition;
import com.tellelin.avenger.tunnel.TunnelInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * State lives mostly in public static fields, so other classes read and set it without a reference
 * to the running service; the communication thread reads these flags on each loop pass.
 */
public class KernelService extends Service {
	public static Long timeLastXmlTd;
	public static String ewVersion;
	public static int ewRevision;
	public static long nextRequestedConnectionTime;
	public static SHTP shtp;
	static Logger logger = Logger.getLogger("KernelService");
	/**
	 * Set from the "up" extra in onStart and cleared at the start of each loop pass; while it is
	 * true, shouldKeepConnected returns false and isSafeToReconnect returns true.
	 */
	private static boolean externalConnectionRequest = false;
	/**
	 * Recounted on every loop pass as the number of connected tunnels registered for reading, and
	 * zeroed when a session drops.
	 */
	private static int activeTunnels = 0;
	private static Context context;
	public static final String PREFS_PARAMS = "FileConfig";
	public static final String PREFS_CONN = "FileConn";
	private static ServicesEnumeration serviceRecu = null;
	public static boolean dialogueDisplay = false;
	public static boolean messageXmlAdvenced = false;
	public static boolean appStoreLuncher = false;
	public static String titreDocument = "";
	public static String passService = null;
	public static String userService = null;
	public static String strongIdService = "";
	public static String pinService = null;
	public static String tokenService = null;
	protected static final String TAG = null;
	public static ArrayList<Integer> messagePool = new ArrayList<Integer>();
	public static boolean responseAppInstall = false;
	public static boolean responseCertifInstall = false;
	protected static boolean written = false;
	public static boolean alwaysOn = true;
	public static long connectEvery = 0;
	/**
	 * Seconds; it is the select timeout while the connection is kept open, and it is also handed
	 * to Alarm.set.
	 */
	public static long pingDelay = 120;
	public static boolean putFileUnderway = false;
	public static boolean configChanged = true;
	protected static boolean configFileRead = false;
	public static ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;

	public static ArrayList<TunnelInstance> tunnelList = new ArrayList<TunnelInstance>();
	public static int[] hashListWifi = new int[100];
	public static int[] hashListVpn = new int[100];
	/**
	 * Compared against System.nanoTime() divided by 1e9, so both sides are whole seconds.
	 */
	private static final long PING_TIMEOUT = 10; // secondes

	// A map of username -> last heartbeat time
	private static HashMap<String,Long> remoteSupportUsers = new HashMap<String,Long>();

	
	/**
	 * While above zero, this counter keeps the connection open, blocks a safe reconnect and arms
	 * timerXmlTouchDown; the loop resets it to 0 after any exception.
	 */
	public static  int cptXmlAndActionTDStillCurrent = 0;
    public static  boolean touchdownWipedone = false;
	
	//For App store initial thumbnails
    public static ArrayList<ButtonAppStoreState> appButtonPendingInstall = new ArrayList<ButtonAppStoreState>();
    public static ArrayList<ProviderImageApp> providerImageApps =  new ArrayList<ProviderImageApp>();
	public static Map<String,Thread> listPocessusPendingInstall = new HashMap<String,Thread>();
	/** pending selective wipe requests, handled on the communication thread */ 
	private static boolean  scheduledSelectiveWipe = false ;
    /**
     * Both wipe flags force a connection attempt on the next pass, and the loop runs the wipe
     * right after that attempt.
     */
    private static boolean  scheduledSelectiveWipeNoResponse = false ;
    // Are we dealing with an ongoing connection request ?
    private static boolean isConnectionBusy = false;
	// request to reconnect as soon as we are safe
	private static volatile boolean shouldReconnectOnceIsSafe = false;
	// connection has been closed to install an application.
	private static volatile boolean reconnectingDueToAppInstall = false;
	
	public static EnrollUtil.TermsAndConditionsDetails termsAndConditionsDetails = null;
	
	/**
	 * Capacity one, so the queue never holds more than one value.
	 */
	public static BlockingQueue<Boolean> enrollPendingQueue = new ArrayBlockingQueue<Boolean>(1);
	
	

	/**
	 * Zero means no server is known yet, and the loop never connects while it stays zero.
	 */
	private int serverPort = 0;
	private String ipService = "ip";
	private Selector selector = null;
	/**
	 * True only when at least one channel was registered during this pass; it chooses between
	 * selector.select and Thread.sleep, and wakeUp uses it to choose between selector.wakeup and
	 * interrupt.
	 */
	private boolean useSelector = false;
	private Packet paService = null;
	private boolean firstCall = true;
	private boolean useSSlservice = false;
	private boolean useProxy = false;
	private String servletPath = null;
	private SelectableChannel sChannelServeur = null;
	private SharedPreferences settings = null;
	private boolean userCertService = true;
	/**
	 * Set by onDestroy; the loop finishes its current pass, exits, then disconnects and closes the
	 * selector.
	 */
	private volatile boolean stopped = false;
	protected Monitor mMonitor = null;
	/**
	 * Started once, from the first onStart call, and it lives until stopped is set.
	 */
	final Thread communicationThread = new Thread() {
		public void run() {
		   SecurityUtil.initCryptoProviders();	
		   SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context); 
		   userService = GenericSecretVault.getStringValue(context, "username"); 
		   logger.d("userService"+ userService);
		   ServiceDataHandler.isClient = true;
			// The static shtp stays null until this thread runs, which is why wakeUp checks it for
			// null.
			shtp = new SHTP(context);
			
			Alarm.init(context);

			try {
				// On devices with the Knox API where isAttestationSupported returns false,
				// attestation is started and the thread pauses three seconds; any exception is
				// only logged.
				if (Check.isKnoxAPIOnDevice(context) && !AttestationCheck.isAttestationSupported(context)) {
					AttestationCheck.startAttestation(context, "1234567890123456789012345678901234567890123456789012345678901234", false);
					SHTP.Sleep(3000);
				}
			} catch (Exception ex) {
				logger.d("Attestation check failed", ex);
			}

			while (!stopped) {
				try {
					logger.d6("externalConnectionRequest "
							+ externalConnectionRequest);
					// Snapshot and clear, so each external request drives exactly one pass, and a
					// request that arrives during the pass is kept for the next one.
					boolean localConnectionRequest = externalConnectionRequest;
					externalConnectionRequest = false;

					// A reconnect deferred by setShouldReconnectOnceIsSafe happens only once
					// nothing is in flight; it is marked as app-install driven and treated like an
					// explicit connection request.
					if (shouldReconnectOnceIsSafe && isSafeToReconnect()) {
						logger.d6("Initiating a pending safe reconnect");
						shouldReconnectOnceIsSafe = false;
						reconnectingDueToAppInstall = true;
						localConnectionRequest = true;
					}

					// configChanged starts true, so the first pass always loads tunnels, timers
					// and servers.
					if (configChanged) {
						TunnelDefinition tuDef = new TunnelDefinition(context);
						tuDef.comparaisonTunnelList(tunnelList);
						tunnelList = tuDef.tunnelList;
						configChanged = false;

						ReadConfig rc = new ReadConfig(context);
						boolean previousAlwaysOn = alwaysOn;
						// While roaming with the no-roaming-always-on option set, the permanent
						// connection is turned off whatever the config says.
						if(ReadConfig.getRoaming(context)&& ReadConfig.getNoRoamingAlwaysOn())	
						{
						alwaysOn=false;
						}

						else{
                            alwaysOn = rc.getAlwaysOn();
						}


						if (alwaysOn != previousAlwaysOn) {
							logger.i("AlwaysOn is now " + alwaysOn);
						}
						NPNotification.disableNotification = rc.getTrayIcon();
						nextRequestedConnectionTime = rc.getRequestedConnectionTime();
						connectEvery = rc.getConnectEvery();
						pingDelay = rc.getPingDelay();
						shtp.connectTimeout = rc.getConnectTimeout();
						shtp.alternateServers = rc.getServers();
						Schedule.load(context);
						Alarm.set(pingDelay);

						// When a session is up, the last connection time is stored; otherwise the
						// stored value is loaded.
						if (connectionState != ConnectionState.STATE_DISCONNECTED) {
							// on va deconnecter donc on memorise le derniere
							// connection
							Schedule.setLastConnectionTime(context);
						} else {
							Schedule.getLastConnectionTime(context);
						}

						mMonitor = Monitor.getHandle();
						if (mMonitor != null) {
							// Only when the monitor config file existed (the call also deletes it)
							// is AppMonitorService started or stopped, based on dorestart and on
							// whether the policy is valid.
							if (mMonitor
									.readIfConfigFileExistsandDel(context) == true) {
								configFileRead = true;

								try {
									if (mMonitor.getDorestart().equals("true")) {
										logger.d("Starting App Mon Service");

										if (mMonitor.isAppMonPolicyValidToRun()) {
											Intent svc = new Intent(
													KernelService.this,
													AppMonitorService.class);
											startService(svc);
										}

										else {
											stopService(new Intent(
													KernelService.this,
													AppMonitorService.class));
										}
									} else if (mMonitor.getDorestart().equals(
											"false")) {
										logger.d("!!!!!!!!!!!!Stopping Monitor Service!!!!!!!!");
										stopService(new Intent(
												KernelService.this,
												AppMonitorService.class));
									}

								} catch (Exception e) {
									logger.e("", e);
								}
							}
						}
					}
					// The selector is opened once and reused; registering a channel again on later
					// passes only updates its interest set.
					if (selector == null) {
						selector = Selector.open();
					}
					useSelector = false;
					sChannelServeur = null;
					// An explicit request drops the current session unless a connect is already
					// under way, so the request starts from a fresh session.
					if (connectionState != ConnectionState.STATE_CONNECTING && localConnectionRequest) {
					    shtp.disconnect();
					}
					// Connexion not established, the service will be activate
					// when the timeout of selectTimeout below is over
					if (connectionState == ConnectionState.STATE_DISCONNECTED) {
					
						// Connecting needs a configured port and a non-empty user, plus one
						// reason: an explicit request, alwaysOn, shtp.bReconnectNow, a pending
						// wipe, a schedule that is due (0 or less), or queued packets.
						if (    serverPort != 0 
						     && userService != null 
						     && !userService.equals("")
						     && (    localConnectionRequest 
					             || alwaysOn 
							     || shtp.bReconnectNow
							     || scheduledSelectiveWipe
								 || scheduledSelectiveWipeNoResponse
								 || Schedule.getNextConnectionTime(context)<=0
								 || shtp.havePendingPackets())) 
						{

							// Skipped when the no-roaming-connection option is on, the device is
							// roaming, and ReadConfig.stateconnect returns anything other than 2.
							if(ReadConfig.getNoRoamingConnection() && ReadConfig.stateconnect(context)!=2 &&	ReadConfig.getRoaming(context))
							{
								logger.d6("Roaming : connection restricted");
							}
							else
							{

								sChannelServeur = connectToServer(ipService,serverPort);
							}
						}

					} else {
						// While connected or connecting, the existing channel is reused.
						sChannelServeur = shtp.getChannel();
					}

					try {
						// This flag is cleared before the wipe runs, so a failing wipe is not
						// repeated.
						if (scheduledSelectiveWipe) {
							scheduledSelectiveWipe = false;
							EMMProviderFactory.getEMMType(KernelService.this).selectiveWipe(shtp, KernelService.this, false);
						}
						// This flag is cleared only after the wipe returns, so if it throws, the
						// flag stays set and the wipe is tried again on the next pass.
						if (scheduledSelectiveWipeNoResponse) {
							EMMProviderFactory.getEMMType(KernelService.this).selectiveWipe(shtp, KernelService.this, true);
							scheduledSelectiveWipeNoResponse = false;
						}
					} catch (Exception e) {
						logger.w("Selective wipe", e);
					}

					CommunicationTunnel.purgeOldRequests(tunnelList);
					if (sChannelServeur != null) {
						// NIO requires non-blocking mode before a channel can be registered with a
						// selector; otherwise register throws IllegalBlockingModeException.
						sChannelServeur.configureBlocking(false);
						sChannelServeur.register(selector, SelectionKey.OP_READ);
						useSelector = true;
					}

					activeTunnels = 0;
					for (int tunnel = 0; tunnel < tunnelList.size(); tunnel++) {
						if (tunnelList.get(tunnel).getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTED) {
							SocketChannel socketTunnelCom = tunnelList.get(
									tunnel).getSocketTunnelCom();

							socketTunnelCom.register(selector,
									SelectionKey.OP_READ);
							activeTunnels++;
							useSelector = true;
						} else if (tunnelList.get(tunnel).getTunnelState() == TunnelInstance.TUNNEL_STATE_LISTEN) {
							ServerSocketChannel tunnelChannel = tunnelList.get(
									tunnel).getSocketTunnelListen();
							try {
								tunnelChannel.register(selector, SelectionKey.OP_ACCEPT);
								useSelector = true;
							} catch (Exception e) {
					             logger.w("",e);
					             logger.w("refreshing tunnel listener on "+tunnelList.get(tunnel).getNameTunnel());
					             tunnelList.get(tunnel).closeListenSocketChannel();
					             if (tunnelList.get(tunnel).createListenSocketChannel()) {
					            	 tunnelList.get(tunnel).getSocketTunnelListen().register(selector, SelectionKey.OP_ACCEPT);
					            	 useSelector = true;
					             }
							}
						}
						logger.d6("Tunnel "
								+ tunnelList.get(tunnel).getNameTunnel()
								+ " state "
								+ tunnelList.get(tunnel).getTunnelState()
								+ " nb "
								+ tunnelList.get(tunnel).getIdTunnel()
								+ " port "
								+ tunnelList.get(tunnel).getPort());
					}

					if (connectionState != ConnectionState.STATE_DISCONNECTED) {
						ByteBuffer bb;
						// Queued outgoing packets are flushed before the wait, so they are not
						// held back for a whole ping delay.
						while ((bb = shtp.getPendingPacket()) != null) {
							logger.d6("send message response");
							shtp.send(bb, true);
						}
					}
					// Cleared just before the wait, so wakeUp may interrupt a sleeping thread but
					// not one that is inside connectToServer, which sets the flag back to true.
					isConnectionBusy = false;
					// The value is in seconds; it is multiplied by 1000 for both sleep and select.
					long selectTimeout = getWaitTimeout();
					if (!useSelector) { // No connection, use a regular Thread
						if (selectTimeout > 0 && Logger.isDebugEnabled())
							logger.d6("sleep " + selectTimeout);
						try {
							Thread.sleep(selectTimeout*1000);
							
						} catch (InterruptedException ex) {
							// An interrupt from wakeUp skips handleTimeout and starts a new pass
							// at once.
							continue;
						}
						handleTimeout();

					} else if (selector.select(selectTimeout*1000) == 0) {
						logger.d6("timeout or external wakeup");
						handleTimeout();
					} else{
						timerXmlTouchDown();
						Iterator<SelectionKey> it = selector.selectedKeys()
								.iterator();
						while (it.hasNext()) {
							SelectionKey selKey = it.next();
							// The selector never clears its selected-key set, so each key is
							// removed by hand, or it would be seen again on the next select.
							it.remove();
							// A false return means the server session was dropped, so every
							// connected or connecting tunnel is closed; the index is decremented
							// after each removal so the next element is not skipped.
							if (!processSelectionKey(selKey)) {
								for (int tunnel = 0; tunnel < tunnelList.size(); tunnel++) {
									if (tunnelList.get(tunnel).getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTED
											|| tunnelList.get(tunnel)
													.getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTION) {
										tunnelList.get(tunnel)
												.closeCommSocketChannel();
										tunnelList.remove(tunnel);
										tunnel--;
									}
								}
								activeTunnels = 0;
							}
						}
					}
				} catch (Exception e) {
					// Any failure in a pass disconnects, drops live tunnels and resets the
					// TouchDown counter, and the loop then continues.
					logger.w("", e);
					shtp.disconnect();
					for (int tunnel = 0; tunnel < tunnelList.size(); tunnel++) {
						if (tunnelList.get(tunnel).getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTED
								|| tunnelList.get(tunnel).getTunnelState() == TunnelInstance.TUNNEL_STATE_CONNECTION) {
							tunnelList.get(tunnel).closeCommSocketChannel();
							tunnelList.remove(tunnel);
							tunnel--;
						}
						activeTunnels = 0;
					}
					cptXmlAndActionTDStillCurrent=0;
				}

			}
			shtp.disconnect();
			try {
				if (selector != null) {
					selector.close();
				}
			} catch (IOException e) {
				logger.w("", e);
			}
		}
	};

	@Override
	public void onCreate() {
		// Stored in a static field, so the thread and static helpers such as getContext can use
		// it.
		context = getApplicationContext();
		getVersion();

		// Relaxes StrictMode so that blocking network and disk work on the service's threads is
		// not flagged.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}

	/**
	 * The thread is stopped first; super.onDestroy runs only when the monitor exists and its
	 * dorestart is not "true", while a value of "true" sends the ACTION_MONITOR_STOP broadcast
	 * instead.
	 */
	public void onDestroy() {
		stopped = true;
		communicationThread.interrupt();

		if (Monitor.getHandle() != null && Monitor.getHandle().getDorestart() != null) {

			if (Monitor.getHandle().getDorestart().equals("true")) {
				try {
					logger.d("Creating intent to restart the service");
					String action = "Intent.ACTION_MONITOR_STOP";
					Intent intent = new Intent(action);

					getBaseContext().sendBroadcast(intent);
				} catch (SecurityException expected) {
					expected.printStackTrace();
				}
			} else {
				super.onDestroy();
				logger.d("Kernel Service Stopping");

			}

		}

	}

	/**
	 * Extras read here: "up" requests a connection, "pass" sets the password, "wakeup" only wakes
	 * the thread, and "strongId", "token" and "pin" are copied on each start.
	 */
	public void onStart(Intent intent, int startId) {
		System.setProperty("java.net.preferIPv6Addresses", "false");
		super.onStart(intent, startId);
		if (intent == null) {
			intent = new Intent();
		}
		externalConnectionRequest = intent
				.getBooleanExtra("up", false);
		if (intent.hasExtra("pass"))
			passService = intent.getStringExtra("pass");
		boolean wakeup = intent.getBooleanExtra("wakeup", false);
		settings = getSharedPreferences(PREFS_CONN, Context.MODE_PRIVATE);

		// A device that has configuration but no enrollment flag is marked enrolled here, with its
		// root state, device id and terms acceptance recorded.
		if (!WorkUtils.isMDMEnrolled(this) && ReadConfig.haveConfig(this)) {
			WorkUtils.setMDMEnrolled(this, true);
			WorkUtils.setRooted(this, Util.isRooted(this));
			WorkUtils.setDeviceId(this, Util.getUniqueId(this));
			EnrollUtil.setTANDCAcceptanceStatus(true, this);
		}
		
		SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
		// Nothing below runs until the device counts as enrolled.
		if (WorkUtils.isMDMEnrolled(this)) {
			if (wakeup) {
				wakeUp();
			} else {

				boolean remember = settings.getBoolean("remember", false);
				// Server address, port and path are reloaded only on the first call or on an
				// explicit request; the saved password is used only when "remember" is set.
				if (firstCall || externalConnectionRequest) {
					if (remember) {
						ipService = settings.getString("ip", "ip");
						if (Pwd.get(this, settings) != null)
							passService = Pwd.get(this, settings);
						serverPort = settings.getInt("port", 0);
						servletPath = settings.getString("path", "zdm");
					}
					if ((!remember) && (externalConnectionRequest)) {
						ipService = settings.getString("ip", "ip");
						serverPort = settings.getInt("port", 0);
						servletPath = settings.getString("path", "zdm");
					}
					
					if(SecretVaultProvider.alreadyExist(this))
					    userService = GenericSecretVault.getStringValue(context, "username");

					logger.d("user : " + userService + ", default server : "
							+ ipService + ":" + serverPort);
				}

				// These settings are re-read on every start, even when the address is not
				// reloaded.
				useSSlservice = settings.getBoolean("usePortSSL", false);
				useProxy = settings.getBoolean("useProxy", true);
				servletPath = settings.getString("path", "zdm");

				strongIdService = intent.getStringExtra("strongId");
				tokenService = intent.getStringExtra("token");
				pinService = intent.getStringExtra("pin");
				// If getUserCert throws, userCertService keeps its previous value and an alert is
				// shown.
				try {
					userCertService = getUserCert(this, settings);
				} catch (NetworkDiscoveryException e) {
					logger.e(e.getMessage());
					Utils.displayAlertInAgent(context,
							context.getString(R.string.autentTrustError));
				}

				// The first call starts the notification, the thread and, if enabled, geofencing;
				// later calls only wake the thread when a connection was requested.
				if (firstCall) {
					firstCall = false;
					NPNotification.start(this);
					communicationThread.start();
					
					// Start the geofence service manager when geofencing is enabled
					if (GeofenceServiceManager.isGeofenceEnabled(this)) {
						logger.d("starting geofence service manager");
						GeofenceServiceManager.start(context);
					}
				} else {
					if (externalConnectionRequest) {
						wakeUp();
					}
				}
			}
		}
	}

	/**
	 * Returns the "useCert" preference, but a false value becomes true when TellelinHelper reports
	 * the configured server as a ZDM server; any exception during that lookup leaves it false.
	 */
	private boolean getUserCert(Context context, SharedPreferences settings)
			throws NetworkDiscoveryException {
		boolean useCert = settings.getBoolean("useCert", true);
		if (useCert == false) {
			try {
				String endServ;
				endServ = TellelinHelper.getServerInfo(context).getServer();
				if (TellelinHelper.isZDMServer(context, endServ))
					useCert = true;

			} catch (Exception e1) {

				useCert = false;

			}
		}
		return useCert;
	}

	/**
	 * Records the event time in whole seconds, then ends the current wait: selector.wakeup when
	 * channels are registered, otherwise an interrupt of the sleep, which is skipped while a
	 * connect is in progress.
	 */
	public void wakeUp() {
		if (shtp != null) {
			shtp.lastExternalEvent = System.nanoTime() / 1000000000;
		}

		if (useSelector) {
			selector.wakeup();
		} else if (communicationThread != null) {
			if (!isConnectionBusy)
				communicationThread.interrupt();
		}
	}

	/**
	 * Builds the server definition and connection parameters, marks any unfinished put-file
	 * transfer as failed, connects, updates the retry counter used by getWaitTimeout, and returns
	 * the channel, which may be null.
	 */
	public SelectableChannel connectToServer(final String hostName,
			final int port) throws IOException {
		putFileUnderway = false;
		// Clearing this means a new session never inherits an outstanding ping from the old one.
		lastSentPingTime = 0 ;
		ServletDef defaultServer = new ServletDef();
		defaultServer.hostname = hostName;
		defaultServer.port = port;
		defaultServer.path = rootPathSeparator(servletPath);
		defaultServer.instance = servletPath;
		defaultServer.useSSL = useSSlservice;
		defaultServer.useProxy = useProxy;
		if (userCertService) {
			defaultServer.useCert = true;
		} else {
			defaultServer.useCert = false;
		}

		ConnectionParameters params = new ConnectionParameters();
		// When no unique id exists, "test" plus the SDK id is used instead.
		String serial = Util.getUniqueId(this);
		if (serial == null)
			serial = "test" + Util.getUniqueSdkId(this);
		String imei = Util.getIMEI(this);
		// For example, serial "ABC" and IMEI "123" give deviceId "s:ABC|i:123" and certDeviceId
		// "ABC:123"; without an IMEI they are "s:ABC" and "ABC".
		if (imei != null) {
			params.deviceId = "s:" + serial + "|i:" + imei;
			params.certDeviceId = serial + ":" + imei;
		} else {
			params.deviceId = "s:" + serial;
			params.certDeviceId = serial;
		}

		if (imei != null) {
			params.deviceId = "s:" + serial + "|i:" + imei;
			params.certDeviceId = serial + ":" + imei;
		} else {
			params.deviceId = "s:" + serial;
			params.certDeviceId = serial;
		}

		userService =  User.normalize(userService);
		params.user = userService;
		params.password = passService;
		params.pin = pinService;				
		params.token = tokenService;
		// strongId is sent only over SSL.
		if ( defaultServer.useSSL )
		     params.strongId = strongIdService;     
		

		shtp.bForceCertServerCheck = DiscoveryManager.getCheckServerCert(context);

		// The SAML session id is copied under EnrollUtil.lock and cleared after the attempt, so
		// each id is offered to a single connect.
		synchronized(EnrollUtil.lock) {
			if ( EnrollUtil.lastSessionId != null ) {
				 shtp.samlSessionId = new String(EnrollUtil.lastSessionId);
			} else {
				shtp.samlSessionId = null;
			}
		}

  		isConnectionBusy = true;

		ManagerFile.TransferInfo ti = ManagerFile.getCurrentPutFileInfo();
		if ( ( ti != null ) && ( !ti.finished ) ) {
			ti.error = true;
			ManagerFile.notifyFileTransferInfoChanged();
		}		

		long ret = shtp.connect(defaultServer, params);

		// Success resets the backoff counter; each failure raises it, which lengthens the next
		// retry wait.
		if (SHTP.NP_SUCCEEDED(ret)) {
			cnxRetryNb =0 ;
			WorkUtils.setMDMConnectionOK(context, true);
		} else {
			cnxRetryNb++ ;
		}

	    EnrollUtil.lastSessionId=null;
	    return shtp.getChannel();
		
	}

	/**
	 * Readable tunnel sockets are forwarded to the server, and anything else readable is treated
	 * as server data; an acceptable key is a new local tunnel client. Returns false only when the
	 * server session has been dropped.
	 */
	private boolean processSelectionKey(SelectionKey selKey) throws Exception {
		int idTunnel;
		CommunicationTunnel comm;
		if (selKey.isValid() && selKey.isReadable()) {
			boolean fromServer = true;
			SelectableChannel sChannel = selKey.channel();
			comm = new CommunicationTunnel(tunnelList);

			if (sChannel instanceof SocketChannel) {
				SocketChannel sChannelIn = (SocketChannel) sChannel;
				if (comm.tunnelComVersServ(sChannelIn, shtp)) {
					fromServer = false;
				}
			}

			if (fromServer) {	
			    // Any server traffic counts as a reply, so the outstanding ping is cleared.
			    lastSentPingTime = 0;
				// Data from the server

				final boolean enableResume = shouldKeepConnected();
				paService = shtp.receive(enableResume);
				if ( paService == null ) {
					if ( enableResume && !shtp.incomingData ) {
						return true;
					}
					
					shtp.disconnect();
					return false;
				}
				isConnectionBusy = true;

				logger.d6(paService.toString());
				idTunnel = paService.getDataHandler().getTunnelId();
				// A tunnel id of -1 marks a service packet; any other id routes the payload to
				// that tunnel's local application.
				if (idTunnel == -1) {
					serviceRecu = paService.getDataHandler().getServiceId();

					boolean r = ProcessPacketService.processService(context,
							shtp, serviceRecu,
							(DynamicDataHandler) paService.getDataHandler());
					// A failed service packet is retried once through shtp.retry when the server
					// asked for a resume.
					if ( !r && shtp.bResumeNow ) {
						r = SHTP.NP_SUCCEEDED(shtp.retry());
						shtp.bResumeNow = false;
					}

					if ( !r ) {
						shtp.disconnect();
						return false;
					}
				} else {
					// Send data to third-party applications
					CommunicationTunnel tunnelDialogue = new CommunicationTunnel(
							tunnelList,
							(DynamicDataHandler) paService.getDataHandler());
					tunnelDialogue.tunnelComVersAppli(idTunnel, shtp);
				}
			}
		}
		if (selKey.isValid() && selKey.isWritable()) {

		}
		// A new local client may trigger an on-demand server connect; if no server channel exists
		// afterward, the client socket is closed.
		if (selKey.isValid() && selKey.isAcceptable()) {

			ServerSocketChannel listenSocket = (ServerSocketChannel) selKey
					.channel();
			SocketChannel commSocket = listenSocket.accept();

			if (connectionState == ConnectionState.STATE_DISCONNECTED) {

				if(ReadConfig.getNoRoamingConnection() && ReadConfig.stateconnect(context)!=2 &&	ReadConfig.getRoaming(context))
				{
					logger.d6("Roaming : connection restricted");
					commSocket.close();
				}
				else{

				    sChannelServeur = connectToServer(ipService, serverPort);
				}
			}

			if (shtp.getChannel() == null) {
				commSocket.close();
			} else {
				commSocket.configureBlocking(false);
				CommunicationTunnel commTunAppli = new CommunicationTunnel(
						tunnelList, listenSocket, context);
				commTunAppli.connection(shtp, commSocket);

			}

		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static Intent getIntent() {
		return new Intent();
	}

	/**
	 * Failures are logged, and ewVersion and ewRevision then keep their previous values.
	 */
	private void getVersion() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			ewRevision = pi.versionCode;
			ewVersion = pi.versionName;
		} catch (Exception e) {
                logger.e("",e);
		}
	}

	/**
	 * Always false while an explicit request is pending, so the old session is let go; otherwise
	 * true if there is any activity that needs the link (alwaysOn, tunnels, transfers, a due
	 * schedule, queued packets, pending installs or icons, TouchDown work).
	 */
	private boolean shouldKeepConnected() {
		boolean rc = false;
		if (externalConnectionRequest) {
			rc = false;
		} else if (alwaysOn
				|| activeTunnels > 0
				|| putFileUnderway
				|| Schedule.getNextConnectionTime(context)<=0
                || cptXmlAndActionTDStillCurrent > 0   
                || shtp.havePendingPackets()
                || responseAppInstall
				|| iconeAppStorePending()
				|| responseCertifInstall) {
			rc = true;
		}

		logger.d6("alwaysOn " + alwaysOn + " activeTunnels " + activeTunnels
				+ " putFileUnderway " + putFileUnderway
				+ " Schedule.getNextConnectionTime "+ Schedule.getNextConnectionTime(context)
				+ " shtp.havePendingPackets " + shtp.havePendingPackets()
				+ " responseAppInstall " + responseAppInstall
				+ " responseCertifInstall " + responseCertifInstall);
		logger.d6("shouldKeepConnected " + rc);

		return rc;
	}

	/**
	 * Always true when disconnected or when an explicit request is pending; otherwise false while
	 * tunnels, a connect, transfers, TouchDown work, queued packets or install responses are in
	 * flight.
	 */
	public static boolean isSafeToReconnect() {
		boolean rc = true;

		if(connectionState != ConnectionState.STATE_DISCONNECTED) {
			if (!externalConnectionRequest) {
				if (  activeTunnels > 0  
						|| isConnectionBusy ) {
					rc = false;
				} else if (   putFileUnderway
								|| cptXmlAndActionTDStillCurrent > 0
						|| shtp.havePendingPackets()
						|| responseAppInstall
						|| responseCertifInstall) {
					rc = false;
				}
			}

			logger.d6(" activeTunnels " + activeTunnels + " isConnectionBusy " + isConnectionBusy + " putFileUnderway "
					+ putFileUnderway + " shtp.havePendingPackets " + shtp.havePendingPackets()
					+ " responseAppInstall " + responseAppInstall
					+ " responseCertifInstall " + responseCertifInstall);
			logger.d6("isSafeToReconnect " + rc);
		}
		return rc;
	}
	private boolean iconeAppStorePending(){
		boolean rc = false;
     
		for (ProviderImageApp pia : providerImageApps){
			if(pia.isPendingAskIcone())
			{rc=true;break;}
		}
		
		return rc;
	}

	/**
	 * When TouchDown work is pending and the newest pooled message is CONFIGURE, 180000 ms after
	 * timeLastXmlTd (at 1000000 it fires once now reaches 1180000) the pool is cleared and a busy
	 * XML_CONFIG response is sent.
	 */
	private void timerXmlTouchDown(){
		
		if((cptXmlAndActionTDStillCurrent>0) && (messagePool.size()!=0) ){
			logger.d6("xml still current and message pool still current");

			if(messagePool.get((messagePool.size())-1) == TouchDownActivate.CONFIGURE){

				logger.d6("message pool type configue");
				Long now =  System.currentTimeMillis();
				if ( now >= (timeLastXmlTd+180000) )  
				{
					logger.d6("timout xml touch down");
					messagePool.clear();
					new Response(shtp,ServicesEnumeration.XML_CONFIG, ManagerXmlConfig.ERROR_BUSY, TouchDownActivate.reference);
				}
			}
		}

	}
	
	/**
	 * Consecutive failed connects; it is the exponent of the retry backoff.
	 */
	private int cnxRetryNb = 0;
	private long retryTimeLimit = 0;
	private long lastSentPingTime = 0;
	
	/**
	 * Returns seconds to wait: 1 for a pending safe reconnect, PING_TIMEOUT while a ping is
	 * outstanding, pingDelay or the schedule while connected, and otherwise the schedule or an
	 * exponential retry. For example, with a 10 s initial delay and cnxRetryNb 2, the wait is
	 * 10*1.3^2=16.9, truncated to 16.
	 */
	private long getWaitTimeout() {
		long delay;
		logger.d6("getWaitTimeout connectionState= " + connectionState);
		if(shouldReconnectOnceIsSafe && connectionState == ConnectionState.STATE_CONNECTED && isSafeToReconnect() ) {
			// The connection needs to be reestablished to install a pending app
			delay = 1; // wait 1 second only
		} else if(connectionState != ConnectionState.STATE_DISCONNECTED) {
		    if ( lastSentPingTime != 0  ) {
				delay = PING_TIMEOUT; // Wait for the ping response
			} else if (shouldKeepConnected()) {
			    delay=pingDelay;
			} else {
			    delay = Schedule.getNextConnectionTime(context);
			}
		} else if (!shouldKeepConnected()) {
			// Wait for next scheduled connection
			delay = Schedule.getNextConnectionTime(context);
		} else {
			long currentTime = System.nanoTime() / 1000000000;
			// The retry window restarts on the first or second attempt; once a wait would end past
			// it, the counter is reset and the thread waits 10800 s (3 hours).
			if ( cnxRetryNb <= 1 ) {
				retryTimeLimit = currentTime + shtp.resumeRetryMaxDuration;
			} 
			logger.d6("getWaitTimeout retryTimeLimit=" + retryTimeLimit);
			delay = (long) (shtp.resumeRetryInitDelay * Math.pow(1.3, cnxRetryNb++));
			logger.d6("getWaitTimeout delay=" + delay);
			if ( currentTime + delay > retryTimeLimit ) {
				cnxRetryNb = 0;
				delay = 3*60*60 ;   // StandBy 3 hours and retry
			}
		}
		return delay;

	}

	/**
	 * Both "zdm" and "/zdm" become "/zdm/nps".
	 */
	private String rootPathSeparator(String rootPath) {
		if (rootPath.startsWith("/"))
			return rootPath + "/nps";
		else
			return "/" + rootPath + "/nps";
	}

	/**
	 * Runs only while a session exists: an unanswered ping older than PING_TIMEOUT triggers a
	 * resume, and if that fails, the thrown IOException makes the loop disconnect and drop
	 * tunnels; otherwise it disconnects when the link is not needed, or sends a ping at most once
	 * per second.
	 */
	private void handleTimeout() throws IOException {
		if(connectionState != ConnectionState.STATE_DISCONNECTED) {
			long currentTime = System.nanoTime() / 1000000000;
		    if ( lastSentPingTime != 0 && currentTime >= lastSentPingTime + PING_TIMEOUT) {
		        //No reply to our previous ping => try a resume
		        logger.d6("no reply to our previous ping => try a resume");
		        lastSentPingTime = 0;
		    	if ( SHTP.NP_FAILED(shtp.retry()) ) {
		    		throw new IOException("no response");
		    	}

		    } else if (!shouldKeepConnected()) {
			    logger.d6("disconnect");
			    shtp.disconnect();
		    } else if ( lastSentPingTime == 0 || currentTime > lastSentPingTime + 1 ) { //min 1 sec between pings
					    PingServiceHandler psh = new PingServiceHandler();
						Packet p = new Packet(psh);
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// The ping packet is serialized into memory first, so it can be sent as a
						// single ByteBuffer.
						p.writeUncounted(os, null);
						shtp.send(ByteBuffer.wrap(os.toByteArray()), false);
						lastSentPingTime = System.nanoTime() / 1000000000;
						logger.d6("ping sent");
		    }
		}
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Returns the application user of the first tunnel whose local port matches, or null if none
	 * matches or an error occurs.
	 */
	public static String getTunnelUser(int port) {
		try {
			synchronized (tunnelList) {
				Iterator<TunnelInstance> iterator = tunnelList.iterator();
				while (iterator.hasNext()) {
					TunnelInstance t = iterator.next();
					if (t.getLocalPort() == port)
						return t.getAppUserName();
				}
			}
		} catch (Exception e) {
			logger.e("getTunnelUser",  e);
		}
		return null;
	}

	/*
	 * Remote control functions
	 */
	public static HashMap<String,Long> getRemoteSupportUsers() {
		// Returns the map itself, so changes made by callers are shared.
		return remoteSupportUsers;
	}

	/**
	 * Read by the loop and by getWaitTimeout, which shortens the wait to 1 s once reconnecting is
	 * safe; setting it alone does not wake the thread.
	 */
	public static void setShouldReconnectOnceIsSafe(boolean shouldReconnectOnceIsSafe) {
		KernelService.shouldReconnectOnceIsSafe = shouldReconnectOnceIsSafe;
	}

	/**
	 * Takes effect on the next loop pass, which forces a connection attempt and then runs the
	 * wipe.
	 */
	public static void setScheduledSelectiveWipe(boolean wipe) {
		scheduledSelectiveWipe = wipe;
	}
	
    public static void setScheduledSelectiveWipeNoResponse(boolean wipe) {
		scheduledSelectiveWipeNoResponse = wipe;
	}
    public static boolean getScheduledSelectiveWipeNoResponse() {
        return scheduledSelectiveWipeNoResponse;
    }

    /**
     * Set true by the loop when a deferred safe reconnect begins; this class never sets it back to
     * false except through the setter.
     */
    public static boolean isReconnectingDueToAppInstall() {
		return reconnectingDueToAppInstall;
	}

	public static void setReconnectingDueToAppInstall(boolean reconnectingDueToAppInstall) {
		KernelService.reconnectingDueToAppInstall = reconnectingDueToAppInstall;
	}
}

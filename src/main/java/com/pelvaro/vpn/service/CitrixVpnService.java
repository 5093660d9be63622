/*
 * Runs one VPN session on behalf of an Android VpnService that is held in a static wrapper.
 * onStartCommand reads the gateway, cookie, allowed apps, exclusions, client certificate, trusted
 * key store and pinned keys from the start intent, and may install a FIPS SSL provider; it then
 * submits run to a single-thread executor. run builds the key and trust managers and fetches or
 * loads the configuration. It then resolves names, sets routes, addresses and DNS on a
 * VpnService.Builder, establishes the interface and links the packet handlers with attach calls
 * before activating them. Status goes to the receiver messenger, and shutDown tears the handlers
 * down in a fixed order and exits the process.
 */
package com.pelvaro.vpn.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.vpn.appdetector.AllowedApp;
import com.pelvaro.vpn.appdetector.Appdetector;
import com.pelvaro.vpn.commandprocessor.Adapter;
import com.pelvaro.vpn.config.GetConfiguration;
import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.vpn.config.VPNConfigCommandV16;
import com.pelvaro.vpn.config.VPNConfiguration;
import com.pelvaro.vpn.http.CtxKeyManager;
import com.pelvaro.vpn.http.CtxTrustManager;
import com.pelvaro.vpn.http.FirstSeenCertificatePinningManager;
import com.pelvaro.vpn.http.ProtectedClientCertSSLSocketFactory;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.log.WiresharkTrace;
import com.pelvaro.vpn.mux.MuxHeader;
import com.pelvaro.vpn.mux.UDPSend;
import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.tcphandler.TcpHandler;
import com.pelvaro.vpn.tcphandler.TcpListener;
import com.pelvaro.vpn.util.ConnectivityReceiver;
import com.pelvaro.vpn.util.FileUtils;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs the VPN session on behalf of an Android VpnService. Its worker task
 * performs the following steps
 * 
 * <ul>
 * <li>Resolve the name</li>
 * <li>Fetch configuration from gateway or use a saved config file</li>
 * <li>Read the config and set up the tunnel</li>
 * <li>Start the packet handling pipeline</li>
 * </ul>
 * 
 */
public class CitrixVpnService implements Runnable {

	private static final String TAG = CitrixVpnService.class.getName();

	/**
	 * Handed to the receiver as replyTo only in the MSG_VPN_ESTABLISHED message, so the receiver
	 * can send register, stop and app list messages back through IncomingMessageHandler.
	 */
	final Messenger m_VpnMessenger = new Messenger(new IncomingMessageHandler());

	/**
	 * Every context, builder, protect and stopSelf call delegates to this static service, so
	 * setVpnService must run before onStartCommand.
	 */
	private static VpnService sVpnServiceWrapper = null;

	/**
	 * Public static client intranet address, written by run from the configuration or from
	 * getFreeIp each time the tunnel is set up.
	 */
	public static InetAddress iip = null;

	/**
	 * Null means no tunnel exists; shutDown uses this to choose between only clearing the instance
	 * and a full teardown.
	 */
	private ParcelFileDescriptor mInterface = null;

	/**
	 * Holds the ADDRESS extra at first, then only its host part once onStartCommand has parsed it
	 * as a URI.
	 */
	private String mServerAddress;

	private String mServerPort;

	private String mCookie;

    private String mUserAgent;

	/**
	 * Dotted address of the resolved gateway, used for the default routes, the config parser and
	 * ConnectionParameters.
	 */
	private String mGatewayIP;

	/**
	 * -1 when the intent has no PROFILE_ID; any other value makes run fetch the config from the
	 * gateway even when a file path was given.
	 */
	private int mProfileId;

	private String mConfigFilePath;

	/**
	 * Package names from ALLOWED_APP_LIST; a null list stops the service before run is submitted.
	 */
	private ArrayList<String> mAllowedList = null;

	/**
	 * Built in run only after the interface exists, then changed by the MSG_ADD_APP and
	 * MSG_DELETE_APP messages.
	 */
	private AllowedApp mAllowedApp = null;

	private ArrayList<String> mExcludeList = null;

	/**
	 * Maps each exclusion host name to its address as an int from RouteHelper.ipToInt; it stays
	 * null when no EXCLUDE_LIST extra was sent.
	 */
	private HashMap<String, Integer> mExcludeHash = null;

	private InetAddress mfreeIp = null;

	/**
	 * Both socket lists are created empty on every onStartCommand and filled by the protect
	 * overloads so unProtectAll can close the sockets.
	 */
	private ArrayList<DatagramSocket> mProtectedDgramSock = null;

	private ArrayList<Socket> mProtectedSock = null;
	/**
	 * One thread, so repeated run submissions execute one after another; after onDestroy calls
	 * shutdownNow, submit throws RejectedExecutionException.
	 */
	protected ExecutorService exec = Executors.newFixedThreadPool(1);

	private PendingIntent mConfigureIntent;

	/**
	 * Int form of the virtual DNS server address added in run, or 0 when split DNS is local.
	 */
	public static int dnsip;

	private RealDnsListUpdater dnsUpdater = null;

	private PacketProducer producer = null;

	private Appdetector appDetector = null;

	private UDPSend udph = null;

	private MuxHeader mux = null;

	private TcpHandler tcphandler = null;

	private PacketWriter packetWriter = null;

	private TcpListener listener = null;

    /**
     * Process-wide flag, set before the FIPS setup is tried, so that setup is attempted at most
     * once even when it fails.
     */
    private static boolean sInit = false;

	private String mScheme;

	Messenger m_ReceiverMessenger;

	/**
	 * Upper end of the address range used for the default routes.
	 */
	private static final String MAX_IP = "255.255.255.255";

	/**
	 * Set only inside run and cleared by shutDown, so getInstance returns null before setup and
	 * after teardown.
	 */
	private static CitrixVpnService vpnService = null;

	private static final String PKCS12 = "PKCS12";

	private ClientCertDetails mClientCertDetails;

	private byte[] mUserAcceptedCertKeyStore;

	private char[] mUserAcceptedCertKeyStorePassword;

	static {
		// The native library is loaded when the class initializes; a failure is only logged and
		// class loading goes on.
		try {
			System.loadLibrary("jniinterface");
		} catch (UnsatisfiedLinkError ex) {
			Log.d("", ex.toString());
		}
	}

	/**
	 * Requires appDetector, which run builds only once the interface is established.
	 */
	private void clearAppTable() {
		appDetector.clearTable();
	}

	private Context getApplicationContext() {
		return sVpnServiceWrapper.getApplicationContext();
	}

	private VpnService.Builder getBuilder() {
		// Builder is a non-static inner class of VpnService, so it must be created through the
		// service instance.
		return sVpnServiceWrapper.new Builder();
	}

    /**
     * This method will validate and generate a config based on the bytes
     * fetched from file or network
     *
     * @param configBytes
     *            raw configuration bytes
     * @return IVPNConfiguration object
     */
    public static IVPNConfiguration getConfig(byte[] configBytes, String gatewayIP) {
        // Static helper only; run builds its VPNConfigCommandV16 directly instead of calling this.
        return VPNConfigCommandV16.getConfig(configBytes, gatewayIP);
    }

    /**
     * This method will fetch the configuration and store it in a file
     *
     * @return String path of the file where it is stored
     * @throws IOException
     *             if config fetch throw it
     * @throws SSLException
     *             if ssl issue
     * @throws UnknownHostException
     *             if name is not reolsved
     */
    public static String getConfigurationFile(Context ctx, String address, String port,
            String scheme, String cookie, String userAgent, String profileId) throws UnknownHostException,
            SSLException, IOException {
        // Same call and exceptions as the fetch run makes itself.
        return GetConfiguration.getConfigurationFile(ctx, address, port,
                scheme, cookie, userAgent, profileId);
    }

	private static Provider getFirstNativeProvider() {
		// Picks the second registered PKCS12 KeyStore provider when at least two exist, else the
		// only one, else null; for providers [A, B, C] it returns B.
		Provider firstNativeProvider = null;
		Provider[] providers = Security.getProviders("KeyStore." + PKCS12);
		if (providers.length >= 2) {
			firstNativeProvider = providers[1];
		} else if (providers.length == 1)
			firstNativeProvider = providers[0];
		return firstNativeProvider;
	}

	public static final CitrixVpnService getInstance() {
		return vpnService;
	}

	private String getPackageName() {
		return sVpnServiceWrapper.getPackageName();
	}

	/**
	 * Loads the PKCS12 bytes with the password, feeds the store to a default-algorithm
	 * TrustManagerFactory and wraps the resulting trust managers; any exception yields null, which
	 * run passes on unchanged.
	 */
	private CtxTrustManager getTrustManager(byte[] certKeyStoreBytes, char[] certKeyStorePassword) {

		CtxTrustManager ctxTrustManager = null;
		try {
			InputStream certKeyStoreStream = new ByteArrayInputStream(certKeyStoreBytes);
			KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(certKeyStorePassword);

			// A null provider lets KeyStore pick the provider for PKCS12.
			KeyStore.Builder builder = KeyStore.Builder.newInstance(PKCS12, null, protParam);
			KeyStore trustUserKeyStore = builder.getKeyStore();

			trustUserKeyStore.load(certKeyStoreStream, certKeyStorePassword);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustUserKeyStore);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			ctxTrustManager = new CtxTrustManager(trustManagers);

		} catch (Exception e) {
		}
		return ctxTrustManager;

	}

	/**
	 * Reads a PKCS12 file with the provider from getFirstNativeProvider and extracts the private
	 * key and chain for the alias. With no provider, or on any exception such as a missing file,
	 * wrong password or an alias that is absent or not a private key entry, it returns a
	 * CtxKeyManager built from three nulls, so the result is never null.
	 */
	private CtxKeyManager initializeFromFileLocation(String certAlias, char[] certPassword, String certLocation) {
		CtxKeyManager ctxKeyManager;

		FileInputStream certKeyStoreStream = null;

		try {
			certKeyStoreStream = new FileInputStream(certLocation);

			KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(certPassword);
			Provider provider = getFirstNativeProvider();
			if (null != provider) {
				KeyStore.Builder builder = KeyStore.Builder.newInstance(PKCS12, provider, protParam);
				KeyStore keyStore = builder.getKeyStore();
				keyStore.load(certKeyStoreStream, certPassword);
				// Closed right after loading; the close in finally runs again, and closing a
				// FileInputStream twice has no further effect.
				certKeyStoreStream.close();
				KeyStore.Entry keyEntry = keyStore.getEntry(certAlias, protParam);
				PrivateKey key = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();
				// A chain whose array is not an X509Certificate[] throws ClassCastException here,
				// which the catch turns into the empty key manager.
				X509Certificate[] certs = (X509Certificate[]) ((KeyStore.PrivateKeyEntry) keyEntry).getCertificateChain();
				ctxKeyManager = new CtxKeyManager(key, certs, certAlias);
			} else
				ctxKeyManager = new CtxKeyManager(null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			ctxKeyManager = new CtxKeyManager(null, null, null);
		} finally {
			if (certKeyStoreStream != null) {
				try {
					certKeyStoreStream.close();
				} catch (IOException e) {
				}
			}
		}
		return ctxKeyManager;

	}

	/**
	 * KeyChain lookups may block waiting on another process, which is why run calls this on the
	 * executor thread. Only KeyChainException and InterruptedException give the empty manager;
	 * other exceptions reach run's finally and are reported as MSG_ERROR_UNEXPECTED.
	 */
	private CtxKeyManager initializeFromKeyChain(String certAlias) {

		CtxKeyManager ctxKeyManager;
		try {
			PrivateKey privateKey = KeyChain.getPrivateKey(getApplicationContext(), certAlias);

			X509Certificate[] certs = KeyChain.getCertificateChain(getApplicationContext(), certAlias);

			ctxKeyManager = new CtxKeyManager(privateKey, certs, certAlias);

		} catch (KeyChainException e) {
			e.printStackTrace();
			ctxKeyManager = new CtxKeyManager(null, null, null);
		} catch (InterruptedException e) {
			e.printStackTrace();
			ctxKeyManager = new CtxKeyManager(null, null, null);
		}

		return ctxKeyManager;

	}

    public static void initializeKeyManagerAndTrustManager(KeyManager keyManager, TrustManager trustManager) {
        // Either argument may be null here; run passes null when no certificate type matched or no
        // trusted store was sent.
        ProtectedClientCertSSLSocketFactory.initialize(keyManager, trustManager);
    }

	/**
	 * Resolves the gateway address and maps each host of the exclude list to
	 * its IP.
	 * 
	 * @throws UnknownHostException
	 *             if a name cannot be resolved
	 */
	private void resolveDNS() throws UnknownHostException {
		// The gateway is resolved first, so an unresolvable gateway ends the method before any
		// exclusion host is looked up.
		InetAddress inetAddr = InetAddress.getByName(mServerAddress);
		mGatewayIP = inetAddr.getHostAddress();

		if (mExcludeList != null) {
			mExcludeHash = new HashMap<String, Integer>(mExcludeList.size());
			for (String s : mExcludeList) {
				if (!TextUtils.isEmpty(s)) {
					Uri url = Uri.parse(s);
					if (null != url) {
						String host = url.getHost();
						if (!TextUtils.isEmpty(host)) {
							inetAddr = InetAddress.getByName(host);
							mExcludeHash.put(host, RouteHelper.ipToInt(inetAddr.getHostAddress()));
						} else
							Log.d(TAG, s + " not added to exclusion list -" + 1);
					} else
						Log.d(TAG, s + " not added to exclusion list - " + 2);

				}

			}
		}

	}

	private void stopSelf() {
		sVpnServiceWrapper.stopSelf();
	}

	/*
	 * This method provides ordering in disconnecting vpn alogn with sending
	 * msg to clientui
	 */
	public void disconnectVPN(int msgToCr) {
		// Stop becomes a shutDown sending MSG_VPN_DISCONNECTED, restart a shutDown sending the
		// restart code, and any other code is sent directly with no teardown. With a live
		// interface shutDown ends the process, so stopSelf below runs only when no interface
		// existed or for other codes. In that no-interface case shutDown sends nothing, so the
		// receiver then gets no message for stop or restart.
		if (msgToCr == VpnConstants.MSG_STOP_VPN_SERVICE)
			shutDown(VpnConstants.MSG_VPN_DISCONNECTED);
		else if (msgToCr == VpnConstants.MSG_RESTART_VPN_SERVICE)
			shutDown(msgToCr);
		else
			sendMessageToReceiver(msgToCr);
		stopSelf();
	}

    /**
     * Steps through the 169.254.1.x range until an address is found that no
     * local network interface uses.
     *
     * @return non used IP from the range of 169.
     */
    public InetAddress getFreeIp() {
        mfreeIp = RouteHelper.intToInet(RouteHelper.ipToLong(mfreeIp.getHostAddress()) + 1);
        while (true) {
            try {
                if (null == NetworkInterface.getByInetAddress(mfreeIp))
                    break;
                else
                    mfreeIp = RouteHelper.intToInet(RouteHelper.ipToLong(mfreeIp.getHostAddress()) + 1);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        return mfreeIp;
    }

    /**
     * This method will get the real dns server ip. It only works after run()
     * has created the dns updater.
     *
     */
    public int getRealDnsServer() {
        return dnsUpdater.getdns();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// No active network yields false; otherwise the result is that network's connected state.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (null != ni)
			return ni.isConnected();
		else
			return false;
	}

	public void onDestroy() {
		// With a live tunnel shutDown calls System.exit, so the executor shutdown and logger close
		// below run only when no interface was established.
		Log.d(TAG, "Ondestroy called");
		shutDown(VpnConstants.MSG_VPN_DISCONNECTED);
		exec.shutdownNow();
		VpnLogger.close();
	}

	/**
	 * Always returns START_STICKY, even after errors, so the system may restart the service with a
	 * null intent, which only resets the socket lists and returns.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand called");
		mProtectedSock = new ArrayList<Socket>(10);
		mProtectedDgramSock = new ArrayList<DatagramSocket>(10);
		if (null == intent) {
			Log.e(TAG, "null intent received, exiting from onStartCommand");
			return Service.START_STICKY;
		}

        // Loads the provider and the loader class by name, inserts the provider and then calls
        // setupSSLSDK with 0 and setFIPSMode with 1 through reflection. Failures are only logged,
        // and the session goes on with the providers already installed.
        if (!sInit && intent.getBooleanExtra("fips", false)) {
            Log.d(TAG, "setting up ssl sdk");
            sInit = true;
            Provider CitrixJSSEProvider = null;
            try {
                Class<?> c = Class.forName("com.pelvaro.sdk.ssl.androidnative.CitrixJSSEProvider");
                CitrixJSSEProvider = (Provider) c.newInstance();
                c = Class.forName("com.pelvaro.work.vpnutils.SSLSDKLoader");
                c.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (CitrixJSSEProvider != null) {
                try {
                    // Position 1 places this provider ahead of all other installed providers for
                    // later lookups.
                    Security.insertProviderAt(CitrixJSSEProvider, 1);

                    Class<?> citrixSSLSocketFactory = Class.forName("com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory");
                    Method method = citrixSSLSocketFactory.getMethod("setupSSLSDK", int.class);
                    method.invoke(null, 0);
                    method = citrixSSLSocketFactory.getMethod("setFIPSMode", int.class);
                    method.invoke(null, 1);
                } catch (Exception e) {
                    Log.d(TAG, "setting up FIPS failed");
                    e.printStackTrace();
                }
            }
        }
        mServerAddress = intent.getStringExtra("ADDRESS");
        mServerPort = intent.getStringExtra("PORT");
        mCookie = intent.getStringExtra("COOKIE");
        mUserAgent = intent.getStringExtra("USERAGENT");
        // May be null here; messages are then only logged until a MSG_REGISTER_RECEIVER message
        // sets a receiver.
        m_ReceiverMessenger = (Messenger) intent.getParcelableExtra("MESSENGER");
        if (null == m_ReceiverMessenger) {
            Log.e(TAG, "m_ReceiverMessenger is null");
        }

        mConfigFilePath = intent.getStringExtra("VPN_CONFIG_FILE_LOCATION");

        mProfileId = intent.getIntExtra("PROFILE_ID", -1);
        mAllowedList = intent.getStringArrayListExtra("ALLOWED_APP_LIST");
        mExcludeList = intent.getStringArrayListExtra("EXCLUDE_LIST");
        // Checked after the messenger is read, so MSG_ERROR_INVALID_PARAMS can reach the receiver
        // before stopSelf.
        if (null == mAllowedList) {
            Log.e(TAG, "Allowed app list is null cannot continue");
            disconnectVPN(VpnConstants.MSG_ERROR_INVALID_PARAMS);
            return Service.START_STICKY;
        }

        try {
            // Starting point only; getFreeIp increments before its first check.
            mfreeIp = InetAddress.getByName("169.254.1.0");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        String certType = intent.getStringExtra("CERT_TYPE");
        String certAlias = intent.getStringExtra("CERTALIAS");
        // Details are kept only when CERT_TYPE is non-empty, and run acts only on two type
        // strings; any other type leaves the key manager null.
        if (!TextUtils.isEmpty(certType)) {
            char[] certKeyStorePassword = intent.getCharArrayExtra("CERTPASSWORD");
            String certLocation = intent.getStringExtra("CERTFILELOCATION");

            mClientCertDetails = new ClientCertDetails(certType, certAlias, certKeyStorePassword, certLocation);
        }

        mUserAcceptedCertKeyStore = intent.getByteArrayExtra("USER_ACCEPTED_CERTS_KEY_STORE");
        mUserAcceptedCertKeyStorePassword = intent.getCharArrayExtra("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD");

        // -1 turns pinning off. Otherwise the pairs PINNED_HOST0..n-1 and PINNED_KEY0..n-1 are
        // read, and a pair with either value missing is skipped. With a count of 2 and PINNED_KEY1
        // absent the map holds host 0 only; the default count 0 passes an empty map.
        int numPinnedKeysSent = intent.getIntExtra("NUM_PINNED_KEYS", 0);
        if (numPinnedKeysSent == -1) {
            FirstSeenCertificatePinningManager.getInstance().initialize(null, false);
        } else {
            HashMap<String, byte[]> pinnedCerts = new HashMap<String, byte[]>();
            for (int itrCount = 0; itrCount < numPinnedKeysSent; itrCount++) {
                String pinnedHost = intent.getStringExtra("PINNED_HOST" + itrCount);
                byte[] pinnedKey = intent.getByteArrayExtra("PINNED_KEY" + itrCount);

                if (pinnedHost != null && pinnedKey != null) {
                    pinnedCerts.put(pinnedHost, pinnedKey);
                }
            }
            FirstSeenCertificatePinningManager.getInstance().initialize(pinnedCerts, true);
        }

		if (!TextUtils.isEmpty(mServerAddress)) {
			Uri ag_uri = Uri.parse(mServerAddress);
			if (null != ag_uri) {
				mScheme = ag_uri.getScheme();
				mServerAddress = ag_uri.getHost();
			} else {
				Log.e(TAG, "AG address is malformed: " + mServerAddress);
				disconnectVPN(VpnConstants.MSG_ERROR_INVALID_PARAMS);
				return Service.START_STICKY;
			}
		}
		boolean isDebuggable = intent.getBooleanExtra("DEBUG", false);
		// Switches packet tracing on or off for the session from the DEBUG extra.
		WiresharkTrace.setDebug(isDebuggable, getApplicationContext());
		try {
			// run reads every field stored above from the executor thread, so all of them must be
			// set before this submit; each start queues another run.
			exec.submit(this);
		} catch (RejectedExecutionException rex) {
			Log.e(TAG, "Caught  RejectedExecutionException");
			rex.printStackTrace();
			disconnectVPN(VpnConstants.MSG_ERROR_UNEXPECTED);
		}
		return Service.START_STICKY;
	}

	/*
	 * Handles the messages sent to this service by the CR
	 */
	@SuppressLint("HandlerLeak")
	class IncomingMessageHandler extends Handler {

		/**
		 * The handler is bound to the looper of the thread that constructed this object, so these
		 * cases run there and not on the executor thread.
		 */
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "received message from CR: " + msg.what);

			switch (msg.what) {
			case VpnConstants.MSG_REGISTER_RECEIVER:
				// The replyTo messenger replaces whatever receiver came with the start intent.
				m_ReceiverMessenger = msg.replyTo;
				break;
			case VpnConstants.MSG_UNREGISTER_RECEIVER:
				m_ReceiverMessenger = null;
				break;
			case VpnConstants.MSG_STOP_VPN_SERVICE:
				// the app waits for 5002 (disconnected), as disconnectVPN sends for 6001
				shutDown(VpnConstants.MSG_VPN_DISCONNECTED);
				stopSelf();
				break;
			case VpnConstants.MSG_ADD_APP:
				// Add and delete update mAllowedApp, which exists only after run has established
				// the tunnel, and then reset the detector's table.
				Bundle b = msg.getData();
				ArrayList<String> list = b.getStringArrayList("ALLOWED_APP_LIST");
				mAllowedApp.addApps(list);
				clearAppTable();
				break;

			case VpnConstants.MSG_DELETE_APP:
				b = msg.getData();
				list = b.getStringArrayList("ALLOWED_APP_LIST");
				mAllowedApp.removeApps(list);
				clearAppTable();
				break;

			default:
				super.handleMessage(msg);
			}
		}

	}

	/*
	 * Protects the socket from the tunnel and remembers it for unProtectAll
	 */
	public boolean protect(DatagramSocket sock) {
		// The socket is listed before the platform call, so unProtectAll also closes sockets whose
		// protect call returned false.
		mProtectedDgramSock.add(sock);
		return sVpnServiceWrapper.protect(sock);
	}

	/*
	 * Protects the socket from the tunnel and remembers it for unProtectAll
	 */
	public boolean protect(Socket sock) {
		mProtectedSock.add(sock);
		return sVpnServiceWrapper.protect(sock);
	}

	/**
	 * Synchronized on this, the same monitor as sendMessageToReceiver, so sends from other threads
	 * wait until run returns.
	 */
	@Override
	public synchronized void run() {
		// Cleared only for the 401 case, where no final message is sent.
		boolean sendMessage = true;
		// reported when the setup fails with an unexpected exception
		int msg = VpnConstants.MSG_ERROR_UNEXPECTED;
		try {
			CtxKeyManager ctxKeyManager = null;
			if (mClientCertDetails != null) {
				if ("CERT_TYPE_ON_FILE_SYSTEM"
						.equalsIgnoreCase(mClientCertDetails.mCertType)) {
					ctxKeyManager = initializeFromFileLocation(mClientCertDetails.mCertAlias,
							mClientCertDetails.mCertPassword, mClientCertDetails.mCertFileLocation);
				} else if ("CERT_TYPE_KEY_CHAIN"
						.equalsIgnoreCase(mClientCertDetails.mCertType)) {
					ctxKeyManager = initializeFromKeyChain(mClientCertDetails.mCertAlias);
				}
			}
			CtxTrustManager ctxTrustManager = null;
			// A trust manager is built only when both the store bytes and its password were sent.
			if (mUserAcceptedCertKeyStore != null && mUserAcceptedCertKeyStorePassword != null) {
				ctxTrustManager = getTrustManager(mUserAcceptedCertKeyStore, mUserAcceptedCertKeyStorePassword);
			}

			initializeKeyManagerAndTrustManager(ctxKeyManager, ctxTrustManager);

            // Published before any parameter check, so getInstance already returns this during
            // setup.
            vpnService = this;
            dnsUpdater = new RealDnsListUpdater(getApplicationContext());

            if (TextUtils.isEmpty(mCookie)) {
                Log.e(TAG, "mCookie is null ");
                msg = VpnConstants.MSG_ERROR_INVALID_PARAMS;
                return;
            }

            if (TextUtils.isEmpty(mServerPort)) {
                Log.e(TAG, "mServerPort");
                msg = VpnConstants.MSG_ERROR_INVALID_PARAMS;
                return;
            }
            // a config file given without a profile id is used as is,
            // otherwise the config is fetched from the gateway
            if (mProfileId != -1 || TextUtils.isEmpty(mConfigFilePath)) {
                Log.i(TAG, "Going in backward compatibility mode");

                try {

                    mConfigFilePath = GetConfiguration.getConfigurationFile(
                            sVpnServiceWrapper, mServerAddress, mServerPort,
                            mScheme, mCookie, mUserAgent, Integer.toString(mProfileId));
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                    Log.e(TAG, "Dns error");
                    msg = VpnConstants.MSG_ERROR_DNS;
                    return;
                } catch (SSLException e) {
                    Log.e(TAG, "SSLException caught");
                    msg = VpnConstants.MSG_ERROR_SSLEXCEPTION;
                    return;
                } catch (IOException e1) {
                    Log.e(TAG, "config fetch from network failed");
                    // String.valueOf turns a null message into "null", so the contains checks
                    // cannot throw. Since the fetch did not complete, mConfigFilePath still holds
                    // the intent's path unless 403 replaced it with the saved file. With profile
                    // 3, an intent path "/x/cfg" and a failure "HTTP 500", run goes on with
                    // "/x/cfg".
                    String ex = String.valueOf(e1.getMessage());
                    if (ex.contains("401")) {
                        sendMessage = false;
                        Log.d(TAG, "Cookies are invalid. Message already sent so not sending again");
                    } else if (ex.contains("403")) {
                        mConfigFilePath = FileUtils.getFilePath(sVpnServiceWrapper, mServerAddress, mProfileId);
                    }
                    if (TextUtils.isEmpty(mConfigFilePath)) {
                        Log.e(TAG, "There is no config. Exiting vpn");
                        msg = VpnConstants.MSG_ERROR_GETCONFIG;
                        return;
                    }
                    Log.d(TAG, "loaded the saved config from local file");
                }
            }

            // Also catches a fetch that returned an empty path.
            if (TextUtils.isEmpty(mConfigFilePath)) {
                Log.e(TAG, "No config file found");
                msg = VpnConstants.MSG_ERROR_GETCONFIG;
                return;
            }

            try {
                resolveDNS();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                Log.d(TAG, "Dns error");
                msg = VpnConstants.MSG_ERROR_DNS;
                return;
            }

            byte[] data = FileUtils.read(mConfigFilePath);

            if (null == data) {
                Log.e(TAG, "Failed to read config from file");
                msg = VpnConstants.MSG_ERROR_GETCONFIG;
                return;
            }

            // Parsing is given the resolved gateway address; a parse failure deletes the file, so
            // neither a later start nor the 403 fallback can load it again.
            VPNConfigCommandV16 config = new VPNConfigCommandV16(data,
                    mGatewayIP);
            if (!config.initConfig()) {
                Log.e(TAG, "Failed to parse config");
                FileUtils.delete(mConfigFilePath);
                msg = VpnConstants.MSG_ERROR_INVALIDCONFIG;
                return;
            }

            // Any level other than OFF sets up the logger at that level, while OFF deletes earlier
            // logs from the private log directory.
            Level mDebugLevel = config.getDebugLogLevel();
            if (!mDebugLevel.equals(Level.OFF)) {
                try {
                    VpnLogger.setup(getApplicationContext());
                    VpnLogger.setLevel(mDebugLevel);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                VpnLogger.deleteLogs(getApplicationContext().getDir("CtxLogs", Context.MODE_PRIVATE).getAbsolutePath());
            }

            VpnService.Builder builder = getBuilder();

            List<String> routes = config.getRoutesList();
            if (0 == routes.size()) {
                // route everything except the gateway itself
                long startPoint = RouteHelper.ipToLong(mGatewayIP);
                long endpoint = RouteHelper.ipToLong(MAX_IP);
                List<String> range1 = RouteHelper.ipRangeToCIDRList(0,
                        startPoint - 1);
                config.addRoute(range1);
                List<String> range2 = RouteHelper.ipRangeToCIDRList(
                        startPoint + 1, endpoint);
                config.addRoute(range2);
                routes = config.getRoutesList();
            }

            for (String route : routes) {
                String[] split = route.split("/");
                try {
                    builder.addRoute(split[0], (split.length < 2) ? 0 : Integer.parseInt(split[1]));
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "illegal route " + route);
                }
            }

            builder.setMtu(1500);
            String intIp = null;
            iip = config.getClientIntranetIp();
            // A missing or wildcard configured address is replaced by the next free link-local
            // address.
            if ((null == iip) || (iip.isAnyLocalAddress())) {
                iip = getFreeIp();
                intIp = iip.getHostAddress();
                builder.addAddress(iip, 32);
            } else {
                intIp = iip.getHostAddress();
                builder.addAddress(iip, 32);
            }

            // The cast keeps the low 32 bits of the long, so a value above Integer.MAX_VALUE wraps
            // to a negative int.
            int lintIP = (int) RouteHelper.ipToLong(intIp);

            dnsip = 0;
            // Unless split DNS is local, the next free link-local address becomes the DNS server
            // with its own /32 route, and dnsip records it.
            if (config.getSplitDns() != VPNConfiguration.VPN_FLAG_DNS_SPLIT_LOCAL) {
                InetAddress address = getFreeIp();
                builder.addDnsServer(
                        address);
                builder.addRoute(address, 32);
                dnsip = (int) RouteHelper
                        .ipToLong(address.getHostAddress());

            }

            try {
                // Each of the three caught exceptions leaves mInterface null, as does establish
                // when the app has not been prepared as a VPN; both cases are reported as
                // MSG_ERROR_INTERFACE_CREATION.
                mInterface = builder.setSession(mServerAddress)
                        .setConfigureIntent(mConfigureIntent).establish();
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Could not create interface " + e.getLocalizedMessage());
            } catch (IllegalStateException e) {
                Log.d(TAG, "Could not create interface " + e.getLocalizedMessage());
            } catch (SecurityException e) {
                Log.d(TAG, "Could not create interface " + e.getLocalizedMessage());
            }

            if (null != mInterface) {

                ConnectionParameters connPara = new ConnectionParameters(
                        mGatewayIP, mServerAddress, mServerPort, mScheme, mCookie, mUserAgent);
                TrafficPolicyEngine trafficEngine = new TrafficPolicyEngine(
                        connPara, config.getTruncateFixFlag(),
                        config.getSuffixList(), config.getSplitDns(),
                        mExcludeHash);

                // The attach calls below link the handlers: producer to appDetector and
                // tcphandler, appDetector to udph and the TCP adapter, udph to mux to
                // packetWriter, and tcphandler to packetWriter and the app adapter. All links are
                // made before any handler is activated.
                producer = new PacketProducer(mInterface);

                mAllowedApp = new AllowedApp(mAllowedList,
                        getApplicationContext());

                appDetector = new Appdetector(trafficEngine, mAllowedApp);

                packetWriter = new PacketWriter(mInterface);

                Adapter app_adapter = new Adapter(appDetector);

                udph = new UDPSend(connPara, config.getTruncateFixFlag(), mExcludeHash);

                tcphandler = new TcpHandler(connPara);

                Adapter tcp_adapter = new Adapter(tcphandler);

                mux = new MuxHeader(lintIP, connPara);

                listener = new TcpListener(intIp);
                try {
                    ConnectionStack.Initialize();

                } catch (Exception e) {
                    Log.d(TAG,
                            "ConnectionStack Initialize error "
                                    + e.getMessage());

                }
                // The listener, bound to the client address, starts on its own thread before the
                // other handlers are activated.
                new Thread(listener).start();
                producer.attach1(appDetector);
                producer.attach2(tcphandler);

                appDetector.attach1(udph);
                appDetector.attach2(tcp_adapter);

                udph.attach1(mux);
                mux.attach1(packetWriter);
                tcphandler.attach1(packetWriter);
                tcphandler.attach2(app_adapter);

                producer.activate();
                appDetector.activate();
                udph.activate();
                packetWriter.activate();
                mux.activate();
                tcphandler.activate();

                // Connectivity changes notify dnsUpdater; shutDown removes all observers and
                // unregisters the receiver again.
                ConnectivityReceiver crl = ConnectivityReceiver.getInstance();
                crl.registerReceiver(getApplicationContext());

                crl.addObserver(dnsUpdater);

                msg = VpnConstants.MSG_VPN_ESTABLISHED;
            } else {
                msg = VpnConstants.MSG_ERROR_INTERFACE_CREATION;
                return;
            }
        } finally {
            // Runs on every return and exception: an established tunnel sends its message
            // directly, any other code goes through disconnectVPN, and the 401 case sends nothing.
            // An empty cookie, for example, sends MSG_ERROR_INVALID_PARAMS and stops the service.
            if (sendMessage) {
                if (msg == VpnConstants.MSG_VPN_ESTABLISHED) {
                    Log.d(TAG, "exiting run and vpn established");
                    sendMessageToReceiver(msg);
                } else {
                    Log.d(TAG, "exiting run and sending a disconnect message");
                    disconnectVPN(msg);
                }
            } else
				Log.d(TAG, "exiting run without sending a message");
		}

	}

	/*
	 * Call from any thread to send msg to CR if it is connected
	 */
	public synchronized void sendMessageToReceiver(int what) {
		// Only MSG_VPN_ESTABLISHED carries replyTo, and arg2 always carries the process id. A dead
		// receiver clears the messenger and triggers a stop, whose own message is then only logged
		// because the messenger is null.
		Log.d(TAG, "sending msg to CR : " + what);
		if (null != m_ReceiverMessenger) {
			try {
				Message msg;
				msg = Message.obtain(null, what);
				if (VpnConstants.MSG_VPN_ESTABLISHED == what)
					msg.replyTo = m_VpnMessenger;
				msg.arg2 = android.os.Process.myPid();
				m_ReceiverMessenger.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "Receiver is dead");
				m_ReceiverMessenger = null;
				disconnectVPN(VpnConstants.MSG_STOP_VPN_SERVICE);
			}
		} else
			Log.e(TAG, "m_ReceiverMessenger is null " + what);
	}

	/*
	 * setter
	 */
	public void setVpnService(VpnService service) {
		// Must be called before onStartCommand, since every platform call goes through this field.
		sVpnServiceWrapper = service;
	}

	/*
	 * Tears down the tunnel and its handlers, notifies the CR and exits the
	 * process
	 */
	protected void shutDown(int msg) {
		// The handlers stop in a fixed order: udph, mux, listener, producer, packetWriter, the
		// connection stack, the interface, appDetector, tcphandler, then the connectivity
		// observers. The message is sent after stopSelf, and System.exit then ends the process, so
		// code after a shutDown call runs only when no interface existed.
		Log.d(TAG, "Shutingdown the vpnservice");
		// without an established interface there is nothing to tear down
		if (null == mInterface) {
			vpnService = null;
		} else {
			udph.shutDown();
			mux.shutDown();
			listener.shutDown();
			producer.shutDown();
			packetWriter.shutDown();
			try {
				ConnectionStack.shutDown();

			} catch (Exception e) {
				Log.d(TAG,
						"ConnectionStack shutdown error " + e.getMessage());
			}
			try {
				mInterface.close();
				mInterface = null;
			} catch (IOException e) {
			}
			appDetector.shutDown();
			tcphandler.shutDown();

			ConnectivityReceiver.getInstance().deleteObservers();
			ConnectivityReceiver.getInstance().unregisterReceiver(getApplicationContext());

			stopSelf();
			sendMessageToReceiver(msg);
			vpnService = null;
			System.exit(0);
		}
	}

	/*
	 * Closes all sockets that were protected through this service
	 */

	public void unProtectAll() throws IOException {
		// Closes every remembered datagram and stream socket, then empties both lists; an
		// IOException from a stream socket close leaves the method before the lists are cleared.
		Log.d(TAG, "Got total protected sockets : " + mProtectedSock.size() + " and Datagram size : "
				+ mProtectedDgramSock.size());
		for (DatagramSocket s : mProtectedDgramSock) {
			Log.d(TAG, "closed datagram");
			s.close();
		}
		for (Socket s : mProtectedSock) {
			Log.d(TAG, "closed datagram");
			s.close();
		}
		mProtectedDgramSock.clear();
		mProtectedSock.clear();
	}

	/**
	 * Holds the certificate values from the start intent until run picks the key source; the
	 * password array is kept as received.
	 */
	private class ClientCertDetails {
		String mCertType;
		String mCertAlias;
		String mCertFileLocation;
		char[] mCertPassword;

		public ClientCertDetails(String certType, String certAlias, char[] certPassword, String certLocation) {
			mCertType = certType;
			mCertAlias = certAlias;
			mCertFileLocation = certLocation;
			mCertPassword = certPassword;
		}
	}
}

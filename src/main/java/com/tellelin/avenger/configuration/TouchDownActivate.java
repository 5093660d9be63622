package com.tellelin.avenger.configuration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.garravel.android.aidl.CommandBase;
import com.garravel.android.aidl.RegisterRequest;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.tdi.TdiService;

/**
 * Queues a request for Touch Down's Intent Agent and registers with the agent, passing on the configuration
 * parameters for Touch Down.
 * 
 */
public class TouchDownActivate {

	/**
	 * Every request ID is one more than the one before, starting at CONFIGURE = 0: CORP_WIPE = 1,
	 * POLICIES = 2, SETTINGS = 3, GET_SETTINGS = 4, CONF_PASSWORD = 5. They are not final, so a
	 * later change to one does not shift the others.
	 */
	Logger logger = Logger.getLogger(this.getClass());

	private String email = "";
	private String userId = "";
	private String password = "";
	private String domaine = "";
	private String server = "";
	private String certB64 = "";
	private String certPass = "";
	private String certId = "";
	private String useCert = "";
	
	private Context ctx = null;
	private String xmlPolicies;
	private String xmlSettings;

	public static Long reference;

	public static String getSettings = null;

	// Request ID
	public static int CONFIGURE = 0;
	public static int CORP_WIPE = CONFIGURE + 1;
	public static int POLICIES = CORP_WIPE + 1;
	public static int SETTINGS = POLICIES + 1;
	public static int GET_SETTINGS = SETTINGS + 1;
	public static int CONF_PASSWORD = GET_SETTINGS + 1;

	
	public static final String PREFS_CONN = "FileConn";

	/**
	 * Queues the given request and registers with the agent.
	 * 
	 * @param ctx
	 *            Context - Application context
	 * @param request
	 *            Request ID
	 */
	public TouchDownActivate(Context ctx, int request) {

		this.ctx = ctx;
		logger.d("messagePool add");
		// The request is queued before register(). If no agent package is installed, register()
		// removes an entry from the pool again.
		KernelService.messagePool.add(request);

		// Send register request

		register();
	}

	/**
	 * Queues a configuration request and registers with the agent.
	 * 
	 * @param userId
	 *            String - User id
	 * @param password
	 *            String - password
	 * @param domaine
	 *            String - Domaine
	 * @param server
	 *            String - Exchange server adresse
	 * @param ctx
	 *            Context - Application context
	 * @param referenceApp
	 *            Application Reference
	 */
	public TouchDownActivate(String useCert, String email, String userId, String password, String domaine, String server,
			Context ctx, Long referenceApp, String policies, String settings, String certPass, String certB64, String certId) {

		logger.d("messagePool add Configure");
		KernelService.messagePool.add(CONFIGURE);

		this.userId = userId;
		this.email = email;
		this.domaine = domaine;
		this.password = password;
		this.server = server;
		this.certB64 = certB64;
		this.certPass = certPass;
		this.certId = certId;
		this.useCert = useCert;
		this.xmlPolicies = policies;
		this.xmlSettings = settings;
		// reference is static, so each configuration overwrites it. The request-only constructor
		// leaves it as it was, possibly null.
		reference = referenceApp;
		this.ctx = ctx;
		// Send register request

		register();
	}


	protected void register() {

		logger.d("register()");

		RegisterRequest req = new RegisterRequest();

		// Get agent package name
		req.agentPackageName = getTDPackageName(ctx);

		if (req.agentPackageName == null) {
			logger.d("TouchDown package not found on device");
			logger.d("messagePool remove");
			// With no agent installed, nothing is registered or handed over. Instead, a status-1
			// XML_CONFIG response is sent against the static reference.
			KernelService.messagePool.remove(0);

			new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, reference);
			return;
		}

		// The agent package depends on which variant is installed, but the service class name is
		// the same for all of them.
		req.agentServiceClassName = "com.garravel.android.aidl.MDMAgentService";

		// Get client package name where the service to which the agent has to send a response
		req.clientPackageName = ctx.getPackageName();

		// Get client service name where the service to which the agent has to send a response
		req.clientServiceClassName = "com.tellelin.avenger.tdi.TdiService";

		// Set it as not to be a response to a previous REGISTER request
		req.isResponse = 0;

		// Set the name of your application
		req.clientName = "Tellelin";

		// Send the request to the agent
		TdiService.sendRegistrationCommand(ctx, req);

		// Set config params for TouchDown
		CommandBase.email = email;
		CommandBase.userId = userId;
		CommandBase.password = password;
		CommandBase.domaine = domaine;
		CommandBase.server = server;
		CommandBase.certPassword = certPass;
		CommandBase.certificat = certB64;
		CommandBase.certId = certId;
		CommandBase.useCert = useCert;
		
		// Only a certificate paired with an empty password gets the single space. An empty
		// password with no certificate stays empty.
		if(password.equals("") && !certB64.equals("")){
			// A certificate without password gets a blank password
			CommandBase.password = " ";
		}
		
		// These are handed over only after registration is sent. With the request-only
		// constructor, CommandBase gets the "" defaults and both XML fields get null.
		TdiService.xmlPolicies = this.xmlPolicies;
		TdiService.xmlSettings = this.xmlSettings;

	}

	/**
	 * Retrieves the package name of the installed Touchdown variant, or null if none is installed
	 */
	public static String getTDPackageName(Context ctx) {

		// Get package info
		PackageInfo pi = null;

		try {
			// Variants are probed in a fixed order and the first installed one wins.
			// NameNotFoundException only means "try the next one".
			pi = ctx.getPackageManager().getPackageInfo("com.nitrodesk.droid20.nitroid", 0);
		} catch (PackageManager.NameNotFoundException nnfe) {
		}

		if (pi == null) {

			try {
				pi = ctx.getPackageManager().getPackageInfo("com.nitrodesk.nd3lm.nitroid", 0);
			} catch (PackageManager.NameNotFoundException nnfe) {
			}

			if (pi == null) {

				try {
					pi = ctx.getPackageManager().getPackageInfo("com.nitrodesk.mi.nitroid", 0);
				} catch (PackageManager.NameNotFoundException nnfe) {
				}

				if (pi == null) {
					try {
						pi = ctx.getPackageManager().getPackageInfo("com.nitrodesk.honey.nitroid", 0);
					} catch (PackageManager.NameNotFoundException nnfe) {
					}
				}

			}
		}

		// Null when none of the four packages is installed, which register() treats as no agent
		// present.
		if (pi != null) {
			return pi.packageName;
		} else {
			return null;
		}

	}

}

/*
 * Runs a bound Android service through which an external agent app registers over AIDL and then
 * receives XML commands from this client. The agent binds, calls doRegister, and once its package
 * is checked by signing signature and caller uid, the request is kept in the static reg. The
 * static sendCommand uses reg to bind back to the agent's service with each XML command, holding
 * one binding at a time in mConnection. configComplete with the expected correlation id records a
 * certificate fingerprint, sends xmlPolicies and moves the pending KernelService.messagePool entry
 * from CONFIGURE to POLICIES. When registration is missing or fails, pending agent-related pool
 * entries are dropped and their failure effects applied.
 */
package com.tellelin.avenger.tdi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvaro.work.log.Logger;
import com.garravel.android.aidl.CommandBase;
import com.garravel.android.aidl.CommandRegister;
import com.garravel.android.aidl.IMDMClientService;
import com.garravel.android.aidl.MDMAgentServiceConnection;
import com.garravel.android.aidl.RegisterRequest;
import com.garravel.android.aidl.ServiceResponse;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.configuration.MDMUtils;
import com.tellelin.avenger.configuration.TouchDownActivate;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Code for communicating with the TouchDown agent
 */
public class TdiService extends Service {
    protected final static String PACKAGE_NITRODESK_TOUCHDOWN_1x = "com.nitrodesk.nitroid";
    protected final static String SIGNATURE_NITRODESK_TOUCHDOWN_1x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";
    protected final static String PACKAGE_NITRODESK_TOUCHDOWN_2x = "com.nitrodesk.droid20.nitroid";
    protected final static String SIGNATURE_NITRODESK_TOUCHDOWN_2x = "308201e53082014ea00302010202044bfb593f300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3130303532353034353934335a170d3131303532353034353934335a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b9b49b228fe17344704902ac19d927d59b240f5fc0ca4cd94349ef7e0ec2ffff129fd55661905425bbed9f645937ff648a67199fc6997c1fe7cf8d44bdb935bdd220e98ea6f4cecb314775a18aed495d7774bcc373773d83ac77635d301c725f9556d8e057c385d43bcfa2f4ef78e31d7db21dcc6b427a65ef041e1ff4243eb30203010001300d06092a864886f70d0101050500038181002923559617c392b025c6ad0b8c0737899fb2be7b7f9cc196165ec9a6ac1d05881e62b2e92aaa9fdd89fe72877b2028a03b5597132c1d1d72866a739674df1461883b6ff7196915918576d1c7c6b861d79eb5663715bc7c84789b56145b8df3bd124e593ba905dff153b74d98620f23897863f05faf66bb6cc8384cdcee694085";

    /**
     * Last accepted registration, null until doRegister succeeds; sendCommand sends nothing to the
     * agent while it is null.
     */
    static RegisterRequest reg = null;
    public static String cachedXML = null;
    static Logger logger = Logger.getLogger("TdiService"); 
    public static String xmlPolicies = null;
	public static String xmlSettings = null;
	
    /**
     * The single current binding to the agent; each send unbinds the previous one before replacing
     * it.
     */
    static MDMAgentServiceConnection mConnection = null;

    /**
     * Binder handed to every client in onBind; its methods run on binder threads, so
     * Binder.getCallingUid() there is the remote caller's uid.
     */
    private final IMDMClientService.Stub mBinder = new IMDMClientService.Stub() {
        public ServiceResponse doRegister(RegisterRequest request) throws RemoteException {
            ServiceResponse resp;
            logger.d("Received Registration service call from :" + request.agentPackageName);

            // Both checks are needed: the first proves the named package is installed with an
            // accepted signature, the second that the caller's uid really owns that package, so
            // another app cannot pass by sending that name.
            if (validatePackageName(getApplicationContext(), request.agentPackageName) && isCallingPackage(request.agentPackageName)) {
                resp = new ServiceResponse(0, "Registration done");
                // reg is the caller's request object itself, so the changes below also change what
                // later sendCommand calls use for the intent.
                reg = request;
                logger.d("Signature validated");
                // An isResponse of 0 marks a first registration, which is answered by binding back
                // with isResponse set to 1 and a fixed client name; a request that already has
                // isResponse set is stored as it comes.
                if (reg.isResponse == 0) {
                    reg.isResponse = 1;
                    reg.clientName = "MDMTDClient";
                    TdiService.sendRegistrationCommand(getApplicationContext(), reg);
                }
                // After a successful registration the client at once asks the agent for its
                // policies.
                String configxml = MDMUtils.getGetPoliciesXML();
				TdiService.sendCommand(getApplication().getApplicationContext(),configxml);			
            } else {
                resp = new ServiceResponse(1, "Signature check failed");
                logger.e("Signature validation failed");
    			// n is the pool size before the loop, so each original entry is examined once at
    			// the head: entries of agent-related kinds are removed with their failure effect,
    			// others rotate to the tail. Example: [CONFIGURE, X, CORP_WIPE] becomes [X,
    			// CORP_WIPE], then [CORP_WIPE, X], then [X].
    			for(int i=0, n=KernelService.messagePool.size() ; i<n ; i++)
    			{
    				if((KernelService.messagePool.get(0) == TouchDownActivate.CONFIGURE) || (KernelService.messagePool.get(0) == TouchDownActivate.POLICIES) || (KernelService.messagePool.get(0) == TouchDownActivate.SETTINGS))
    				{
    					 Response response = new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
    					 logger.d("messagePool remove");
    					 KernelService.messagePool.remove(0);
    				}
    				else if(KernelService.messagePool.get(0) == TouchDownActivate.CORP_WIPE)
    				{
    					logger.w("Failed to remove Touchdown data");
    					// A wipe that cannot reach the agent is still marked done, after a
    					// warning, so it is not left waiting.
    					KernelService.touchdownWipedone = true;
    					logger.d("messagePool remove");
    					KernelService.messagePool.remove(0);
    				}
    				else if(KernelService.messagePool.get(0) == TouchDownActivate.GET_SETTINGS)
    				{
    					// GET_SETTINGS ends with an empty settings string rather than a reply from
    					// the agent.
    					TouchDownActivate.getSettings = "";
    					logger.d("messagePool remove");
    					KernelService.messagePool.remove(0);
    				}
    				else
    				{
    					// Moving the entry to the tail keeps entries unrelated to the agent, in
    					// their original order, once all n turns are done.
    					KernelService.messagePool.add(KernelService.messagePool.remove(0));
    				}
    			}                
            }
            return resp;
        }

        public ServiceResponse configComplete(String configCorrelationID) throws RemoteException {
            ServiceResponse resp = new ServiceResponse(0, "Configuration complete request");

            logger.d("Configuration completed :" + configCorrelationID);
            // Only a reply to the last configuration sent counts; any other id drains the pool as
            // if the agent were unavailable.
            if (MDMUtils.lastCorrelationID.equals(configCorrelationID)) {
                logger.d("send command xml polices");
                try{
                	// The fingerprint stored is the Base64 of a SHA-1 digest: of the signed
                	// encoding from Cert.getCertSignEncod when that is not null, otherwise of the
                	// raw decoded client certificate, which is an empty array when
                	// CommandBase.certificat is null.
                	MessageDigest md = MessageDigest.getInstance("SHA-1");
                	byte  clientCert[];
                	if(CommandBase.certificat!=null)
                		clientCert = Base64.decode(CommandBase.certificat);
                	else
                		clientCert = new byte[0];
                      byte[] encodedSignedCert = Cert.getCertSignEncod(clientCert,CommandBase.certPassword);
                	// Any earlier inventory entry for this certificate id goes through
                	// checkCertRemove before the new entry is added.
                	CertificateInventory.checkCertRemove(getApplication().getApplicationContext(),CommandBase.certId);
                      if(encodedSignedCert !=null){
                    	  CertificateInventory.add(KernelService.getContext(), new CertificateInventoryEntry(CertificateInventoryEntry.CERT_TOUCHDOWN,CommandBase.certId, Base64.encodeBytes(md.digest(encodedSignedCert))));
                      } else {
                    	  CertificateInventory.add(getApplication().getApplicationContext(), new CertificateInventoryEntry(CertificateInventoryEntry.CERT_TOUCHDOWN,CommandBase.certId, Base64.encodeBytes(md.digest(clientCert))));

                      }
                }catch (NoSuchAlgorithmException ex) {
					// A digest or decoding failure is only printed; the policies below are still
					// sent.
					ex.printStackTrace();
                }catch (IOException ex) {
					ex.printStackTrace();
				}
                sendCommand(getApplication().getApplicationContext(),xmlPolicies);  
    			// Only the first CONFIGURE entry is removed, the break stopping the scan, and
    			// POLICIES is then appended so the pool reflects the next stage.
    			for(int i=0 ; i<KernelService.messagePool.size() ; i++)
    			{
    				if(KernelService.messagePool.get(i) == TouchDownActivate.CONFIGURE)
    				{
    					logger.d("messagePool remove");
    					KernelService.messagePool.remove(i);
    					break;
    				}
    			}
				logger.d("messagePool add");
    			KernelService.messagePool.add(TouchDownActivate.POLICIES);
            }
            
            else
            {
    			// Same drain as in doRegister: each original entry is handled once at the head, as
    			// traced there.
    			for(int i=0, n=KernelService.messagePool.size() ; i<n ; i++)
    			{
    				if((KernelService.messagePool.get(0) == TouchDownActivate.CONFIGURE) || (KernelService.messagePool.get(0) == TouchDownActivate.POLICIES) || (KernelService.messagePool.get(0) == TouchDownActivate.SETTINGS))
    				{
    					 Response response = new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
    					 logger.d("messagePool remove");
    					 KernelService.messagePool.remove(0);
    				}
    				else if(KernelService.messagePool.get(0) == TouchDownActivate.CORP_WIPE)
    				{
    					logger.w("Failed to remove Touchdown data");
    					KernelService.touchdownWipedone = true;
    					logger.d("messagePool remove");
    					KernelService.messagePool.remove(0);
    				}
    				else if(KernelService.messagePool.get(0) == TouchDownActivate.GET_SETTINGS)
    				{
    					TouchDownActivate.getSettings = "";
    					logger.d("messagePool remove");
    					KernelService.messagePool.remove(0);
    				}
    				else
    				{
    					KernelService.messagePool.add(KernelService.messagePool.remove(0));
    				}
    			}                
            }
         return resp;
        }

		public ServiceResponse doCommand(String commandXML) throws RemoteException 
		{
            return null;
            
        }




        // Returns at once; the cached XML goes out from a separate thread about one second later.
        public ServiceResponse requestConfig() throws RemoteException {
            ServiceResponse resp = new ServiceResponse(0, "Request Configuration request");

            logger.d("request Config received.");

            // Send the cached XML after a short delay
            Thread t = new Thread() {
                public void run() {
                   // An interrupt only cuts the wait short; cachedXML is still sent.
                   try { // Sleep about 1 second
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {}
                    
                    sendCommand(TdiService.this.getApplicationContext(), cachedXML);
                }
            };
           t.start();
            return resp;
        }

    };

    /**
     * Any intent gets the same binder; the calls themselves do the caller checks.
     */
    @Override
    public IBinder onBind(Intent intent) {
        logger.d("Received Client service BIND request");
        return mBinder;
    }

    /**
     * Unbinds any earlier connection, ignoring errors such as it no longer being bound, then binds
     * explicitly to the agent's named service with the registration command attached to the new
     * connection.
     */
    public static void sendRegistrationCommand(Context ctx, RegisterRequest req) {
        if (mConnection != null) {
            try {
                ctx.unbindService(mConnection);
            } catch (Exception e) {}
        }

         // Send registration response
         CommandRegister regcmd = new CommandRegister(req);
         mConnection = new MDMAgentServiceConnection(regcmd);
         // The intent action is the request's client name and the explicit class names the agent
         // service; BIND_AUTO_CREATE starts that service if it is not running.
         Intent intent = new Intent(req.clientName);
         intent.setClassName(req.agentPackageName, req.agentServiceClassName);
         ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Requires a prior successful registration; without one no binding is made and pending
     * agent-related pool entries are dropped as in doRegister.
     */
    public static void sendCommand(Context ctx, String commandXML) {
        if (reg == null) {
			logger.e("MDM Client not yet connected to agent, need a registration to come in");   
			for(int i=0, n=KernelService.messagePool.size() ; i<n ; i++)
			{
				if((KernelService.messagePool.get(0) == TouchDownActivate.CONFIGURE) || (KernelService.messagePool.get(0) == TouchDownActivate.POLICIES) || (KernelService.messagePool.get(0) == TouchDownActivate.SETTINGS))
				{
					 Response response = new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
					 logger.d("messagePool remove");
					 KernelService.messagePool.remove(0);
				}
				else if(KernelService.messagePool.get(0) == TouchDownActivate.CORP_WIPE)
				{
					logger.w("Failed to remove Touchdown data");
					KernelService.touchdownWipedone = true;
					logger.d("messagePool remove");
					KernelService.messagePool.remove(0);
				}
				else if(KernelService.messagePool.get(0) == TouchDownActivate.GET_SETTINGS)
				{
					TouchDownActivate.getSettings = "";
					logger.d("messagePool remove");
					KernelService.messagePool.remove(0);
				}
				else
				{
					KernelService.messagePool.add(KernelService.messagePool.remove(0));
				}
			}
        }
        else {
            if (mConnection != null) {
                try {
                    ctx.unbindService(mConnection);
                } catch (Exception e) {}
            }

            // Each command gets a fresh connection object wrapping the XML, built from the stored
            // registration's client name, package and service class.
            CommandBase cmdobj = new CommandBase(commandXML);
            mConnection = new MDMAgentServiceConnection(cmdobj);
            Intent intent = new Intent(reg.clientName);
            intent.setClassName(reg.agentPackageName, reg.agentServiceClassName);
            ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * A null name is rejected before any package lookup.
     */
    protected boolean validatePackageName(Context ctx, String agentPackageName) {
    	return agentPackageName != null && validatePackage(ctx, agentPackageName);
    }

    /**
     * Several packages can share one uid, so a match on any of them passes; a null list from the
     * package manager fails.
     */
    private boolean isCallingPackage(String packageName) {
    	String[] pkgs = getPackageManager().getPackagesForUid(Binder.getCallingUid());
    	if (pkgs == null) return false;
    	for (String p : pkgs) {
    		if (p.equals(packageName)) return true;
    	}
    	return false;
    }

	/**
	 * Compares only the first signing signature, as a character string; any exception, such as a
	 * package that is not installed or an empty signature array, yields false.
	 */
	public static boolean validatePackage(Context ctx, String packageName) {
	       boolean good = false;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature s[] = pi.signatures;
            String signature = s[0].toCharsString();
            good = validatePackage(packageName, signature);
		} catch (Exception e) {
		}
        return good;
    }

    /**
     * Passes only for one of the two fixed package names paired with its own signature constant.
     */
    private static boolean validatePackage(String packageName, String signature) {
        return (packageName.equals(PACKAGE_NITRODESK_TOUCHDOWN_1x) && signature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_1x)) ||
               (packageName.equals(PACKAGE_NITRODESK_TOUCHDOWN_2x) && signature.equals(SIGNATURE_NITRODESK_TOUCHDOWN_2x));
    }
}

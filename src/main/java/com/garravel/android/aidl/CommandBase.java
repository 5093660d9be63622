/*
 * Drives TouchDown email setup, wipe and settings fetches by sending XML commands to an MDM agent
 * over a binder and reacting to each reply. runCommand sends the XML held by the instance. A
 * failed or unreachable call drains entries from the head of the shared KernelService.messagePool
 * and returns false. A successful call hands the reply to commandResponse. commandResponse and
 * performConfiguration choose the next step from the tag at the tail of that pool, pop it, send
 * the next command through TdiService and often push the tag of the step that follows. Credentials
 * and certificate data are read from public static fields shared by all instances.
 */
package com.garravel.android.aidl;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.certificate.CertificateInventory;
import com.tellelin.avenger.certificate.CertificateInventoryEntry;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.configuration.MDMUtils;
import com.tellelin.avenger.configuration.TouchDownActivate;
import com.tellelin.avenger.samsungmdm.Apps;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.tdi.TdiService;
import com.tellelin.avenger.xml.ParsingXML;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Each instance wraps one command XML string; all other state is static and shared with
 * KernelService and TouchDownActivate.
 */
public class CommandBase {
    String mCommandXML = null;

    public static final String PREFS_CONN = "FileConn";
    /**
     * useCert is compared against "0" and "1"; certId keys the TouchDown entry in the certificate
     * inventory.
     */
    public static String useCert, certId;

    public static String email = "";
    public static String userId = "";
    public static String password = "";
    public static String domaine = "";
    public static String server = "";

    /**
     * certificat is Base64 text that is decoded before hashing; certPassword is passed with it to
     * Cert.getCertSignEncod and into the configuration XML.
     */
    public static String certPassword = "";
    public static String certificat = "";

    static Logger logger = Logger.getLogger("CommandBase");

    public CommandBase(String commandXML){
        mCommandXML = commandXML;
    }

    /**
     * Sends the command XML to the MDM agent service, synchronized on the binder.
     *
     * @return true if command succeeded
     */
    public boolean runCommand(IBinder inBinder){
        // Locking on the binder object means commands sent from this class through the same binder
        // run one at a time.
        synchronized(inBinder){
            try
            {
                IMDMAgentService service = IMDMAgentService.Stub.asInterface(inBinder);
                // doCommand is a remote call; a failing agent surfaces as RemoteException, which
                // is handled below with the same pool draining used for a nonzero code.
                ServiceResponse response = service.doCommand(mCommandXML);
                if (response == null){
                    logger.d("MDM Agent command response : null");
                    return false;
                }

                logger.d("MDM Agent command response : "+response.getResponseCode()+":"+response.getResponseMessage());
                // Any nonzero response code is a failure; the pending TouchDown steps are
                // abandoned, and configuration steps are reported back with status 1.
                if(response.getResponseCode()!=0){
                    logger.d("Failed");
                    // On this path the draining runs only when shtp exists; otherwise the pool is
                    // left untouched.
                    if (KernelService.shtp != null){
                        for(int i=0;i<KernelService.messagePool.size();i++){
                            // Each pass examines index 0, the oldest entry, and removes it when it
                            // is a configuration, wipe or settings-fetch step; other tags are left
                            // in place.
                            if (KernelService.messagePool.get(0) == TouchDownActivate.CONFIGURE || KernelService.messagePool.get(0) == TouchDownActivate.POLICIES || KernelService.messagePool.get(0) == TouchDownActivate.SETTINGS ){
                                // Status 1 on XML_CONFIG marks the configuration as failed, as
                                // opposed to the 0 sent when the SETTINGS step completes.
                                new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
                                logger.d("messagePool remove");
                                KernelService.messagePool.remove(0);
                            }else if (KernelService.messagePool.get(0) == TouchDownActivate.CORP_WIPE){
                                logger.w("Failed to remove Touchdown data");
                                // touchdownWipedone is set on failure as well as on success, so
                                // the wipe step counts as finished either way.
                                KernelService.touchdownWipedone = true;
                                logger.d("messagePool remove");
                                KernelService.messagePool.remove(0);
                            }else if (KernelService.messagePool.get(0) == TouchDownActivate.GET_SETTINGS){
                                // A failed settings fetch leaves getSettings empty, while a
                                // successful one stores the reply text in commandResponse.
                                TouchDownActivate.getSettings = "";
                                logger.d("messagePool remove");
                                KernelService.messagePool.remove(0);
                            }
                        }
                    }
                    return false;
                }
                logger.d("Success");
                // commandResponse indexes the last pool entry, so it must not run on an empty
                // list; an empty pool means no step is waiting on this reply.
                if (KernelService.messagePool.size() > 0){
                    commandResponse(response.getResponseMessage());
                }
                return true;
            }catch(RemoteException ex){
                logger.e("MDM Agent command exception:"+ex.getMessage());
                // The same drain as above, but without the shtp check.
                for(int i=0;i<KernelService.messagePool.size();i++){
                    if (KernelService.messagePool.get(0) == TouchDownActivate.CONFIGURE || KernelService.messagePool.get(0) == TouchDownActivate.POLICIES || KernelService.messagePool.get(0) == TouchDownActivate.SETTINGS ){
                        new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
                        logger.d("messagePool remove");
                        KernelService.messagePool.remove(0);
                    }else if (KernelService.messagePool.get(0) == TouchDownActivate.CORP_WIPE){
                        logger.w("Failed to remove Touchdown data");
                        KernelService.touchdownWipedone = true;
                        logger.d("messagePool remove");
                        KernelService.messagePool.remove(0);
                    }else if (KernelService.messagePool.get(0) == TouchDownActivate.GET_SETTINGS){
                        TouchDownActivate.getSettings = "";
                        logger.d("messagePool remove");
                        KernelService.messagePool.remove(0);
                    }
                }
            }
            // Reached only after a RemoteException, since both the success path and the error-code
            // path return inside the try.
            return false;
        }
    }

    /**
     * Routes a successful reply by the tag at the tail of messagePool, the most recently pushed
     * step. The exception is any reply starting with the GetPolicies header, which goes to
     * performConfiguration whatever the tail is, unless the tail is GET_SETTINGS. Precondition:
     * the pool is non-empty.
     */
    private void commandResponse(String commandResponse){
        logger.d("commandResponse "+KernelService.messagePool.size()+" message "+KernelService.messagePool.get(KernelService.messagePool.size()-1));
        if(KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.GET_SETTINGS){
            logger.d("messagePool remove ");
            KernelService.messagePool.remove(KernelService.messagePool.size()-1);
            TouchDownActivate.getSettings = commandResponse;
        }
        else if(commandResponse.startsWith("<?xml version='1.0' encoding='utf-8'?><GetPolicies>")){
            ParsingXML parseur = null;
            parseur = new ParsingXML(commandResponse);
            parseur.read(KernelService.getContext());
            // getNom and getValeur return parallel lists of element names and values from the
            // parsed policies.
            performConfiguration(parseur.getNom(), parseur.getValeur());
        }
        else if(KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.CORP_WIPE){
            logger.d("messagePool remove");
            KernelService.messagePool.remove(KernelService.messagePool.size()-1);
            // The pop and counter decrement happen before the uninstall, so they stand even if
            // uninstalling throws.
            KernelService.cptXmlAndActionTDStillCurrent--;
            CertificateInventory.clear(KernelService.getContext(), "touchdownEmailConfig");
            Context context = KernelService.getContext();
         // Remove the TouchDown application
            if(Check.haveSamsungAPI(context)){
                try{
                    String packageName = TouchDownActivate.getTDPackageName( context );
                    if (Apps.isManaged(context, packageName)){
                        Apps.uninstall(context, packageName, false);
                    }
                }catch(Exception e){
                    logger.w("", e);
                }
            }else if(com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(context)){
                try{
                    String packageName = TouchDownActivate.getTDPackageName( context );
                    if (com.tellelin.avenger.amazonmdm.Apps.isManaged(context, packageName)){
                        com.tellelin.avenger.amazonmdm.Apps.uninstall(context, packageName);
                    }
                }catch(Exception e){
                    logger.w("", e);
                }
            }
            logger.d("Touchdown data removed");
            KernelService.touchdownWipedone = true;
        }
        else if(KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.POLICIES){
            logger.d("messagePool remove");
            KernelService.messagePool.remove(KernelService.messagePool.size()-1);
            logger.d("send command xml settings");
            TdiService.sendCommand(KernelService.getContext(), TdiService.xmlSettings);
            logger.d("messagePool add");
            KernelService.messagePool.add(TouchDownActivate.SETTINGS);
        }
        else if(KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.SETTINGS){
            logger.d("messagePool remove");
            KernelService.messagePool.remove(KernelService.messagePool.size()-1);
            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, TouchDownActivate.reference, true);
        }
        else if(KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.CONF_PASSWORD){
            logger.d("send command xml polices");
            logger.d("messagePool remove");
            KernelService.messagePool.remove(KernelService.messagePool.size()-1);
            logger.d("messagePool add");
            // The policies command is sent and POLICIES pushed before the certificate work, so a
            // certificate exception below does not stall the chain.
            TdiService.sendCommand(KernelService.getContext(), TdiService.xmlPolicies);
            KernelService.messagePool.add(TouchDownActivate.POLICIES);

            try {
                // The digest becomes the certificate fingerprint stored in the inventory. It is
                // taken over the signing-certificate encoding when Cert returns one, otherwise
                // over the raw decoded bytes, and is then Base64-encoded.
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] in = new byte[0];
                if(certificat != null)
                    in = Base64.decode(certificat);

                // Certificate work is skipped only when useCert is "1" and certificat is empty.
                // With useCert "0" the entry is only removed; with a null or any other value it is
                // removed and then re-added.
                if (useCert == null || !(useCert.equals("1") && certificat.equals(""))){
                    if (useCert != null && useCert.equals("0")){
                        CertificateInventory.checkCertRemove(KernelService.getContext(), certId);
                    }
                    else{
                        CertificateInventory.checkCertRemove(KernelService.getContext(), certId);
                        // The existing entry for certId is removed first, then added again with
                        // the fingerprint of the current certificate.
                        byte[] signCert = Cert.getCertSignEncod(in, certPassword);
                        if (signCert != null)
                            CertificateInventory.add(KernelService.getContext(),  new CertificateInventoryEntry(CertificateInventoryEntry.CERT_TOUCHDOWN, certId, Base64.encodeBytes(md.digest(signCert))));
                        else{
                            CertificateInventory.add(KernelService.getContext(),  new CertificateInventoryEntry(CertificateInventoryEntry.CERT_TOUCHDOWN, certId, Base64.encodeBytes(md.digest(in))));
                        }
                    }
                }
            }catch(Exception e) {
                logger.e("", e);
            }
        }
    }

    /**
     * Acts on a parsed GetPolicies reply according to the tail tag. nom and valeur are parallel
     * lists, and nom must be at least as long as valeur, since the loop indexes both up to
     * valeur.size().
     */
    protected void performConfiguration(ArrayList<String> nom, ArrayList<String> valeur) {
        logger.d("performConfiguration "+KernelService.messagePool.size()+" message "+KernelService.messagePool.get(KernelService.messagePool.size()-1));
        String configxml;
        if(KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.CONFIGURE){
	        boolean otherConf = false;

	        // Only the keys userid, email, domain and server are compared; other keys are ignored,
	        // and a key absent from the reply cannot flag a difference.
	        for (int i = 0; i < valeur.size(); i++){
	            if(nom.get(i).equals("userid")){
	                String usr = new String(userId);
	                if(usr.contains("\\")){
	                    usr = usr.substring(usr.indexOf("\\") + 1, usr.length());
	                }
	                if(!valeur.get(i).equals(usr))
	                	otherConf = true;
	            }
	            if(nom.get(i).equals("email")){
	                if(!valeur.get(i).equals(email))
	                	otherConf = true;
	            }
	            if(nom.get(i).equals("domain")){
            		if(!valeur.get(i).equals(domaine))
                	otherConf = true;
	            }
	            if(nom.get(i).equals("server")){
	            	if(!valeur.get(i).equals(server))
	            	otherConf = true;
	            }
	        }
	
	        boolean bautostart = true;
	        logger.d("user "+userId+" email "+email+" server "+server+" domaine "+domaine);
	        // When the installed account differs, the full configuration is sent and CONFIGURE
	        // stays at the tail, since it is not popped here.
	        if (otherConf){
	        	logger.d("otherConf "+otherConf);
	        	configxml = MDMUtils.getConfigXML(KernelService.getContext(), userId, password, email, server, domaine, bautostart, certPassword, certificat);
	        	TdiService.sendCommand(KernelService.getContext(), configxml);
	        }else if (userId.equals("") && password.equals("") && email.equals("") && server.equals("") && domaine.equals("")){
                logger.d("messagePool remove");
                KernelService.messagePool.remove(KernelService.messagePool.size()-1);
                new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);  
            }else{
	        	logger.d("Touchdown: configuration already in place");
	        	logger.d("send command password");
	        	// When the account matches, only the user credentials are sent, with the
	        	// certificate fields blanked when useCert is "0". CONFIGURE is then replaced by
	        	// CONF_PASSWORD, which commandResponse follows with the policies command.
	        	if("0".equals(useCert))
	        		configxml = MDMUtils.getUserConfigXML(userId, password, "", "");
	        	else
	        		configxml = MDMUtils.getUserConfigXML(userId, password, certPassword, certificat);
	            TdiService.sendCommand(KernelService.getContext(), configxml);
	            logger.d("messagePool remove");
	            KernelService.messagePool.remove(KernelService.messagePool.size()-1);
	            logger.d("messagePool add");
	            KernelService.messagePool.add(TouchDownActivate.CONF_PASSWORD);
	        } 
        }
        else if(KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.CORP_WIPE){
            logger.d("performWipe()");
            configxml = MDMUtils.getWipeXML();
            TdiService.sendCommand(KernelService.getContext(), configxml);
        }
        else if(KernelService.messagePool.get(KernelService.messagePool.size()-1) == TouchDownActivate.SETTINGS){
            logger.d("send command get xml settings");
            configxml = MDMUtils.getGetPoliciesXML();
            TdiService.sendCommand(KernelService.getContext(), configxml);
        }
    }
}

/*
 * Runs, as soon as it is constructed, every security command in the data handler's list, in list
 * order, choosing an action by command code: a selective or full wipe, a device lock, a container
 * lock, unlock or password reset, an attestation, an SD card wipe reply, a certificate install, or
 * setting the shared-device status. Each command runs inside its own try, so a failing command is
 * logged and the loop goes on to the next one. Several branches change the state they share: the
 * connection's packetReceived counter, the static KernelService.shtp, and the "wipe" flag in the
 * "FileConfig" preferences.
 */
package com.tellelin.avenger.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.certificate.Cert;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.configuration.AdminUtil;
import com.tellelin.avenger.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.avenger.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.avenger.htcmdm.HtcMdmAvailabilityCheck;
import com.tellelin.avenger.samsungmdm.AttestationCheck;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.Container;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ManagerSecurity {
	
    static final Logger logger = Logger.getLogger("ManagerSecurity");
	
	private Context ctxSecurity = null;
	private DynamicDataHandler ddhSecurity = null;
	private SHTP shtpSecurity = null;
	
	public ManagerSecurity(Context ctx, SHTP shtp, DynamicDataHandler ddh){
		ctxSecurity = ctx;
		ddhSecurity = ddh;
		shtpSecurity = shtp;
		manager();
	}
	
	
	private void manager(){
		SecurityServiceHandler h = (SecurityServiceHandler)ddhSecurity.getDataHandler();
		List<SecurityCommand> cmdList = h.getCmdList();
		// The preferences and their single editor are opened once before the loop and reused by
		// every wipe command in the list.
		SharedPreferences settings = ctxSecurity.getSharedPreferences("FileConfig", ctxSecurity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		for (Iterator iterator = cmdList.iterator(); iterator.hasNext();) {
			SecurityCommand sc = (SecurityCommand) iterator.next();
			int command = sc.getCommandCode();
			int option = sc.getOptions();
			String data = sc.getData();
			logger.d("received " + command + " security command");
			try{
				if(command == 5){
					// selective wipe
					EMMProviderFactory.getEMMType(ctxSecurity).selectiveWipe(shtpSecurity, ctxSecurity, false);
				}else if(command == 0){
					// The counter is decremented for commands 0, 2, 10, 12, 14 and 18, but not for
					// 5, 16, 7 or 9.
					shtpSecurity.packetReceived--;
					// The flag is committed before the wipe starts, so it is already stored if the
					// wipe goes ahead. It is reset only when AdminUtil.wipe returns false. An
					// option value of 1 is passed as true, and any other value as false.
					editor.putBoolean("wipe", true);
					editor.commit();

					if ( ! AdminUtil.wipe(ctxSecurity, (option == 1), logger) ) {
						editor.putBoolean("wipe", false);
						editor.commit();
					}
				}else if(command == 2){
					shtpSecurity.packetReceived--;
					// This connection is stored in the static KernelService.shtp before the lock
					// call. Commands 10, 12, 14 and 16 store it the same way.
					KernelService.shtp = shtpSecurity;
					EMMProviderFactory.getEMMType(ctxSecurity).lock(ctxSecurity, sc.getData(), logger, null);
				}else if(command == 10){
					shtpSecurity.packetReceived--; // because we receive a LOCK letter and after that we send back an acknowledgement of lock result
					KernelService.shtp = shtpSecurity;
					// Each reply carries the command code plus one: 10 replies 11, 12 replies 13,
					// and 14 replies 15. With Knox the result comes from the Container call;
					// without Knox the result is 1.
					if(Check.haveKnoxAPI(ctxSecurity)){
						new Response(shtpSecurity, ServicesEnumeration.SECURITY, Container.lock(ctxSecurity), 11, false, null);	
					}else{
						new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1, 11, false, null);
					}
				}else if(command == 12){
					shtpSecurity.packetReceived--; // because we receive a UNLOCK letter and after that we send back an acknowledgement of UNLOCK result
					KernelService.shtp = shtpSecurity;
					if(Check.haveKnoxAPI(ctxSecurity)){
						new Response(shtpSecurity, ServicesEnumeration.SECURITY, Container.unlock(ctxSecurity), 13, false, null);
					}else{
						new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1, 13, false, null);
					}
				}else if(command == 14){
					shtpSecurity.packetReceived--; // because we receive a PASSWORD and after that we send back an acknowledgement of PASSWORD result
					KernelService.shtp = shtpSecurity;
					if(Check.haveKnoxAPI(ctxSecurity)){
						new Response(shtpSecurity, ServicesEnumeration.SECURITY, Container.pwdReset(ctxSecurity), 15, false, null);
					}else{
						new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1, 15, false, null);
					}
				}else if(command == 16){
					// Command 16 sends no reply of its own here. It passes the raw command data,
					// with true, to the attestation start.
					KernelService.shtp = shtpSecurity;
					AttestationCheck.startAttestation(ctxSecurity, data, true);
				}else if(command == 7){
                    // The executor is loaded only when the HTC API check passes. A null executor
                    // means either that the check failed or that the load returned nothing.
                    IZpHtcMdmExecutor exec = null;
                    if (HtcMdmAvailabilityCheck.checkForHtcAPI()) {
                        exec = HtcMdmExecutorLoader.load(ctxSecurity);
                    }
                    boolean wipeWasSuccessful = false;
                    if (exec == null) {
                        logger.w("htcmdm:  failed to start SD_CARD_WIPE_REQUEST, HTC MDM is not available");
                    } else {
                        logger.i("htcmdm:  running SD_CARD_WIPE_REQUEST, HTC MDM is available -- "
                                 + "but no, disabled for EWB-10456, will re-enable some day for EWB-10492, "
                                 + "presuming failure for now!");
                        // Neither branch performs a wipe, so wipeWasSuccessful is always false at
                        // the reply below.
                        wipeWasSuccessful = false;
                    }
                    // The result maps success to 0 and failure to 1, so this reply always carries
                    // result 1 under reply code 8.
                    new Response(shtpSecurity, ServicesEnumeration.SECURITY,
                            wipeWasSuccessful ? 0 : 1, 8, false, null);
                } else if(command == 9){
					// The command data must be a JSON object with a Base64 "data" field holding
					// the certificate and a "secret" field holding its password. If a key is
					// missing, the JSONException is caught below, and only this command is
					// skipped.
					JSONObject jsonObject = new JSONObject(sc.getData());
					String keyCert = jsonObject.getString("data");
					String password = jsonObject.getString("secret");
					byte[] dataCert = Base64.decode(keyCert);
					Cert.setEmailAttachmentCert(ctxSecurity, dataCert, password);
				}else if(command == 18){
					shtpSecurity.packetReceived--;
					// The command's option value is used directly as the new shared-device status.
					SharedDevice.setStatus(ctxSecurity, option);
				}
			}catch (Exception ex) {
				// The message is empty, so only the exception identifies which command failed.
				logger.w("", ex);
			}
		}
	}
}

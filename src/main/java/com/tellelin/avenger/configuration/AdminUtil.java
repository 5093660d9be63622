/*
 * Helpers around the AdminFunction device admin component. They store a work-profile-provisioned
 * flag in private preferences, check or remove the admin, test password sufficiency, start SD card
 * encryption through the HTC MDM executor, and run a remote wipe. Most methods build a
 * ComponentName for AdminFunction and query DevicePolicyManager with it. The checking methods
 * catch and log failures and return false. wipe sends its answer packet through KernelService.shtp
 * and waits for pending packets before it calls wipeData, so the answer goes out before the device
 * is reset.
 */
package com.tellelin.avenger.configuration;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.view.Display;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.SHTP;
import com.tellelin.avenger.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.avenger.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.avenger.htcmdm.HtcMdmAvailabilityCheck;
import com.tellelin.avenger.htcmdm.op.Op_EncryptSdCards;
import com.tellelin.avenger.htcmdm.opresult.OpResult_EncryptSdCards;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdminUtil {
    public static final String SHARED_PREF_ADMIN_SETTINGS     = "adminSettings";
    private static final String SHARED_PREF_WORK_PROFILE_PROVISIONED = "workProfileProvisioned";
    
    /**
     * commit() writes synchronously, so the flag is on disk before this returns and a later
     * isWorkProfileProvisioned sees it.
     */
    public static void setWorkProfileProvisioned(Context context, boolean status){
		SharedPreferences admSet = context.getSharedPreferences(SHARED_PREF_ADMIN_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = admSet.edit();
		editor.putBoolean(SHARED_PREF_WORK_PROFILE_PROVISIONED, status);
		editor.commit();
	}
	
	/**
	 * Returns false when the flag was never written.
	 */
	public static boolean isWorkProfileProvisioned(Context context) {
		SharedPreferences admSet = context.getSharedPreferences(SHARED_PREF_ADMIN_SETTINGS, Context.MODE_PRIVATE);
		return admSet.getBoolean(SHARED_PREF_WORK_PROFILE_PROVISIONED, false);
	}
    
	public static DevicePolicyManager getDevicePolicyManager(Context ctx) {
        return (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
    
    /**
     * At most one vendor API is used, and the Samsung check comes first. It lifts the uninstall
     * block on this package before the admin is removed. A vendor failure is only logged and does
     * not stop the removal below.
     */
    public static void setAdminDisable(final Context ctx, Logger logger) {
		logger.d("setAdminDisable");
		if(com.tellelin.avenger.samsungmdm.Check.haveSamsungAPI(ctx)) {
			try {
				com.tellelin.avenger.samsungmdm.Apps.allowUninstall(ctx, Util.getPackageName(ctx), true);
			} catch (Exception e) {
				logger.e("",e);
			}
		} else if(com.tellelin.avenger.amazonmdm.Check.haveAmazonAPI(ctx)) {
			try {
				com.tellelin.avenger.amazonmdm.Apps.allowUninstall(ctx, Util.getPackageName(ctx), true);
			} catch (Exception e) {
				logger.e("",e);
			}
		}
		DevicePolicyManager mDPM = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDeviceAdmin = new ComponentName(ctx, AdminFunction.class);
		mDPM.removeActiveAdmin(mDeviceAdmin);
	}
    
    public static void killBackgroundProcesses(ActivityManager am, String pkgName) {
    		am.killBackgroundProcesses(pkgName);
    }
    
    public static int getRotation( Display d )
    {
    	return d.getRotation();
    }    
    
    /**
     * Does the active password meet the requirements of the device policy?
     * @param ctx The calling Context.
     * @return <code>true</code> when the active password is sufficient, <code>false</code> otherwise or on error.
     */
    public static boolean isActivePasswordSufficient(final Context ctx) {
    		boolean rv = false;
        try {
        	 rv = getDevicePolicyManager(ctx).isActivePasswordSufficient();
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
    	return rv;
    }
    
    /**
     * Returns true only when the agent is an active admin and the HTC executor reports encryption
     * as active afterwards. An inactive admin gives false without any attempt. A missing HTC API
     * or executor throws into the catch below, which also gives false.
     */
    public static boolean htcMdmEncryptSdCards(Context ctx, ArrayList<String> name, ArrayList<String> value, Logger logger) {
    	boolean allSuccess = false;

    	try {
        	DevicePolicyManager mDPM = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    		ComponentName mDeviceAdmin = new ComponentName(ctx,AdminFunction.class);
        	boolean adminActive = mDPM.isAdminActive(mDeviceAdmin);
        	if(adminActive) {
        		if(!HtcMdmAvailabilityCheck.checkForHtcAPI()) {
        			throw new Exception("HTC-MDM-style SD card encryption cannot be done without HTC-MDM facilities");
        		}
        		
        		IZpHtcMdmExecutor exec = HtcMdmExecutorLoader.load(ctx); 
        		if(exec==null) {
        			throw new Exception("HTC-MDM-style SD card encryption cannot be done with incomplete HTC-MDM facilities");
        		}

        		//========================================================
        		//Set the encryption data
        		//========================================================

        		final Op_EncryptSdCards op = exec.createOp_EncryptSdCards();
        		// Every result flag is logged, but only getResult_EncryptionIsActive decides the
        		// return value.
        		final OpResult_EncryptSdCards result = op.perform();
        		logger.i("Done attempting to encrypt SD cards via HTC MDM, result, timed-out: "
        				+ result.opFailedDueToTimeout() + ", success: " + result.opWasSuccessful() + ", failure: "
        				+ result.opWasFailure() + ", inited: " + result.opWasInitiated() + ", error: "
        				+ result.getResult_ErrorCondition() + ", encryption-active: "
        				+ result.getResult_EncryptionIsActive());
        		allSuccess = result.getResult_EncryptionIsActive();
        	}
    	}
    	catch(Exception e)  {
    		logger.e("Failed in attempt to encrypt SD cards via HTC MDM");
    		logger.e("",e);
    	}
    	return allSuccess;
    }
 
    /**
     * wipeAccepted becomes true only when AdminFunction is an active admin. The finally block
     * always sends the server a SecurityCommand answer, with return code 0 when accepted and -1
     * otherwise.
     */
    public static boolean wipe(final Context ctx, boolean wipeSD, Logger logger) {
    		boolean wipeAccepted = false;
    		DevicePolicyManager mDPM = null;

        try {
        	mDPM = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    		ComponentName mDeviceAdmin = new ComponentName(ctx,AdminFunction.class);
    		
        	boolean adminActive = mDPM.isAdminActive(mDeviceAdmin);
        	if(! adminActive) {
        		throw new Exception("Could not wipe (agent is not an admin)");
        	}
        	wipeAccepted = true;
    	}
    	catch(Exception e) {
    		logger.e("",e);
    	}
        finally {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				SecurityCommand scRep = new SecurityCommand(1);
				scRep.setReturnCode(wipeAccepted == true ? 0 : -1);
				scRep.setData(""); // the wipe answer carries a text after the code
				SecurityServiceHandler secSerHand = new SecurityServiceHandler(scRep);
				Packet p = new Packet(secSerHand);
				try {
                    p.writeUncounted(os, null);
                } catch (IOException e) {
                    logger.e("",e);
                }
				ByteBuffer bufftemp = ByteBuffer.wrap(os.toByteArray());
				logger.d(p.toString());
                // On the SHTP thread itself the packet is sent at once; from any other thread it
                // is handed over with postPacket.
                if(KernelService.shtp.getThreadId() == Thread.currentThread().getId())
					KernelService.shtp.send(bufftemp, true);
				else
					KernelService.shtp.postPacket(bufftemp);
			} catch(Exception e1) {
				logger.w("", e1);
			}
		}
        
        if(wipeAccepted) {
			try {
				// Blocks until the answer packet has left, because wipeData resets the device and
				// would drop anything still queued.
				KernelService.shtp.waitForPendingPacketsToBeSent();
				if (wipeSD)
					logger.i( "External storage state=" + Environment.getExternalStorageState() );
	            
				// The flag is 1 only when external storage was requested and the card is present;
				// 1 is the WIPE_EXTERNAL_STORAGE bit. For example, wipeSD true with a removed card
				// gives 0.
				int wipeSdCards = (wipeSD==true && !Util.isSDCardRemoved())?1:0;
				logger.d("mDPM.wipeData " + wipeSdCards);
	            mDPM.wipeData(wipeSdCards);
	            SHTP.Sleep(5000);  // gives wipeData() time to take effect
	            logger.d("wipe not yet done");
	            // If this code still runs 5 seconds after a wipe that included external storage,
	            // the wipe is requested again with flag 0 (internal data only).
	            if (wipeSdCards==1) {
	            		mDPM.wipeData(0);
	            }
			} catch (Exception e) {
				logger.e("",e);
				// A failure here makes the method return false; the answer already sent above is
				// not sent again.
				wipeAccepted = false;
			}
        }
		return wipeAccepted;
    }
    
	/**
	 * Two checks: isAdminActive must be true, and AdminFunction must also match an entry in
	 * getActiveAdmins. An empty admin list gives false, and any exception gives false through the
	 * catch.
	 */
	public static boolean isAdminActive(Context ctx, Logger logger) {
		boolean isAdmin = false;
		
		try {
			DevicePolicyManager mDPM = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName mDeviceAdmin = new ComponentName(ctx,AdminFunction.class);
			isAdmin = mDPM.isAdminActive(mDeviceAdmin);
			if(isAdmin) {
				isAdmin = false;
				List<ComponentName> adminList = mDPM.getActiveAdmins();
				Iterator<ComponentName> it = adminList.iterator();
				while(it.hasNext()) {
					ComponentName cn = it.next();
					isAdmin = mDeviceAdmin.equals(cn);
					if(isAdmin)
						break;
				}	
			}
		} catch (Exception e) {
			logger.e("",e);
		}
		return isAdmin;
	}
	
	/**
	 * Normalizes Build.RADIO, so a null value, an empty string or Build.UNKNOWN all give null.
	 */
	public static String getBasebandVersion() {
		String val = null;
		String tmp = Build.RADIO;
		if(tmp!=null) {
			val = tmp.length()==0?null:tmp;
			if(val!=null && val.equals(Build.UNKNOWN))
				val = null;
		}
		return val;
	}
}

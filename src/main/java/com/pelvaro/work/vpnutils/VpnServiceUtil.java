/*
 * Starts and stops the VPN service and inspects its process. launchVpnService checks the profile's
 * gateway information. If it is present, authenticated and VPN-capable, it gathers the cookie,
 * config location, exclusion list and, when pinning is on, the pinned keys, and passes them to
 * VpnServiceMessenger.connect. waitForVpnToStop stops the service, then polls the running-process
 * list through the lookup helpers until the process named after the package with ":Vpn" appended
 * is gone.
 */
package com.pelvaro.work.vpnutils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerData;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.AccessGatewayInformation;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VpnServiceUtil
{
	
	static private final Logger m_logger = Logger.getLogger(VpnServiceUtil.class);
	/**
	 * Returns false after a warning when the gateway information is missing, not authenticated or
	 * not VPN-capable; otherwise returns whatever connect returns.
	 */
	public static boolean launchVpnService(Context appContext, ProfileData profileData, ArrayList<String> selectedApps, KeyManagerData keyManagerData, VpnServiceCallbacks callback)
	{
		boolean success = false;
		m_logger.d("VpnServiceUtil:launchVpnService - Starting vpn service");
		if (profileData.m_agInfo == null)
		{
			m_logger.w("VpnServiceUtil:launchVpnService - Starting vpn service m_agInfo is null");
		}
		else if (!profileData.m_agInfo.isAuthenticated())
		{
			m_logger.w("VpnServiceUtil:launchVpnService - Starting vpn service AG is not authenticated");
		}
		else if (!profileData.m_agInfo.isVPNCapable())
		{
			m_logger.w("VpnServiceUtil:launchVpnService - Starting vpn service AG is not VPN capable");
		}
		else
		{
    		AccessGatewayInformation agInfo = profileData.m_agInfo;
            ArrayList<String> excludedVpnList = profileData.getExcludedVPNList(appContext.getApplicationContext());
            
            // Stays null when pinning is off, which connect sends as NUM_PINNED_KEYS -1.
            Map<String,byte[]> pinnedKeys = null;
            if (DiscoveryManager.getCertificatePinned(appContext.getApplicationContext()))
            {
            	pinnedKeys = FirstSeenCertificatePinningManager.getInstance().getPinnedKeys();
            }
            
            AgAuthResult agAuthResult = agInfo.getAGAuthInfo().getAuthResult();
            success = VpnServiceMessenger.instance().connect(appContext,
    				profileData.getProfileRowId(),
    				agInfo.getAccessGatewayAddress(),
    				agAuthResult.get_NSC_AAAC_Cookie(),
    				UserAgentHelper.getUserAgentString(),
    				selectedApps,
    				agAuthResult.getVPNConfigFileLocation(),
    				keyManagerData,
    				excludedVpnList,
    				profileData.getUserAcceptedCertsCache(),
    				profileData.m_account.isFipsModeEnabled(), pinnedKeys);
		}
		return success;
	}

	/**
	 * Blocks the calling thread with no time limit, checking once a second. If no process with the
	 * name is found, the pid is -1 and it returns right after requesting the stop.
	 */
	public static void waitForVpnToStop(Context context)
	{
	    Context appCtx = context.getApplicationContext();
	    Intent i = new Intent(appCtx, CitrixVpnServiceWrapper.class);
        appCtx.stopService(i);
        
        String packageName = appCtx.getPackageName();
        m_logger.d("package for WH : " +packageName);
        // E.g. a package named "a.b" gives the process name "a.b:Vpn".
        String procName = packageName+":Vpn";
        int pid = getPidForProcName(appCtx, procName);
        m_logger.d("pid found for vpnProcess is " + pid);
        
        while ((pid != -1) && ifProcessExist(appCtx,pid))
        {
            try 
            {
            	m_logger.d("waiting for vpn proc to exit.");
				Thread.sleep(1*1000);
			} 
            catch (InterruptedException e) 
            {
				// An interrupt is only logged; the loop keeps polling.
				m_logger.e("wait for VPN process interruped");            	
				e.printStackTrace();
			}
        }
        
	}
	
	/**
	 * Scans the running-process list for an entry with exactly this pid and stops at the first
	 * match.
	 */
	public static boolean ifProcessExist( Context context, int pid)
	{
        if(context == null){
            m_logger.d(" Context provided is null.");
        }

        boolean procExists = false;
        ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> listProc = actMgr.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo oneProc: listProc)
        {
        	if (oneProc.pid == pid)
        	{
                m_logger.d("found a process with pid : " +pid);
                procExists = true;
                break;
        	}
        }
        return procExists;
	}
	
	/**
	 * The first process whose name matches, ignoring case, wins; returns -1 for a null context or
	 * no match.
	 */
	public static int getPidForProcName(Context context, String procName)
	{
     int pid = -1;
      if(context != null)
      {
        ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> listProc = actMgr.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo oneProc: listProc)
        {
        	if (oneProc.processName.equalsIgnoreCase(procName))
        	{
        		pid = oneProc.pid;
        		break;
        	}
        }
      }
      return pid;
	}	
	
	/**
	 * Uses the same case-insensitive name match as getPidForProcName but only reports whether a
	 * process exists; false for a null context.
	 */
	public static boolean ifProcessExist( Context context, String procName)
	{
		boolean found = false;
        if(context != null)
        {
          ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
          List<ActivityManager.RunningAppProcessInfo> listProc = actMgr.getRunningAppProcesses();
          for (ActivityManager.RunningAppProcessInfo oneProc: listProc)
          {
          	if (oneProc.processName.equalsIgnoreCase(procName))
          	{
          		found = true;
          		break;
          	}
          }
        }
        return found;
	}

}

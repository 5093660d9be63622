/*
 * Keeps one process-wide link to the VPN service and the state of that link. connect starts the
 * service with an intent carrying the gateway address and port, the cookie, certificates, app
 * lists, pinned keys and a reply Messenger. The service's messages reach handleMessage. On
 * MSG_VPN_ESTABLISHED it stores the service's replyTo Messenger; on every other handled code it
 * clears that Messenger, updates the connection state and notifies each registered callback.
 * Outgoing commands such as stop, reconnect and app-list changes all go through sendMessage, and
 * they only succeed once that Messenger is stored. A restart request clears the link and hands
 * relaunching to a background thread that waits for the old VPN process to exit.
 */
package com.pelvaro.work.vpnutils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.work.MAM.MAMDBHelper;
import com.pelvaro.work.certificatehandling.UserAcceptedCertsCache;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerData;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.securityutils.SecretKeySecurity;
import com.pelvaro.work.util.UriUtils;
import com.tellelin.avenger.monitor.Monitor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class VpnServiceMessenger
{
	/**
	 * Listeners notified of link events, in registration order, while the instance lock is held.
	 */
	private ArrayList<VpnServiceCallbacks> mCallbacks;
	static private final Logger m_logger = Logger.getLogger(VpnServiceMessenger.class);	
	static private VpnServiceMessenger m_instance = null;
	private Messenger   m_receiverMessenger = null;
	private Messenger   m_VpnMessenger = null;
	/**
	 * Moves from DISCONNECTED to CONNECTING in connect, to CONNECTED when the service Messenger is
	 * stored, and to DISCONNECTING once a stop is sent. It returns to DISCONNECTED whenever the
	 * Messenger is cleared.
	 */
	private ConnectionState m_ConnectionState = ConnectionState.DISCONNECTED;
	/**
	 * Profile of the current connection; -1 when there is none.
	 */
	private int m_profileRowId = -1;
	/**
	 * Gateway address exactly as passed to connect, including any port.
	 */
	private String m_agAddress = null;

	private ActivityManager mActMgr = null;
	private Thread mRestartSrv = null;

	public static synchronized VpnServiceMessenger instance()
	{
		if (null == m_instance)
		{
			m_instance = new VpnServiceMessenger();
		}
		return m_instance;
	}
	
	private VpnServiceMessenger()
	{
		mCallbacks = new ArrayList<VpnServiceCallbacks>(2);
	}
	
	public synchronized String getAGAddress() 
	{
		return m_agAddress;
	}
	
	/**
	 * Only place the outgoing Messenger changes. A null Messenger also forgets the profile, so
	 * state and profile reset together. A non-null one marks the link CONNECTED without touching
	 * the profile set by connect.
	 */
	private synchronized void setMessenger(Messenger newMessenger)
	{
		m_VpnMessenger = newMessenger;
		if (null == m_VpnMessenger)
		{
			m_profileRowId = -1;
			m_ConnectionState = ConnectionState.DISCONNECTED;
		}
		else
		{
			m_ConnectionState = ConnectionState.CONNECTED;
		}
	}

	/**
	 * Returns false without sending when no service Messenger is stored, e.g. before
	 * MSG_VPN_ESTABLISHED or after any disconnect or error.
	 */
	private synchronized boolean sendMessage(int message, Bundle data)
	{
		boolean messageSent = false;
		if (null != m_VpnMessenger)
		{
			messageSent = true;
			try
			{
				m_logger.d("sending msg to vpn service : " + message);
				Message replyMsg = Message.obtain(null, message);
				if (null != data)
				{
					replyMsg.setData(data);
				}
				m_VpnMessenger.send(replyMsg);
				
				// 6001 is the disconnect request
				if (message == VpnConstants.MSG_STOP_VPN_SERVICE)
				{
					// Set only after the send succeeded, so a failed stop leaves stopVPNService
					// free to try again.
					m_ConnectionState = ConnectionState.DISCONNECTING;
				}
			} 
			catch(RemoteException e)
			{
				// A RemoteException means the service side is gone, so the link is torn down and
				// reported as a disconnect rather than an error.
				m_logger.d("VPN Service is dead. Sending notification to all listeners");
				messageSent = false;
				
				// Saved first because setMessenger(null) resets m_profileRowId to -1 before the
				// callbacks run.
				int profileRowId = m_profileRowId;
				setMessenger(null);
				
				for(VpnServiceCallbacks callback:mCallbacks)
				{
					callback.OnVPNDisconnected(profileRowId);
				}
			}		
		}

		return messageSent;
	}
	
	/**
	 * Returns false only for codes not listed here. Every listed case notifies callbacks with the
	 * profile this handler was created for, not with m_profileRowId.
	 */
	public synchronized boolean handleMessage(int profileRowId, Message message)
	{
		boolean handled = true;

		m_logger.d("received message from VPNService: " + message.what);

		switch (message.what)
		{
			case VpnConstants.MSG_VPN_ESTABLISHED:
				// VPN Established  - change state
				m_logger.d("Vpn established ");
				// replyTo is the service's own Messenger; storing it is what lets later
				// sendMessage calls go through.
				setMessenger(message.replyTo);
				for(VpnServiceCallbacks callback:mCallbacks)
				{
					callback.OnVPNEstablished(profileRowId);
				}

				break;
	
			case VpnConstants.MSG_VPN_DISCONNECTED:
				setMessenger(null);
				
				for(VpnServiceCallbacks callback:mCallbacks)
				{
					callback.OnVPNDisconnected(profileRowId);
				}
				break;
				
			case VpnConstants.MSG_SESSION_TIMEOUT:
				// Refused cookie while connecting; otherwise the session has timed out
				if(isConnecting())
				{
					for(VpnServiceCallbacks callback:mCallbacks)
					{
						callback.onVPNInvalidCookie(profileRowId);
					}
					
					setMessenger(null);
				}
				else
				{
					// When already connected the service is asked to stop first. The Messenger is
					// kept, so the state stays DISCONNECTING until the service reports
					// MSG_VPN_DISCONNECTED.
					stopVPNService();
					for(VpnServiceCallbacks callback:mCallbacks)
					{
						callback.onVPNSessionTimeout(profileRowId);
					}
				}
				break;
				
			case VpnConstants.MSG_RESTART_VPN_SERVICE:
				m_logger.d("restart was requested by the VPN Service");
				setMessenger(null);
				// arg2 carries the pid of the VPN process that is going away.
				int vpnPid = message.arg2;
				for (VpnServiceCallbacks callback:mCallbacks)
				{
					callback.onVPNRestartDemanded(profileRowId);
				}
				// Relaunch runs off this thread because it blocks until the old process exits and
				// then for ten more seconds.
				mRestartSrv = new Thread( new ThreadToReLaunchVpn(vpnPid, profileRowId,  Monitor.getAppContext()));
				mRestartSrv.start();
				
				break;
				
			case VpnConstants.MSG_ERROR_UNKNOWN:
			case VpnConstants.MSG_ERROR_GETCONFIG:
			case VpnConstants.MSG_ERROR_INVALIDCONFIG:
			case VpnConstants.MSG_ERROR_DNS:
			case VpnConstants.MSG_ERROR_SSLEXCEPTION:
			case VpnConstants.MSG_ERROR_INTERFACE_CREATION:
			case VpnConstants.MSG_ERROR_INVALID_PARAMS:
			case VpnConstants.MSG_ERROR_UNEXPECTED:
				// Every listed error code ends the link the same way; the specific code is
				// forwarded from message.what.
				setMessenger(null);
				
				for(VpnServiceCallbacks callback:mCallbacks)
				{
					callback.OnVPNError(message.what, profileRowId);
				}
				
				break;
	
			default:
				m_logger.d("Unhandled message from VPNService: " + message.what);
				handled = false;
				break;
		}

		return handled;
	}
	
	/**
	 * Null and already-registered callbacks are ignored, so each listener is notified at most once
	 * per event.
	 */
	public synchronized void registerCallback(VpnServiceCallbacks vpnCallback)
	{
		if((vpnCallback != null) && !mCallbacks.contains(vpnCallback))
		{
			mCallbacks.add(vpnCallback);
		}
	}

	public synchronized void removeCallback(VpnServiceCallbacks vpnCallback)
	{
		mCallbacks.remove(vpnCallback);
	}
	
	/**
	 * Returns false when a stop is already pending or no service Messenger is held; a repeated
	 * call while DISCONNECTING sends nothing.
	 */
	public boolean stopVPNService()
	{
		if (m_ConnectionState != ConnectionState.DISCONNECTING)
		{
			boolean result = sendMessage(VpnConstants.MSG_STOP_VPN_SERVICE, null);
			m_logger.d("stopVpnService called, message sent.");
			return result;
		}
		else
		{
			m_logger.d("stopVPNService has already been called");
		}
		
		return false;
	}

	public boolean reconnectVPNService(String cookie)
	{
		Bundle data = new Bundle();
		data.putString("COOKIE", cookie);
		return sendMessage(VpnConstants.MSG_RECONNECT, data);
	}
	
	/**
	 * Both app-list methods use the same "ALLOWED_APP_LIST" key; only the message code
	 * distinguishes adding from removing.
	 */
	public boolean addAppsToAllowedList(ArrayList<String> allowedList)
	{
	    Bundle data = new Bundle();
        data.putStringArrayList("ALLOWED_APP_LIST", allowedList);
        return sendMessage(VpnConstants.MSG_ADD_APP, data);
	    
	}
	
	public boolean removeAppsFromAllowedList(ArrayList<String> toRemoveList)
	{
		 Bundle data = new Bundle();
	     data.putStringArrayList("ALLOWED_APP_LIST", toRemoveList);
	     return sendMessage(VpnConstants.MSG_DELETE_APP, data);
	}	
	
	/**
	 * Any state other than DISCONNECTED counts, so CONNECTING and DISCONNECTING also report true.
	 */
	public boolean isConnected()
	{
		return (m_ConnectionState != ConnectionState.DISCONNECTED);
	}
	
	public boolean isConnecting()
	{
		return (m_ConnectionState == ConnectionState.CONNECTING);
	}
	
	/**
	 * E.g. with profile 5 connecting, asking about 7 gives true and asking about 5 gives false;
	 * with nothing connected it gives false.
	 */
	public boolean isAnotherProfileConnected(int profileRowId)
	{
		return (isConnected() && (m_profileRowId != profileRowId));
	}
	
	/**
	 * An empty preferred address matches whichever gateway is in use; otherwise the preferred
	 * address and the stored m_agAddress must have the same host and port.
	 */
	public synchronized boolean isConnectedToPreferredGateway(int profileRowId, String preferredGatewayAddress)
	{
		return (isConnected() && 
			    (m_profileRowId == profileRowId) &&
			    (TextUtils.isEmpty(preferredGatewayAddress) ||
			     UriUtils.isHostNameAndPortSame(preferredGatewayAddress, m_agAddress)));
	}
	
	public int profileConnected()
	{
		return m_profileRowId;
	}
	
	/**
	 * Returns true only if the platform accepted the service start. A malformed address or a
	 * DeliveryServicesException yields false and leaves state, profile and address unchanged.
	 */
	public synchronized boolean connect(Context ctx, int profileRowId, String addr, String cookie, String userAgent, ArrayList<String> vpnAllowedAppList, String filePath,
			KeyManagerData keyManagerData, ArrayList<String> profileExclusionList, UserAcceptedCertsCache userAcceptedCertsCache, boolean isFipEnabled, Map<String,byte[]> pinnedPublicKeys)
	{
		boolean result = true;
		String addressWithoutPort = null;
		String port = null;
		try {
			URL u = UriUtils.getURL(addr);
			// With no explicit port, the whole address string is sent unchanged and port 443 is
			// assumed. With one, e.g. 8443, the address is rebuilt from protocol and host only,
			// dropping any path, and "8443" is sent as the port.
			if (u.getPort() == -1) {
				// no port specified in address string
				addressWithoutPort = addr;
				port = "443";
			}
			else {
				addressWithoutPort = u.getProtocol() + "://" + u.getHost();
				port = String.valueOf(u.getPort());
			}
			
			// The service can reply through this Messenger; a new one is made on each connect,
			// bound to this profileRowId.
			m_receiverMessenger = new Messenger(new VPNServiceMessageHandler(profileRowId));
            Intent intent = new Intent(ctx, CitrixVpnServiceWrapper.class);
            intent.putExtra("ADDRESS", addressWithoutPort);
            intent.putExtra("PORT", port);
            intent.putExtra("COOKIE", cookie);
            intent.putExtra("MESSENGER", m_receiverMessenger);
            intent.putExtra("USERAGENT", userAgent);
            intent.putExtra("VPN_CONFIG_FILE_LOCATION", filePath);
            intent.putExtra("DEBUG", false);

            // Pass on user accepted certificates as a keystore
            char[] random = getRandomPassword();
            // A fresh random password protects the keystore bytes and is sent with them only when
            // a keystore was produced.
            byte[] acceptedCertsStore = userAcceptedCertsCache.getUserAcceptedCertsAsKeyStoreInBytes(random);
            if (acceptedCertsStore != null)
            {
                intent.putExtra("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", random);
                intent.putExtra("USER_ACCEPTED_CERTS_KEY_STORE", acceptedCertsStore);
            }
            
            intent.putStringArrayListExtra("ALLOWED_APP_LIST", vpnAllowedAppList);
            
            String certAlias = keyManagerData != null ? keyManagerData.getCertAlias() : null;
            
            // Client-certificate parameters are added only when a certificate alias exists.
            if (!TextUtils.isEmpty(certAlias))
            {
            	keyManagerData.addIntentParams(ctx, intent);
            }

            if(null != profileExclusionList && profileExclusionList.size() > 0)
            {
                intent.putStringArrayListExtra("EXCLUDE_LIST", profileExclusionList);
            }
             m_logger.d("fips:" + (isFipEnabled ? "enabled" : "disabled"));
            intent.putExtra("fips", isFipEnabled);

            // -1 distinguishes a null map from an empty one, which sends 0.
            if (pinnedPublicKeys == null)
            {
            	intent.putExtra("NUM_PINNED_KEYS", -1);
            }
            else
            {
	            // Keys are numbered from 0 in key-set iteration order. Two entries become
	            // PINNED_HOST0/PINNED_KEY0 and PINNED_HOST1/PINNED_KEY1, with NUM_PINNED_KEYS set
	            // to 2.
	            intent.putExtra("NUM_PINNED_KEYS", pinnedPublicKeys.keySet().size());
	            int i = 0;
	            for (String key:pinnedPublicKeys.keySet())
	            {
	            	intent.putExtra("PINNED_HOST" + Integer.toString(i), key);
	            	intent.putExtra("PINNED_KEY" + Integer.toString(i), pinnedPublicKeys.get(key));
	            	i++;
	            }
            }
            
            // State, profile and address are recorded only once the service start is accepted. The
            // address stored is the caller's original string, not addressWithoutPort.
            ComponentName service = ctx.startService(intent);
            if (service != null) 
            {
            	m_ConnectionState = ConnectionState.CONNECTING;
            	m_profileRowId = profileRowId;
            	m_agAddress = addr;
            }
            result = service != null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = false;
		} catch (DeliveryServicesException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Takes a random salt from SecretKeySecurity, Base64-encodes it with the URL-safe alphabet and
	 * returns the characters, so each call yields a new password.
	 */
	public static char[] getRandomPassword()
	{
		byte[] salt = SecretKeySecurity.getRandomSalt();
		String rndString = Base64.encodeToString(salt, Base64.URL_SAFE);
		return rndString.toCharArray();
	}

	public ConnectionState getVpnState()
	{
		return m_ConnectionState;
	}
	
	/**
	 * True only when no callbacks are registered.
	 */
	public boolean canDisconnect()
	{
		return mCallbacks.isEmpty();
	}
	
	public static enum ConnectionState
	{
		DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, RESTARTING
	};
	
	/**
	 * Relaunches the VPN for one profile after the service demanded a restart; started on its own
	 * thread from handleMessage.
	 */
	class ThreadToReLaunchVpn implements Runnable
	{
		Context mAppCtx;
        int mOldPid, mProfileRowId;
		
		ThreadToReLaunchVpn(int vpnPid, int profileRowId, Context applicationContext)
		{
            mOldPid = vpnPid;
            mProfileRowId = profileRowId;
            mAppCtx = applicationContext;
		}
		
		@Override
		public void run() 
		{
			try 
			{
				// Stops the service and blocks until its process is gone, then waits ten more
				// seconds before starting again.
				VpnServiceUtil.waitForVpnToStop(mAppCtx);
                Thread.sleep(10*1000);
			} 
			catch (InterruptedException e1) 
			{
				// An interrupt cuts the wait short, but the relaunch below still happens.
				e1.printStackTrace();
			}
			AndroidDatabaseHelper databaseHelper = AndroidDatabaseHelper.getHelper(mAppCtx);
			// call up vpn start
			DSClientExecutionContext executionContext = new DSClientExecutionContext(null, mAppCtx);
			ProfileData profileData = ProfileManager.getInstance().getProfile(mProfileRowId);
            // The allowed-app list is read again from the database for this profile and gateway
            // rather than reused from the earlier connect.
            ArrayList<String> selectedApps = MAMDBHelper.getVpnAllowedApps(executionContext.getApplicationContext(), databaseHelper, profileData.getProfileRowId(), profileData.m_agInfo.getAccessGatewayAddress());
            try {
                ProfileHelper.restartVPNService(executionContext, profileData, selectedApps);
                
            } catch (DeliveryServicesException e) {
                m_logger.e("Some error while launching VPN due to restart : ", e);
            }
		}
	}
	
}

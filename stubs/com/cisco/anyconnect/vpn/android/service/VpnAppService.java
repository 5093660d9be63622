package com.cisco.anyconnect.vpn.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the VPN app's side of the IVpnService contract (its service, bound with the action
 * IVpnService's name). Plain: it keeps the profiles (well-formed XML) and the PKCS#12 client
 * certificates it is given, and tells its listeners that it is ready, which connections it holds
 * and when it shuts down. It connects no VPN.
 */
public class VpnAppService extends Service {
	private final Map<String, String> profiles = new LinkedHashMap<String, String>();
	private final List<KeyStore> certificates = new ArrayList<KeyStore>();
	private final List<IServiceStateListener> stateListeners = new ArrayList<IServiceStateListener>();
	private final List<IConnectionListener> connectionListeners = new ArrayList<IConnectionListener>();

	private final IVpnConnectionList.Stub connectionList = new IVpnConnectionList.Stub() {
		public List<String> GetAllNames() {
			synchronized (VpnAppService.this) {
				return new ArrayList<String>(profiles.keySet());
			}
		}
	};

	private final IVpnService.Stub binder = new IVpnService.Stub() {
		public boolean RegisterServiceStateListener(IServiceStateListener listener) throws RemoteException {
			synchronized (VpnAppService.this) {
				stateListeners.add(listener);
			}
			listener.ServiceReadyCB();
			return true;
		}

		public boolean UnregisterServiceStateListener(IServiceStateListener listener) {
			synchronized (VpnAppService.this) {
				for (int i = 0; i < stateListeners.size(); i++)
					if (stateListeners.get(i).asBinder() == listener.asBinder())
						return stateListeners.remove(i) != null;
			}
			return false;
		}

		public boolean RegisterConnectionListener(IConnectionListener listener) throws RemoteException {
			synchronized (VpnAppService.this) {
				connectionListeners.add(listener);
			}
			listener.ConnectionUpdateCB(connectionList);
			return true;
		}

		public boolean ImportProfile(String name, String profileXml) throws RemoteException {
			if (name == null || profileXml == null)
				return false;
			try {
				DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(profileXml.getBytes("UTF-8")));
			} catch (Exception e) {
				return false;
			}
			List<IConnectionListener> listeners;
			synchronized (VpnAppService.this) {
				profiles.put(name, profileXml);
				listeners = new ArrayList<IConnectionListener>(connectionListeners);
			}
			for (IConnectionListener l : listeners)
				l.ConnectionUpdateCB(connectionList);
			return true;
		}

		public VpnServiceResult ImportPKCS12WithPassword(byte[] pkcs12, String password) {
			if (pkcs12 == null || password == null)
				return VpnServiceResult.INVALID_INPUT;
			try {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(new ByteArrayInputStream(pkcs12), password.toCharArray());
				synchronized (VpnAppService.this) {
					certificates.add(ks);
				}
				return VpnServiceResult.SUCCESS;
			} catch (IOException e) {
				return e.getCause() instanceof UnrecoverableKeyException ? VpnServiceResult.BAD_PASSWORD
						: VpnServiceResult.INVALID_INPUT;
			} catch (Exception e) {
				return VpnServiceResult.FAILURE;
			}
		}

		public void ShutdownService(String message) throws RemoteException {
			List<IServiceStateListener> listeners;
			synchronized (VpnAppService.this) {
				listeners = new ArrayList<IServiceStateListener>(stateListeners);
				stateListeners.clear();
			}
			for (IServiceStateListener l : listeners)
				l.ServiceShutdownCB(message);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public synchronized Map<String, String> getProfiles() {
		return new LinkedHashMap<String, String>(profiles);
	}

	public synchronized int getCertificateCount() {
		return certificates.size();
	}
}

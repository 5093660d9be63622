/*
 * Probes whether the profile's session is still usable and records the outcome as a code in
 * param.sessionError. execute asks the handler to run the check, waits on mLock, then drops
 * GetSessionCheck and moves on whatever the outcome. executeUI makes the network call itself
 * before calling stopWaiting. Inside the network it asks the encryption key service for vaults;
 * otherwise it asks the access gateway for the account service address.
 */
package com.pelvaro.work.MAM.authstate;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.AuthenticateToStoreParams;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesHelper;
import com.pelvaro.work.deliveryservices.accountservice.results.AGAccountServiceUrlResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.HttpClient;

/**
 * Check the session
 *
 */
public class AuthStateSessionCheck extends AuthState {

	private static final Logger m_logger = Logger.getLogger(AuthStateSessionCheck.class);
	/**
	 * 10*1000 gives 10000, the value passed to waitHere.
	 */
	private static final int TIMEOUT_MS = 10*1000;


	public void execute(AuthenticateToStoreThread ta, IAuthHandler handler) {
		synchronized(mLock) {
			handler.doSessionCheck(ta);
			waitHere(TIMEOUT_MS);
		}		
		// param.sessionError is not read here. The step is removed and the flow continues even
		// when the check failed or the wait ended first.
		ta.getParams().removeOperation(
				AuthenticateToStoreParams.AuthenticateToStoreOperations.GetSessionCheck);
		ta.setNextOptionalAuthState();
	}

	public void executeUI(IUIActivityCallback activityCallback,
			final Context applicationContext, 
			AndroidDatabaseHelper databaseHelper, AuthenticateToStoreParams param) {
		ProfileData profileData = param.authInfo.wProfileData;

		// The profile's network location picks the probe: Inside uses the key service, and any
		// other value uses the access gateway.
		if(NetworkLocationDiscoveryUtil.NetworkLocation.Inside.equals(param.authInfo.wProfileData.getNetworkLocation(applicationContext))) {
			// Built with a null activity callback, unlike the gateway branch, which passes
			// activityCallback.
			DSClientExecutionContext ctx = new DSClientExecutionContext(null, applicationContext);
			//Send the getvaults request to key service to make sure sessionID cookie is valid. 
			EncryptionKeyManager ekm = new EncryptionKeyManager(applicationContext, profileData.getProfileRowId());

			try {
				if(ekm.getVaults(ctx, profileData) != null) {
					// Codes set in this method: 0 means the probe answered, 1 the probe returned
					// nothing, 2 a DeliveryServicesException, 3 a malformed gateway URL, and 4 no
					// gateway info or an empty gateway address.
					param.sessionError = 0;
				} else {
					param.sessionError = 1;
				}
			} catch (DeliveryServicesException e) {
				e.printStackTrace();
				param.sessionError = 2;
			}

		} else {
			if (profileData.m_agInfo != null) {
				String agUrl = profileData.m_agInfo.getAccessGatewayAddress();
				if(!TextUtils.isEmpty(agUrl)) {
					try {
						// new URL throws MalformedURLException for an address it cannot parse, and
						// that maps to code 3.
						URL url = new URL(agUrl);
						DSClientExecutionContext ctx = new DSClientExecutionContext(activityCallback, applicationContext);
						HttpClient httpClient = profileData.getAGHttpClient(ctx).m_httpClient;
						AGAccountServiceUrlResult agResult = AccountServicesHelper.getAGAccountServiceUrl(httpClient, url, profileData.m_agInfo.getAGAuthInfo());
						if(agResult.m_AccountServiceAddress != null) {
							param.sessionError = 0;
						} else {
							param.sessionError = 1;
							m_logger.e("Failed to get AG AccountServiceAddress"); //$NON-NLS-1$
						} 
					} catch (MalformedURLException e) {
						param.sessionError = 3;
						e.printStackTrace();
					} catch (DeliveryServicesException e) {
						param.sessionError = 2;
						e.printStackTrace();
					}
				} else {
					m_logger.e("AccessGateway address is null"); //$NON-NLS-1$
					param.sessionError = 4;
				}
			} else {
				m_logger.e("AccessGateway is null"); //$NON-NLS-1$
				param.sessionError = 4;
			}
		}
		// Reached after either branch because the two checked exception types they throw are
		// caught. It releases the thread waiting in execute.
		stopWaiting();
	}

}

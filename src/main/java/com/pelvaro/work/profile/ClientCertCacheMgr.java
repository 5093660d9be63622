/*
 * Caches client certificate results in memory by label and fetches from ClientCertServiceClient on
 * a miss.
 */
package com.pelvaro.work.profile;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.util.HashMap;

public class ClientCertCacheMgr {
	private HashMap<String,ClientCertResult> m_certList;
	
	public ClientCertCacheMgr() {
		m_certList = new HashMap<String,ClientCertResult>();
	}

    /**
     * Keyed by the result's mLabel, so adding a second result with the same label replaces the
     * first.
     */
    public synchronized void addCert(ClientCertResult certResult) {
    	m_certList.put(certResult.mLabel, certResult);
    }
    
    public synchronized ClientCertResult getCert(String certLabel) {
    	return m_certList.get(certLabel);
    }
    
    public synchronized void revokeCert(String certLabel) {
    	ClientCertResult ccr = getCert(certLabel);

        if (ccr != null) {
        	m_certList.remove(certLabel);
        }
    }
    
    public synchronized void clearCert() {
    	m_certList.clear();
    }

    /**
     * The lookup and the add each take the lock separately, so concurrent misses on one label can
     * both call the service and the later add wins; a null fetch is returned without caching, so
     * the next call fetches again.
     */
    public ClientCertResult getCert(DSClientExecutionContext context,
    		ClientCertServiceClient clientCertService, String certLabel)
    		throws DeliveryServicesException {

    	ClientCertResult ccr = getCert(certLabel);
    	if (ccr == null) {
    		ccr = clientCertService.getClientCert(context, certLabel);
            if (ccr != null)
            	addCert(ccr);
    	}
		return ccr;
    }
}

/*
 * Requests a PKCS#12 client certificate by POSTing a freshly generated random password and an
 * optional label as a form body to the server address. On a 200 response with a non-empty body it
 * returns a ClientCertResult holding the blob, that same password and an ID derived from the blob;
 * any other outcome throws DeliveryServicesException. getEntity builds the body and getCertHash
 * derives the ID, both called only from getClientCert.
 */
package com.pelvaro.work.deliveryservices.clientcert;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.Result;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;

public class ClientCertServiceClient extends DeliveryServiceClient
{
	/**
	 * Byte count for both the password and the random fallback certificate ID; 32 bytes
	 * Base64-encode to 44 characters.
	 */
	private static final int RANDOM_BYTES = 32;
	private static final String KEY = "key=";
	private static final String LABEL = "&label=";
	
	private static final Logger m_logger = Logger.getLogger(ClientCertServiceClient.class);
	
	
	public ClientCertServiceClient(String serverAddress, DeliveryServiceClient.ISFAuthHandler sfAuthHandler)
	{
		super(serverAddress, sfAuthHandler);
	}	
	
	public ClientCertResult getClientCert(DSClientExecutionContext executionContext, String clientCertLabel) throws DeliveryServicesException
	{	
		DSHttpResponse response = null;
		ClientCertResult clientCertResult = null;
		try
		{
			// The server address is used unchanged as the full endpoint URL, path included.
			URL clientCertUrl = new URL(m_serverAddress);
			HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
			httpRequestParameters.setAcceptType("application/pkcs-12");
			httpRequestParameters.setContentType("application/x-www-form-urlencoded");
			
			byte[] random = new byte[RANDOM_BYTES];
            // WorxCrypto's generator is tried first; if it reports failure, SecureRandom.getSeed
            // supplies the 32 bytes instead.
            if (!WorxCrypto.fillWithRandom(random)) {
        		random = SecureRandom.getSeed(RANDOM_BYTES);
        	} 
            // URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the 44 characters on
            // one line.
            String password = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP);
            
            // The body is "key=<password>", followed by "&label=<label>" only when the label is
            // non-empty. The label is URL-encoded.
            String requestEntity = getEntity(clientCertLabel, password);
			response = post(executionContext, clientCertUrl, httpRequestParameters, requestEntity);

            if (!response.isSuccess())
    		{
    			m_logger.e("Received unexpected status " + response.getStatus());
    			throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
    		}
			byte[] pkcsBlob = null;
    		int statusCode = response.getStatusCode();
    		switch(statusCode)
    		{
    			case HttpStatus.SC_OK:
    				m_logger.d("Received 200 response");
    				InputStream is = response.getContent();
    				pkcsBlob = IOUtils.toByteArray(is);
                	is.close();
                	
                	// A 200 response with an empty body is still treated as an error.
                	if(pkcsBlob == null || pkcsBlob.length <= 0)
                	{
                		m_logger.e("empty cert blob");
                		throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedEndpointServiceResponse);
                	}
                	else
                	{
                    	clientCertResult = new ClientCertResult();
                    	clientCertResult.mCertBlob = pkcsBlob;
                    	clientCertResult.mCertType = "Blob";
						clientCertResult.mLabel = clientCertLabel;
                    	clientCertResult.mCertificateID = getCertHash(pkcsBlob);
                    	// The string sent as the key value is the one kept as the certificate
                    	// password.
                    	clientCertResult.mPassword = password.toCharArray();
                	}
                	break;
                default:
                	m_logger.e("Received unexpected HTTP " + statusCode + " response");
                	throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedEndpointServiceResponse);    				
    		}
		}
		catch (MalformedURLException e)
		{
			// Both URL and I/O failures are reduced to a code from Result.getErrorCode before
			// being rethrown.
			throw new DeliveryServicesException(Result.getErrorCode(e));
		}
		catch (IOException e)
		{
			m_logger.w("Received IO exception");
			e.printStackTrace();
			throw new DeliveryServicesException(Result.getErrorCode(e));
		}
		finally
		{
			if(response != null)
				response.consume();
		}
		return clientCertResult;
	}

	/**
	 * A null or empty label gives key=<password> alone; for example, the label My Cert gives
	 * key=<password>&label=My%20Cert.
	 */
	private String getEntity(String clientCertLabel, String password)
	{
		String data = KEY + password;
		if (!TextUtils.isEmpty(clientCertLabel))
			data = data + LABEL + Uri.encode(clientCertLabel);
		
		return data;
	}

	/**
	 * Produces a Base64 ID without line wraps from the blob, trying WorxCrypto.performHash(256,
	 * ...) first and SHA-1 next; only when SHA-1 is unavailable does it use random bytes, and then
	 * the same blob gets a different ID on each call.
	 */
	private String getCertHash(byte[] pkcsBlob) 
	{
		String certID;
		byte[] bSHA256 = WorxCrypto.performHash(256, pkcsBlob);
		if (bSHA256 != null) {
			certID = Base64.encodeToString(bSHA256, Base64.NO_WRAP);
		}
		else {
			MessageDigest dgst;
			try {
				dgst = MessageDigest.getInstance("SHA-1");
				certID = Base64.encodeToString(dgst.digest(pkcsBlob), Base64.NO_WRAP);
			} 
	        catch (NoSuchAlgorithmException e) {
	        	m_logger.w("SHA-1 algorithm not found " + e.getMessage());
				//generate randomByte as certID
	        	byte[] certIDRandomByte = new byte[RANDOM_BYTES];
	        	if (!WorxCrypto.fillWithRandom(certIDRandomByte))
					certIDRandomByte = SecureRandom.getSeed(RANDOM_BYTES);

	        	certID = Base64.encodeToString(certIDRandomByte, Base64.NO_WRAP);
	        }
		}
		return certID;
	}
}

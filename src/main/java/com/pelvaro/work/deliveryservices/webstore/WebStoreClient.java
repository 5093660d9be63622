/*
 * Sends JSON requests over HTTP POST to a fixed StoreWeb path on the configured server.
 * retrieveLaunchUrl reads the "url" field from a 200 reply, and doStockUpdate posts a
 * caller-supplied JSON body. Both methods build their target with getStoreWebUrl and send it
 * through the inherited post methods. A response failing isSuccess becomes a
 * DeliveryServicesException carrying that response, and any other status besides 200 raises
 * StatusErrorUnexpectedResourcesResponse. Any response obtained is consumed in finally, whether
 * the call returns or throws.
 */
package com.pelvaro.work.deliveryservices.webstore;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebStoreClient extends DeliveryServiceClient 
{
	private static final String URL_FETCH_PATH = "/Citrix/StoreWeb/Tiffany";
	private static final String VERB_LAUNCH = "/store/launch"; 
	private static final String VERB_STOCK_TAKE = "/stocktake";
	private static final Logger m_logger = Logger.getLogger(WebStoreClient.class);

	public WebStoreClient(String serverAddress, ISFAuthHandler authHandler) {
		super(serverAddress, authHandler);
	}
	
	private URL getStoreWebUrl(String verb) throws MalformedURLException {
		URL serverUrl =  new URL(m_serverAddress);
		return new URL(serverUrl.getProtocol(), serverUrl.getHost(), serverUrl.getPort(),
				URL_FETCH_PATH + verb);
	}
	
	public String retrieveLaunchUrl(DSClientExecutionContext execContext) throws DeliveryServicesException {
		DSHttpResponse httpResponse = null;
		String returnVal;
		try {
			URL url = getStoreWebUrl(VERB_LAUNCH);
			HttpRequestParameters requestParams = new HttpRequestParameters();
			requestParams.setAcceptType("application/json");
			httpResponse = this.post(execContext, url, requestParams);
			// Passing isSuccess is not enough, because the switch below still rejects every status
			// except exactly 200.
			if (!httpResponse.isSuccess())
				throw new DeliveryServicesException(httpResponse);

			switch (httpResponse.getStatusCode()) {
			case HttpStatus.SC_OK:
				m_logger.d("Received 200 response");
				InputStream is = httpResponse.getContent();
				String jsonString = CtxIoUtils.toString(is);
				// The whole body is read into a string and the stream closed before parsing, so a
				// reply that is not a JSON object, or lacks "url", throws JSONException.
				is.close();
				JSONTokener parser = new JSONTokener(jsonString);
                JSONObject jsonObj = new JSONObject(parser); 
                returnVal = jsonObj.getString("url");
				break;
			default:
				int responseCode = httpResponse.getStatusCode();
				m_logger.e("Received unexpected HTTP " + responseCode + " response");
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
			}

		} catch (MalformedURLException e) {
			// Checked failures are wrapped so callers only ever handle DeliveryServicesException.
			throw new DeliveryServicesException(e);
		} catch (JSONException e) {
			throw new DeliveryServicesException(e);
        } catch (IOException e) {
        	throw new DeliveryServicesException(e);
        } finally {
			if (httpResponse != null) 
				httpResponse.consume();	
		}
		// Reached only through the 200 case, since every other path throws, so returnVal is always
		// assigned here.
		return returnVal;
	}
	
	public void doStockUpdate(
			DSClientExecutionContext execContext, String jsonStockUpdate)    
			throws DeliveryServicesException {

		DSHttpResponse httpResponse = null;
		try {
			URL url = getStoreWebUrl(VERB_STOCK_TAKE);
			
			HttpRequestParameters requestParams = new HttpRequestParameters();
			requestParams.setAcceptType("application/json");
			// jsonStockUpdate goes out unchanged as the request body, so the caller must pass
			// well-formed JSON text.
			requestParams.setContentType("application/json");
			httpResponse = this.post(execContext, url, requestParams, jsonStockUpdate);

			if (!httpResponse.isSuccess())
				throw new DeliveryServicesException(httpResponse);

			switch (httpResponse.getStatusCode()) {
			// The reply body is never read; a 200 status alone counts as success.
			case HttpStatus.SC_OK:
				m_logger.d("Received 200 response");
				break;
			default:
				int responseCode = httpResponse.getStatusCode();
				m_logger.e("Received unexpected HTTP " + responseCode + " response");
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
			}

		} catch (MalformedURLException e) {
			throw new DeliveryServicesException(e);
		} finally {
			if (httpResponse != null) 
				httpResponse.consume();	
		}
	}	
}

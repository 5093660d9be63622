/*
 * Fetches branding images from the delivery server through the base client's get call.
 * getBrandingCatalogue downloads a JSON list that maps image types to locations, and
 * getBrandingResources downloads one PNG for a location taken from that list. Both build their URL
 * from only the scheme, host and port of the server address plus a fixed path, and both consume
 * the response in a finally block whether the call succeeded or threw.
 */
package com.pelvaro.work.deliveryservices.branding;

import com.pelvaro.work.accessgateway.AGHttpClient;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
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
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BrandingServicesClient extends DeliveryServiceClient
{
    private static final Logger m_logger = Logger.getLogger(BrandingServicesClient.class);
    
    /**
     * The catalogue body must be a JSON object whose results array holds objects with name and
     * location strings; a missing key makes getString throw JSONException.
     */
    private static final String JSON_ARRAY_NAME = "results";
    private static final String JSON_RESOURCE_NAME_IDENTIFIER = "name";
    private static final String JSON_RESOURCE_PATH_IDENTIFIER = "location";
    private static final String FETCH_CATALOGUE = "/Citrix/StoreWeb/Tiffany/branding/list/iPad";
    /**
     * Prefix for single-resource fetches; the catalogue location is appended as-is, so a location
     * img/logo.png becomes this prefix directly followed by img/logo.png.
     */
    private static final String FETCH_RESOURCE = "/Citrix/StoreWeb/Tiffany/";
    
    
    public BrandingServicesClient(String serverAddress, DeliveryServiceClient.ISFAuthHandler sfAuthHandler)
    {
        super(serverAddress, sfAuthHandler);
    }

    public BrandingServicesClient(String serverAddress, final HttpClient httpClient, final X509CtxKeyManager keyManager)
    {
        // This handler can only use the fixed HttpClient it was given: every step that would need
        // re-authentication, a storefront challenge answer or network recalibration throws
        // StatusErrorSilentAuthFailed instead of prompting.
        super(serverAddress, new DeliveryServiceClient.ISFAuthHandler() {
            @Override
            public void reAuthenticateWithAG(DSClientExecutionContext executionContext)
                    throws DeliveryServicesException
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
            }

            @Override
            public RequestTokenResponse handleStoreFrontChallenge(
                    DSClientExecutionContext executionContext, CitrixAuthChallenge challenge,
                    SignInActivity.UserInputData userInputData) throws DeliveryServicesException
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
            }

            // Nothing to clear, since this handler keeps no tokens, challenges or protocol list.
            @Override
            public void clearTokensChallengesAndProtocolList(
                    DSClientExecutionContext executionContext)
            {
            }

            @Override
            public boolean doNetworkRecaliberation(
                    DSClientExecutionContext executionContext) throws DeliveryServicesException
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
            }

            @Override
            public AGHttpClient getAGHttpClient(
                    DSClientExecutionContext executionContext)
            {
                // Both the gateway and delivery-services wrappers are built around the one
                // HttpClient passed to the constructor, with null for their other arguments.
                return new AGHttpClient(httpClient,null);
            }

            @Override
            public DSHttpClient getDSHttpClient(
                    DSClientExecutionContext executionContext)
            {
                return new DSHttpClient(null, httpClient,null);
            }

            @Override
            public void refetchCertificate(DSClientExecutionContext executionContext)
            {
            }

            @Override
            public HttpClient getHttpClient(DSClientExecutionContext executionContext)
            {
                return httpClient;
            }
        });
    }

    public Map<BrandingResourceHelper.ImageType, String> getBrandingCatalogue(DSClientExecutionContext executionContext) throws DeliveryServicesException
    {
        // Declared outside the try so the finally block can consume it even when parsing fails
        // midway.
        DSHttpResponse response = null;
        Map<BrandingResourceHelper.ImageType,String> result = new HashMap<BrandingResourceHelper.ImageType, String>();
        try
        {
            URL storeWebUrl = getBrandingUrl(m_serverAddress, FETCH_CATALOGUE);
            HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
            httpRequestParameters.setAcceptType("application/json");
            response = get(executionContext, storeWebUrl, httpRequestParameters);
            // A non-success response becomes an exception built from the response itself before
            // the status switch is reached.
            if (!response.isSuccess())
                throw new DeliveryServicesException(response);
            
            int statusCode = response.getStatusCode();
            // Only 200 is parsed; any other status that isSuccess accepted throws
            // StatusErrorUnexpectedResourcesResponse.
            switch(statusCode)
            {
                case HttpStatus.SC_OK:
                    m_logger.d("Received 200 response");
                    
                    InputStream is = response.getContent();
                    String jsonString = CtxIoUtils.toString(is);
                    is.close();
                    
                    JSONTokener tokener = new JSONTokener(jsonString);
                    JSONObject finalResult = new JSONObject(tokener);
                    JSONArray array = finalResult.getJSONArray(JSON_ARRAY_NAME);
                    for(int i = 0 ; i < array.length(); i++)
                    {
                        JSONObject resultObject = array.getJSONObject(i);
                        String name = resultObject.getString(JSON_RESOURCE_NAME_IDENTIFIER);
                        String location = resultObject.getString(JSON_RESOURCE_PATH_IDENTIFIER);
                        // Keys come from ImageType.getImageType(name); if two entries map to the
                        // same type, the later location replaces the earlier one in the HashMap.
                        result.put(BrandingResourceHelper.ImageType.getImageType(name), location);
                    } 
                    is.close();
                    break;
                default:
                    m_logger.e("Received unexpected HTTP " + statusCode + " response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }
        }
        catch (MalformedURLException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (JSONException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (IOException e)
        {
            throw new DeliveryServicesException(e);
        }
        finally
        {
            if(response != null)
                response.consume();
        }
        
        // An empty results array yields an empty map rather than an error.
        return result;
    }

    private static URL getBrandingUrl(String serverAddress, String pathToFetch)
            throws MalformedURLException
    {
        URL serverUrl = new URL(serverAddress);
        return new URL(serverUrl.getProtocol(), serverUrl.getHost(), serverUrl.getPort(), pathToFetch);
    }

    /**
     * Returns the PNG bytes for one catalogue location, or null when the server answers with a
     * success status other than 200, because that case only logs.
     */
    public byte[] getBrandingResources(DSClientExecutionContext executionContext, String resourceLocation) throws DeliveryServicesException
    {
        byte[] result = null;
        DSHttpResponse response = null;
        try
        {
            HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
            httpRequestParameters.setAcceptType("image/png");
            
            URL resourceUrl = getBrandingUrl(m_serverAddress, FETCH_RESOURCE + resourceLocation);
            response = get(executionContext, resourceUrl, httpRequestParameters);
            if (!response.isSuccess())
                throw new DeliveryServicesException(response);

            int statusCode = response.getStatusCode();
            switch(statusCode)
            {
                case HttpStatus.SC_OK:
                    // A Content-Type such as image/png with parameters still passes the prefix
                    // check; a missing header or any other type throws before the body is read.
                    Header contentTypeHeader = response.getFirstHeader("Content-Type");
                    String contentType = (contentTypeHeader != null) ? contentTypeHeader.getValue() : null;
                    if(contentType == null || !contentType.startsWith("image/png"))
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);

                    InputStream is = response.getContent();
                    result = CtxIoUtils.toByteArray(is);
                    is.close();
                    break;
                default:
                    m_logger.e("Received unexpected HTTP " + statusCode);
            }
        }
        catch (MalformedURLException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (IOException e)
        {
            throw new DeliveryServicesException(e);
        }
        finally
        {
            if(response != null)
                response.consume();
        }
        return result;
    }
}

/*
 * Finds the authentication protocols a service offers through two chained token requests.
 * Initialise stores the service's auth challenge and the two token lifetimes.
 * GetProtocolListForService then asks the challenge's first location for a token, expects a second
 * challenge back, and asks that challenge's location for the list of protocol choices. The list is
 * cached until clearProtocolChoices is called or Initialise gets a challenge that points at a
 * different token service. FindProtocol searches only that cached list, so it finds nothing before
 * a fetch.
 */
package com.pelvaro.work.authmanager.storefront;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenChoice;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenChoices;
import com.pelvaro.work.deliveryservices.tokenservice.TokenServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Contains state and behaviours necessary to enumerate eligible authentication protocols.
 */
public class ProtocolEnumerator
{
    private static final Logger m_logger = Logger.getLogger(ProtocolEnumerator.class);

    private String ProtocolsServiceUrl;
    private CitrixAuthChallenge ServiceChallenge;
    private String ServiceTokenLifeTime;
    private String PrimaryTokenLifeTime;
    private CitrixAuthChallenge TokenForServiceChallenge;
    /**
     * First location of the service challenge at the last fetch; Initialise compares it with a new
     * challenge to decide whether the cached choices still apply.
     */
    private String TokenForServiceUrl;
    /**
     * Cached protocol choices; null means not yet fetched or cleared, and makes the next
     * GetProtocolListForService call fetch again.
     */
    private List<RequestTokenChoice> mProtocolChoices;

    public CitrixAuthChallenge getTokenForServiceChallenge() {
        return TokenForServiceChallenge;
    }

    public void Initialise(CitrixAuthChallenge serviceChallenge,  String primaryTokenLifeTime, String serviceTokenLifeTime)
    {
        if( serviceChallenge == null ){
            throw new IllegalArgumentException("serviceChallenge");
        }
        if (TextUtils.isEmpty(primaryTokenLifeTime)) {
            throw new IllegalArgumentException("primaryTokenLifeTime");
        }
        if (TextUtils.isEmpty(serviceTokenLifeTime)){
            throw new IllegalArgumentException("serviceTokenLifeTime");
        }
        ServiceChallenge = serviceChallenge;
        PrimaryTokenLifeTime = primaryTokenLifeTime;
        ServiceTokenLifeTime = serviceTokenLifeTime;

        // The comparison ignores case. Before any fetch the stored URL is empty and the cache is
        // left alone, so Initialise can be called again on the same instance to switch service.
        if ((!TextUtils.isEmpty(TokenForServiceUrl)) && (!TokenForServiceUrl.equalsIgnoreCase(serviceChallenge.getLocation(0))))
        {
            clearProtocolChoices();
        }
    }

    public void clearProtocolChoices() {
        mProtocolChoices = null;
    }
    public List<RequestTokenChoice> GetProtocolListForService(DSHttpClient client) throws IOException, DeliveryServicesException
    {
        // Both requests run only when nothing is cached. A fetch that throws leaves
        // mProtocolChoices null, so the next call tries again.
        if (mProtocolChoices == null)
        {
            TokenForServiceUrl = ServiceChallenge.getLocation(0);
            String serviceRealm = ServiceChallenge.getRealm();

            m_logger.d("TokenForServiceUrl=" + TokenForServiceUrl );
            // The service's realm and request URI are sent, and the token service must answer with
            // its own challenge, whose first location is the protocols service.
            TokenForServiceChallenge = GetTokenForServiceChallenge(client, TokenForServiceUrl, serviceRealm,
                    ServiceChallenge.getRequestUri().toString(), ServiceTokenLifeTime);

            ProtocolsServiceUrl = TokenForServiceChallenge.getLocation(0);
            String tokenForServiceRealm = TokenForServiceChallenge.getRealm();
            m_logger.d("ProtocolsServiceUrl=" + ProtocolsServiceUrl);
            RequestTokenChoices protocolChoices = GetProtocolsList(client, ProtocolsServiceUrl, tokenForServiceRealm,
                TokenForServiceUrl, PrimaryTokenLifeTime);

            // An empty choice list throws instead of being cached.
            if (protocolChoices.getChoicesCount() <= 0)
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
            }
            mProtocolChoices = protocolChoices.getProtocolList();
        }
        return mProtocolChoices;
    }

    /**
     * Returns the first cached choice whose m_protocol equals protocolName exactly, case included.
     * It returns null when none matches or nothing is cached, and an empty name throws
     * InvalidParameterException.
     */
    public RequestTokenChoice FindProtocol(String protocolName)
    {
        if (TextUtils.isEmpty(protocolName)){
            throw new InvalidParameterException("protocolName");
        }
        m_logger.d("Looking for protocol name:" + protocolName);
        RequestTokenChoice protocolChoice = null;
        if ((mProtocolChoices != null) && (mProtocolChoices.size() != 0))
        {
            for(RequestTokenChoice possiblePCI : mProtocolChoices)
            {
                if (protocolName.equals(possiblePCI.m_protocol)){
                    m_logger.d("Found protocol with name:" + protocolName);
                    protocolChoice = possiblePCI;
                    break;
                }
            }
        }
        return protocolChoice;
    }


    /**
     * Returns the challenge carried by the reply only when its status is
     * StatusDeliveryServicesChallengeReceived; any other status is consumed and rethrown as a
     * DeliveryServicesException.
     */
    private static CitrixAuthChallenge GetTokenForServiceChallenge(DSHttpClient client, String tokenForServiceUrl,
                                          String serviceRealm, String serviceUrl, String serviceTokenLifetime)
            throws DeliveryServicesException {
        DSHttpResponse response = TokenServiceClient.SendTokenRequest(client, tokenForServiceUrl, serviceRealm,
                serviceUrl, serviceTokenLifetime, null, null, null, null, null );
        if (response.getStatus() != AsyncTaskStatus.StatusDeliveryServicesChallengeReceived)
        {
            response.consume();
            throw new DeliveryServicesException(response.getStatus());
        }
        return response.getAuthChallenge();
    }

    /**
     * Accepts only a successful reply with status code 300 and a requesttokenchoices content type,
     * then reads the choices from the body. Each failure path consumes the response before
     * throwing, and the finally block releases it after reading even if parsing throws.
     */
    private RequestTokenChoices GetProtocolsList(DSHttpClient client, String protocolsServiceUrl,
                                                 String tokenForServiceRealm, String tokenForServiceUrl, String tokenLifeTime) throws IOException, DeliveryServicesException
    {
        DSHttpResponse response = TokenServiceClient.SendTokenRequest(client, protocolsServiceUrl, tokenForServiceRealm,
                                                       tokenForServiceUrl, tokenLifeTime, null, null, null, null, null );

        if (!response.isSuccess())
        {
            response.consume();
            throw new DeliveryServicesException(response.getStatus());
        }
        // The entity is taken before the checks but read only once all of them pass.
        HttpEntity entity = response.getEntity();
        int statusCode = response.getStatusCode();

        if (300 != statusCode)
        {
            Logger.e( "GetProtocolsList", "Got status code " + statusCode + " for token request expected status code 300");
            response.consume();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
        }

        Header contentTypeHeader = response.getFirstHeader("Content-Type");
        if (contentTypeHeader == null)
        {
            Logger.e("GetProtocolsList", "Content-Type header not returned" );
            response.consume();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
        }

        String contentType = contentTypeHeader.getValue();
        if (!contentType.startsWith("application/vnd.citrix.requesttokenchoices+xml"))
        {
            Logger.e( "GetProtocolsList", "Content-Type of " + contentType + " invalid for protocol choices response" );
            response.consume();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedProtocolChoiceResponse);
        }

        RequestTokenChoices choices;
        try {
            InputStream responseStream = entity.getContent();
            choices = RequestTokenChoices.Read(responseStream);
        } finally {
            response.consume();
        }

        return choices;
    }

}

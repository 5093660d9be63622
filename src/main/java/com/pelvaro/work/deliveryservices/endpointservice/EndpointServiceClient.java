/*
 * Fetches the endpoints document from the server address held by the superclass and turns it into
 * DSServiceEndpoints. The GET asks for the endpoints media type, and the reply is checked in
 * order: transport success, then status 200 exactly, then a Content-Type starting with the same
 * type. Only after that is the body read as XML and passed to the parser given to the constructor.
 * Every failure surfaces as DeliveryServicesException, and the response is consumed in a finally
 * block.
 */
package com.pelvaro.work.deliveryservices.endpointservice;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.endpointservice.parser.BaseEndpointParser;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

// Client for the Endpoint Service: fetches the endpoints document from the server and
// hands it to the configured parser.
public class EndpointServiceClient extends DeliveryServiceClient {

    /**
     * Sent as the Accept type and required as the prefix of the response Content-Type; both
     * constants hold the same text.
     */
    public static final String AcceptEndpointsHeader  = "application/vnd.citrix.endpoints+xml";
    public static final String EndpointContentType    = "application/vnd.citrix.endpoints+xml";

    private static final Logger m_logger = Logger.getLogger(EndpointServiceClient.class);
    private BaseEndpointParser m_endpointParser ;
    
    /**
     * The parser decides how the XML becomes DSServiceEndpoints, so different endpoint document
     * formats can reuse this client.
     */
    public EndpointServiceClient(String serverAddress, ISFAuthHandler authHandler, BaseEndpointParser parser) {
        super(serverAddress, authHandler);
      m_endpointParser = parser;
    }
    
    public DSServiceEndpoints getEndpointServiceInformation(DSClientExecutionContext ctx) throws DeliveryServicesException {
String tag = "EndpointClient::getEndpointServiceInformation";
        HttpRequestParameters params = new HttpRequestParameters();
        params.setAcceptType(AcceptEndpointsHeader);

        DSServiceEndpoints endpoints;
        DSHttpResponse response = null;

        try {
            // Malformed server addresses are caught below and rethrown as
            // DeliveryServicesException.
            URL endpointServiceURL = new URL(m_serverAddress);

            response = this.get(ctx, endpointServiceURL, params);

            // Failures reported by the response skip the status switch and are rethrown using the
            // response's own status.
            if (response.isSuccess()) {
                int statusCode = response.getStatusCode();

                switch (statusCode) {
                // Only 200 is accepted; any other status that still counts as success, such as
                // 204, falls through to default and throws.
                case HttpStatus.SC_OK:
                    Header contentTypeHeader = response.getFirstHeader("Content-Type");
                    if (contentTypeHeader == null) {
                    m_logger.e(tag + "Content-Type header not returned");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                    }
                    String contentType = contentTypeHeader.getValue();
                    
                    // A prefix match, so a Content-Type that adds a parameter such as ";
                    // charset=utf-8" after the media type still passes.
                    if(!contentType.startsWith(EndpointContentType)) {
                       m_logger.e(tag + "Content-Type of " + contentType + " invalid for endpoint service response");
                       throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
                    }
                    
                    InputStream stream = response.getContent();
                    XMLReadResult xmlReadResult = XmlUtils.readXml(stream);
                                    
                    // Parser errors propagate as XPathExpressionException or
                    // DeliveryServicesException; the former is wrapped below.
                    endpoints = m_endpointParser.parseEndpointDocument(xmlReadResult.getDocument());

                    break;
                default:
                    m_logger.e(tag + "Received unexpected HTTP " + statusCode + " response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                }
            } else {
                throw new DeliveryServicesException(response.getStatus());
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (XPathExpressionException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // Runs on every path, including the throws above, so the response is consumed whether
            // parsing succeeded or not.
            if (response != null) {
                response.consume();
            }
        }

        return endpoints;
    }
}

/*
 * Fetches a discovery document over HTTP, checks it and turns it into a ServiceRecord. The
 * constructor makes the given address end in "/discovery" and passes it to the base client, and
 * getServiceRecord later requests that stored m_serverAddress. The request is rejected, in order,
 * for an unsuccessful response, a status other than 200, a missing or unexpected Content-Type, or
 * unreadable XML; only then does ServiceRecordParser build the record. The response is consumed in
 * a finally block on every path after get returns. A record with no stores or no endpoint URL is
 * refused as an invalid discovery document.
 */
package com.pelvaro.work.deliveryservices.discoveryservice;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.ServiceRecordParser;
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

public class DiscoveryServiceClient extends DeliveryServiceClient {
    private static final String DiscoveryDocumentPath      = "discovery";
    private static final String DiscoveryDocumentPathSlash = "/discovery";
    private static final String AcceptHeader               = "application/vnd.citrix.discovery+xml";
    /**
     * The response Content-Type must start with this type or with the legacy type below. Matching
     * by prefix lets parameters such as a charset follow the type.
     */
    private static final String ContentType                = "application/vnd.citrix.discovery+xml";
    private static final String ContentTypeLegacy          = "application/vnd.citrix.receiver.configure";

    private static final Logger m_logger                   = Logger.getLogger(DiscoveryServiceClient.class);

    public DiscoveryServiceClient(String serviceAddress, ISFAuthHandler isfAuthHandler) {
        super(getAddress(serviceAddress), isfAuthHandler);
    }

    /**
     * Examples: "a/b" becomes "a/b/discovery", "a/b/" becomes "a/b/discovery", and "a/discovery"
     * is left unchanged. A null address throws NullPointerException.
     */
    private static String getAddress(String serviceAddress) {
        String newServiceAddress = serviceAddress;
        if (!newServiceAddress.endsWith(DiscoveryDocumentPathSlash)) {
            if (!newServiceAddress.endsWith("/")) {
                newServiceAddress += DiscoveryDocumentPathSlash;
            } else {
                newServiceAddress += DiscoveryDocumentPath;
            }
        }
        return newServiceAddress;
    }

    public ServiceRecord getServiceRecord(DSClientExecutionContext context) throws DeliveryServicesException {
        m_logger.d("getServiceRecordParserEntry");
        HttpRequestParameters params = new HttpRequestParameters();
        params.setAcceptType(AcceptHeader);

        ServiceRecord serviceRecord;

        DSHttpResponse httpResponse = null;
        try {
            // Uses the address normalized in the constructor. A malformed address throws
            // MalformedURLException, which is wrapped further down.
            URL serviceRecordAddress = new URL(this.m_serverAddress);
            httpResponse = get(context, serviceRecordAddress, params);

            if (!httpResponse.isSuccess()) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedServiceRecordResponse);
            }

            int statusCode = httpResponse.getStatusCode();

            m_logger.d("getServiceRecordParserGet of discovery document URL returned " + statusCode);
            // Even when isSuccess passes, only exactly 200 is accepted, so any other status is
            // rejected here.
            if (HttpStatus.SC_OK != statusCode) {
                m_logger.e("getServiceRecordParserReceived unexpected HTTP " + statusCode + " response");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedServiceRecordResponse);
            }

            // Check that the content type header is as we expect
            Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
            if (contentTypeHeader == null) {
                m_logger.e("getServiceRecordParserContent-Type header not returned");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
            }

            String contentTypeHeaderValue = contentTypeHeader.getValue();
            if (!contentTypeHeaderValue.startsWith(ContentType) && !contentTypeHeaderValue.startsWith(ContentTypeLegacy)) {
                m_logger.e("getServiceRecordParserContent-Type invalid content type returned "
                        + contentTypeHeader.getValue());
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
            }

            InputStream entityContent = httpResponse.getContent();

            XMLReadResult xmlReadResult = XmlUtils.readXml(entityContent);
            if (!xmlReadResult.isSuccess()) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
            }

            // An XPathExpressionException from the parser is mapped to
            // StatusErrorInvalidServiceRecord below.
            serviceRecord = ServiceRecordParser.createFromDocument(xmlReadResult.getDocument());
            m_logger.d("getServiceRecordParserSuccessfully created discovery document parser");
        } catch (XPathExpressionException xPathError) {
            xPathError.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
        } catch (MalformedURLException ex) {
            throw new DeliveryServicesException(ex);
        } catch (IOException ex) {
            throw new DeliveryServicesException(ex);
        } finally {

            // httpResponse is still null when building the URL or calling get failed, and in that
            // case there is nothing to consume.
            if (httpResponse != null) {
                httpResponse.consume();
            }
        }

        // Runs only after the try completed, so serviceRecord is assigned. m_stores starts as an
        // empty list, but the parser can still leave it empty or set it to null, and either case
        // fails here.
        if (serviceRecord == null || serviceRecord.m_stores == null || serviceRecord.m_stores.isEmpty() || serviceRecord.m_endPointServiceUrl == null) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
        }

        return serviceRecord;
    }

}

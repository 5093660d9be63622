/*
 * Client for the MDM delivery service; it checks device enrollment and posts app install and
 * uninstall requests to paths appended to the account's server address. Each call sends one
 * request through the inherited get or post and checks that the response succeeded, then branches
 * on the HTTP status. A 200 is success, a 500 carries an XML error document that MDMServiceError
 * maps to a task status, and any other status is an unexpected response. Failures, including URL
 * and IO errors, leave as DeliveryServicesException. Each response is consumed in a finally block
 * whatever the outcome, and only install retries, once, after a socket timeout.
 */
package com.pelvaro.work.deliveryservices.mdmservice;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.results.EnrollmentCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.HttpUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public class MDMServiceClient extends DeliveryServiceClient 
{
    private static final Logger m_logger = Logger.getLogger("MDMServiceClient");

    /**
     * Appended to getServerAddress() as is, so a base address ending in a slash yields a double
     * slash in the path.
     */
    private static final String ENROLLMENT_CHECK_SUFFIX = "/device/enrollment";
    private static final String APP_INSTALL_SUFFIX = "/app/install";
    private static final String APP_UNINSTALL_SUFFIX = "/app/uninstall";
    
    /**
     * Read from the headers of a 200 enrollment response; each carries a boolean as text.
     */
    private static final String X_CITRIX_MDM_ENROLLED_KEY = "X-Citrix-MDM-enrolled";
    private static final String X_CITRIX_MDM_REQUIRED_KEY = "X-Citrix-MDM-required";
    
    
    /**
     * Creates a new MDM service client
     * 
     * @param serverAddress Base address of the MDM delivery service for the account
     * @param authHandler authentication handler for finalization of unauthorized access errors
     */
    public MDMServiceClient(String serverAddress, ISFAuthHandler authHandler)
    {
        super(serverAddress, authHandler);
    }

    /**
     * Resets the secondary access token of this client.
     * 
     * @param secondaryToken replacement access token
     */
    public void setSecondaryToken(RequestTokenResponse secondaryToken)
    {
      // Hands the token to the inherited setToken; no request is made here.
      setToken(secondaryToken);
    }

    /**
     * Determines the enrollment status of the device.
     * 
     * @param context execution context in which this operation will be performed
     * @return enrollment status
     * @throws DeliveryServicesException on all errors
     */
    public EnrollmentCheckResult getEnrollmentStatus(DSClientExecutionContext context) throws DeliveryServicesException
    {
        // Returned as it is when a 200 response lacks both headers, so the flags keep the result's
        // own defaults.
        EnrollmentCheckResult result = new EnrollmentCheckResult();

        String deviceEnrollmentCheckAddress = getServerAddress() + ENROLLMENT_CHECK_SUFFIX;

        DSHttpResponse response = null;
        try 
        {
            response = get(context, new URL(deviceEnrollmentCheckAddress));
            // A response can pass this check and still carry status 500, which the switch below
            // handles separately.
            if (!response.isSuccess()) {
                throw new DeliveryServicesException(response);
            }

            int statusCode = response.getStatusCode();
            m_logger.d("Received status " + statusCode + " for " + deviceEnrollmentCheckAddress);

            switch (statusCode) {
              case HttpStatus.SC_OK:
                Header[] headers = response.getAllHeaders();
                
                Header mdmEnrolledHeader = HttpUtilities.getFirstHeader(headers, X_CITRIX_MDM_ENROLLED_KEY);
                if (mdmEnrolledHeader != null) 
                {
                  // Boolean.valueOf is true only for the text true in any letter case, so a header
                  // of TRUE gives true while yes or 1 gives false.
                  result.setDeviceEnrolled(Boolean.valueOf(mdmEnrolledHeader.getValue())); 
                  m_logger.d("Enrolled: " + result.isDeviceEnrolled());
                }
                Header mdmEnrollmentRequiredHeader = HttpUtilities.getFirstHeader(headers, X_CITRIX_MDM_REQUIRED_KEY);
                if (mdmEnrollmentRequiredHeader != null) 
                 {
                 result.setDeviceEnrollmentRequired(Boolean.valueOf(mdmEnrollmentRequiredHeader.getValue()));
                 m_logger.d("Enrollment required: " + result.isDeviceEnrollmentRequired());
                 }  
                
           break;
           case HttpStatus.SC_INTERNAL_SERVER_ERROR:
               // The 500 body is parsed as XML; an unreadable body becomes an unexpected-response
               // error rather than an XML exception.
               XMLReadResult xmlResult = XmlUtils.readXml(response.getContent());
               if (!xmlResult.isSuccess()) {
                   throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
               }
               try {

                   MDMServiceError error = MDMServiceError.getMDMErrorFromDocument(xmlResult.getDocument());
                   if (error != null) {
                       m_logger.e(error.getErrorString());
                       // Error codes that the table maps to nothing specific fall back to
                       // StatusErrorMDMServiceUnexpectedResponse here.
                       throw new DeliveryServicesException(error.getStatus(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse));
                   } else {
                       throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
                   }
               } catch (XPathExpressionException e) {
                   throw new DeliveryServicesException(e);
               }
          // No fall-through reaches this label from the 500 case, because every path there throws.
          default:
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
          }
        } 
        catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (response != null) {
                // Runs on success and on every throw, so the response is consumed even when an
                // exception leaves the method.
                response.consume();
            }
        }

        return result;
    }

    /**
     * MDM service to intsall a resource
     * @param context execution context in which this operation will be performed
     * @param data AppInstallDto xml representation in terms of resId and resType 
     * to install an resource(application) onto the device
     * @throws DeliveryServicesException
     */
    public void appInstall(DSClientExecutionContext context, AppInstallDto data) throws DeliveryServicesException
    {
        // Starts the attempt count at 0, which leaves room for one retry.
        appInstall(context, data, 0); 
    }
    
    /**
     * runNo counts earlier attempts; only a call with runNo 0 may retry, so at most two requests
     * are sent.
     */
    private void appInstall(DSClientExecutionContext context, AppInstallDto data,int runNo) throws DeliveryServicesException
    {
        String appInstallAddress = getServerAddress() + APP_INSTALL_SUFFIX;
        DSHttpResponse response = null;
        try
        {
            // Checked at the start of each attempt, so a cancel that arrives before the retry
            // stops it.
            context.throwIfCancelled();
            HttpRequestParameters params = new HttpRequestParameters();
            params.setContentType(AppInstallDto.CONTENT_TYPE);
            response = post(context, new URL(appInstallAddress),params, data);
            if (!response.isSuccess())
            {
                // retry once on a socket timeout
                if (runNo < 1
                        && (response.getStatus() == AsyncTaskStatus.StatusIOException && (response.getException() instanceof SocketTimeoutException)))
                {
                  // Example: the first post fails with StatusIOException caused by a
                  // SocketTimeoutException, runNo 0 passes the check, and the call recurses with
                  // 1; if that also times out, 1 fails the check and the response is thrown. The
                  // retry runs inside this try, so the first response is consumed only after the
                  // retry ends.
                  appInstall(context, data, ++runNo);
                }
                else
                {
              // Any other failure, or a second timeout, is thrown wrapped around the response.
              throw new DeliveryServicesException(response);
                }
            }
            else
            {

                int statusCode = response.getStatusCode();
                m_logger.d("Received status " + statusCode + " for " + appInstallAddress);
                switch (statusCode)
                {
                case HttpStatus.SC_OK:
                    InputStream is = response.getContent();
                    if (is != null)
                    {
                        // Reads the body to its end and discards it; a 200 needs nothing from its
                        // content.
                        CtxIoUtils.toString(is);
                    }
                    m_logger.d("App install request completed successfully");
                    return;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    XMLReadResult xmlResult = XmlUtils.readXml(response.getContent());
                    if (!xmlResult.isSuccess())
                    {
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
                    }
                    try
                    {
                        MDMServiceError error = MDMServiceError.getMDMErrorFromDocument(xmlResult.getDocument());
                        if (error != null)
                        {
                            m_logger.e(error.getErrorString());
                            // Codes the table does not map become StatusMDMInstallFailed, so a 500
                            // on install defaults to an install failure rather than an unexpected
                            // response.
                            throw new DeliveryServicesException(error.getStatus(AsyncTaskStatus.StatusMDMInstallFailed));
                        }
                        else
                        {
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMInstallFailed);
                        }
                    }
                    catch (XPathExpressionException e)
                    {
                        throw new DeliveryServicesException(e);
                    }

                // Reached only for statuses other than 200 and 500; the 500 case always throws
                // before here.
                default:
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
                }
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

            if (response != null)
            {

                response.consume();
            }
        }
    }

    /**
     * 
     * MDM service to remove a resource installed resource from the devide           
     * @param context execution context in which this operation will be performed
     * @param data AppUninstallDto xml representation in term of resId and resType
     *  to uninstall installed resource(application) onto the device
     * @throws DeliveryServicesException
     */
    public void appUninstall(DSClientExecutionContext context, AppUninstallDto data) throws DeliveryServicesException 
    {
        // Unlike install, uninstall checks no cancellation and never retries, so a timeout fails
        // at once.
        String appUninstallAddress = getServerAddress() + APP_UNINSTALL_SUFFIX;
        DSHttpResponse response = null;
        try 
        {
            HttpRequestParameters params = new HttpRequestParameters();
            params.setContentType(AppUninstallDto.CONTENT_TYPE);
            response = post(context, new URL(appUninstallAddress),params, data);
            if (!response.isSuccess()) 
            {
                throw new DeliveryServicesException(response);
            }
            else
            {
                int statusCode = response.getStatusCode();
                m_logger.d("Received status " + statusCode + " for " + appUninstallAddress);
                switch (statusCode)
                {
                case HttpStatus.SC_OK:
                    InputStream is = response.getContent();
                    if (is != null)
                    {
                        CtxIoUtils.toString(is);
                    }
                    m_logger.d("App un-install request completed successfully");
                    return;
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    XMLReadResult xmlResult = XmlUtils.readXml(response.getContent());
                    if (!xmlResult.isSuccess())
                    {
                        // Here an unreadable 500 body reports StatusMDMUninstallFailed, where
                        // install and enrollment report an unexpected response.
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMUninstallFailed);
                    }
                    try
                    {
                        MDMServiceError error = MDMServiceError.getMDMErrorFromDocument(xmlResult.getDocument());
                        if (error != null)
                        {
                            m_logger.e(error.getErrorString());
                            throw new DeliveryServicesException(error.getStatus(AsyncTaskStatus.StatusMDMUninstallFailed));
                        }
                        else
                        {
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMUninstallFailed);
                        }
                    }
                    catch (XPathExpressionException e)
                    {
                        // An XPath failure also becomes StatusMDMUninstallFailed instead of
                        // wrapping the exception as the other methods do.
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusMDMUninstallFailed);
                    }
                default:
                    // Statuses other than 200 and 500 report an unexpected response, the same as
                    // install.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
                }
            }
        } 
        catch (MalformedURLException e) 
        {
            throw new DeliveryServicesException(e);
        } catch (IOException e) 
        {
            throw new DeliveryServicesException(e);
        } finally 
        {
            if (response != null) 
            {
                response.consume();
            }
        }
    } 
}

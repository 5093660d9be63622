/*
 * Client for a key-management service that talks to it through the inherited post method.
 * getVaultServerURLs posts to the configured server address and parses a plain-text list of vault
 * server addresses. retrieveKey posts to one such address with a creation header and returns the
 * response body as the key text. Once a response passes isSuccess, both methods map HTTP 404 to an
 * application-removed status and any other non-200 code to an unexpected-response status. Both
 * wrap URL and I/O errors in DeliveryServicesException and release any response they got in
 * finally.
 */
package com.pelvaro.work.deliveryservices.keymanagementservice;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import org.apache.http.HttpStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class KeyManagementServiceClient extends DeliveryServiceClient
{
    private static final Logger m_logger = Logger.getLogger(KeyManagementServiceClient.class);
    /**
     * Value of the creation header that retrieveKey sends with each key request.
     */
    private final static String YES_STRING = "yes";

    public KeyManagementServiceClient(String serverAddress, ISFAuthHandler authHandler)
    {
        super(serverAddress, authHandler);
    }

    /**
     * Reads the body as a line-based list: the first line is a count N, then the next N lines are
     * addresses. For a body of "2", "vaultA", "vaultB", "extra" the result is [vaultA, vaultB],
     * and the extra line is ignored.
     */
    public List<String> getVaultServerURLs(DSClientExecutionContext context) throws DeliveryServicesException
    {
        List<String> result = new ArrayList<String>();
        DSHttpResponse response = null;
        try
        {
            // Get the server addresses
            URL keyManagementServiceAddressUrl = new URL(m_serverAddress);

            // check for cancellation
            context.throwIfCancelled();

            // Post request
            HttpRequestParameters params = new HttpRequestParameters();
            // The request is sent with a fresh HttpRequestParameters that has nothing added to it.
            response = post(context, keyManagementServiceAddressUrl, params);

            // A response that reports failure is thrown as-is before its status is examined, so
            // the switch below only sees responses that isSuccess accepted.
            if (!response.isSuccess())
            {
                throw new DeliveryServicesException(response);
            }

            // Check what response code we got back
            int statusCode = response.getStatusCode();

            switch (statusCode)
            {
                case HttpStatus.SC_OK:

                    // Get content of resource response
                    InputStream isr = response.getContent();

                    // The reader uses the platform default charset. The first line must be a bare
                    // integer: an empty body makes readLine return null, and parseInt then throws
                    // NumberFormatException, as it also does for spaces around the digits.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(isr));

                    // Get number of vault servers
                    int numServers = Integer.parseInt(rd.readLine());

                    // Get list of vault servers address
                    for (int idx = 0; idx < numServers; ++idx)
                    {
                        // readLine returns null once the body ends, so a count larger than the
                        // lines present adds null entries. A zero or negative count adds nothing.
                        result.add(rd.readLine());
                    }

                    m_logger.d("Vault servers located successfully");

                    // The readers are closed only on this success path. When an exception is
                    // thrown, only the consume call in finally runs.
                    rd.close();
                    isr.close();
                    break;

                case HttpStatus.SC_NOT_FOUND:
                {
                    m_logger.e("Received HTTP 404 response");
                    // A 404 is reported as the application having been removed.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
                }

                // Invalid response code
                default:
                    m_logger.e("Received unexpected HTTP " + statusCode + " response");
                    // Any status other than 200 or 404 ends here.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }

        }
        catch (MalformedURLException e)
        {
            // MalformedURLException is itself an IOException, so it must be caught before the
            // IOException clause. Both are wrapped the same way.
            throw new DeliveryServicesException(e);
        }
        catch (NumberFormatException e)
        {
            // Raised when the count line is missing or not numeric.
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
                // Runs on success and on every exception once post has returned a response, so the
                // response is released even when parsing the body fails.
                response.consume();
            }
        }

        return result;

    }

    /**
     * Posts to a vault address, passing vaultname to the four-argument post overload. Returns the
     * body text of a 200 response, which may be null, so callers must check it.
     */
    public String retrieveKey(DSClientExecutionContext context, String vaultserveraddress, String vaultname) throws DeliveryServicesException
    {
        String result;
        DSHttpResponse response = null;

        try
        {
            // A malformed vaultserveraddress fails here, before any request is sent, and is
            // wrapped as DeliveryServicesException.
            URL vaultServerAddressUrl = new URL(vaultserveraddress);

            // Post request
            HttpRequestParameters params = new HttpRequestParameters();

            params.addHeader("X-Citrix-KMS-Create", YES_STRING);

            response = post(context, vaultServerAddressUrl, params, vaultname);

            if (!response.isSuccess())
            {
                throw new DeliveryServicesException(response);
            }

            // Check what response code we got back
            int statusCode = response.getStatusCode();

            switch (statusCode)
            {
                case HttpStatus.SC_OK:
                    m_logger.d("Received 200 response");

                    InputStream is = response.getContent();

                    // The result is whatever CtxIoUtils.toString returns. A null is only logged,
                    // not thrown, so the method can return null.
                    result = CtxIoUtils.toString(is);
                    is.close();

                    if (result != null)
                    {
                        m_logger.i("MAM key retrieved successfully");
                    }
                    else
                    {
                        m_logger.e("MAM key retrieved failed");
                    }

                    break;

                case HttpStatus.SC_NOT_FOUND:
                {
                    m_logger.e("Received HTTP 404 response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
                }

                // Invalid response code
                default:
                    m_logger.e("Received unexpected HTTP " + statusCode + " response");
                    // Every non-200 branch throws, which is what lets result be definitely
                    // assigned at the return.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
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

        return result;

    }

}

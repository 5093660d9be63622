/*
 * Uploads a zipped log file into a remote support chat session over HTTP with Apache HttpClient,
 * sending the caller's cookie string as the Cookie header of every request. getAuthenticityToken
 * fetches the chat room page and scrapes a form token from it; that token is the authToken the two
 * upload methods need, so it must be obtained first. sendUploadStartingRequest announces the file,
 * then sendUploadRequest builds a multipart/form-data body in a temporary file beside the zip and
 * posts it. Non-200 statuses, a missing token and I/O or URL errors all surface as
 * DeliveryServicesException.
 */
package com.pelvaro.work.support.GTA;

import android.text.TextUtils;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GTASessionClient {

    /**
     * Public, unlike the other endpoints, so code outside this class can reach it; no method in
     * this class sends a request to it.
     */
    public static final String GTAChatEndURL = "https://app.gotoassist.com/app_instance/support_center/chat/end_chat_immediately";
    private static final String GTAChatRoomURL = "https://app.gotoassist.com/app_instance/support_center/chat/room";
    private static final String GTAChatInitMessageURL = "https://app.gotoassist.com/app_instance/support_center/chat/room?initial_message=";
    private static final String GTAChatUploadStartedURL = "https://app.gotoassist.com/app_instance/support_center/chat/upload_started";
    private static final String GTAChatUploadURL = "https://app.gotoassist.com/app_instance/support_center/chat/upload";

    /**
     * The token is cut from the page as exactly this many raw characters, before URL-decoding, so
     * its length after decoding can be smaller.
     */
    private static final int LEN_AUTHENTICITY_TOKEN = 44;

    /**
     * Multipart delimiter lines in the body are "--" followed by this value, so the literal
     * delimiter lines in sendUploadRequest must change together with this constant.
     */
    private static final String MSG_BOUNDARY = "---------------------------56334505861032440161347821130";

    private static final Logger m_logger = Logger.getLogger(GTASessionClient.class);

    /**
     * Text that precedes the token in the page; the token begins right after the single quote that
     * ends this marker.
     */
    private static final String TAG_AUTHENTICITY_TOKEN = "authenticity_token : '";

    /**
     * One client instance serves all three requests of a session; the constructor replaces this
     * initial instance.
     */
    DefaultHttpClient m_defaultHttpClient = new DefaultHttpClient();

    /**
     * Sent unchanged as the Cookie header, so it must already be in header format.
     */
    String m_cookies;

    public GTASessionClient(String cookies) {
        m_cookies = cookies;

        m_defaultHttpClient = new DefaultHttpClient();
    }

    /**
     * Returns null when the page is empty or lacks the marker. For example, if the marker is found
     * at index 100, its 22 characters put the token start at 122, and characters 122 to 165 are
     * taken and then URL-decoded.
     */
    private static String getAuthTokenFromResponse(final String initresponse) {
        String authenticityToken = null;
        if (!TextUtils.isEmpty(initresponse)) {
            int indexoftoken = initresponse.indexOf(TAG_AUTHENTICITY_TOKEN);
            if (indexoftoken != -1) {
                int tokenStartIndex = indexoftoken + TAG_AUTHENTICITY_TOKEN.length();
                authenticityToken = initresponse.substring(tokenStartIndex, tokenStartIndex + LEN_AUTHENTICITY_TOKEN);

                try {
                    // Decoding turns percent escapes such as %2B back into their characters; if
                    // UTF-8 were unsupported, the raw substring is kept.
                    authenticityToken = URLDecoder.decode(authenticityToken, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return authenticityToken;
    }

    /**
     * Requests the room page with the initial_message parameter and returns the scraped token. It
     * returns null only when the client yields no response; empty bodies, a missing token and
     * non-200 codes all throw instead.
     */
    public String getAuthenticityToken(DSClientExecutionContext asyncTask) throws DeliveryServicesException {

        HttpResponse response = null;
        try {
            URL initialMessageAddressUrl = new URL(GTAChatInitMessageURL);

            HttpGet httpGetRequest = new HttpGet(initialMessageAddressUrl.toURI());
            httpGetRequest.setHeader("Cookie", m_cookies);

            // Cancellation is checked just before and just after the blocking request, so a
            // cancelled task never starts the call and never processes its result.
            asyncTask.throwIfCancelled();
            response = m_defaultHttpClient.execute(httpGetRequest);
            asyncTask.throwIfCancelled();

            // Check the response for success
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();

                switch (statusCode) {
                    case HttpStatus.SC_OK: {
                        m_logger.d("Received 200 or 302 response");
                        InputStream is = response.getEntity().getContent();
                        // Reads the whole body into memory because the token can appear anywhere
                        // in the page.
                        String initresponse = CtxIoUtils.toString(is);
                        is.close();

                        if (TextUtils.isEmpty(initresponse)) {
                            m_logger.e("Received empty response in getAuthenticityToken");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                        }

                        String authenticityToken = getAuthTokenFromResponse(initresponse);
                        if (TextUtils.isEmpty(authenticityToken)) {
                            m_logger.e("Could not find authenticity token");
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                        }

                        return authenticityToken;
                    }

                    // Every status except 200, redirects included, is treated as a failure.
                    default: {
                        m_logger.e("Received unexpected HTTP " + statusCode + " response");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // Consuming the entity in finally releases the connection even when parsing throws,
            // which the shared client needs before it can send the next request.
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Posts a URL-encoded form naming the file Logs.zip and carrying the token. The response body
     * is only closed, never read, so success means just a 200 status.
     */
    public void sendUploadStartingRequest(DSClientExecutionContext asyncTask, String authToken) throws DeliveryServicesException {

        HttpResponse response = null;
        try {

            URL uploadStartingAddressUrl = new URL(GTAChatUploadStartedURL);
            HttpPost httpPostRequest = new HttpPost(uploadStartingAddressUrl.toURI());
            httpPostRequest.setHeader("Cookie", m_cookies);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("file_name", "Logs.zip"));
            nameValuePairs.add(new BasicNameValuePair("authenticity_token", authToken));

            httpPostRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            asyncTask.throwIfCancelled();
            response = m_defaultHttpClient.execute(httpPostRequest);
            asyncTask.throwIfCancelled();

            // Check the response for success
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();

                // Check the response for success
                switch (statusCode) {
                    case HttpStatus.SC_OK: {
                        m_logger.d("Received 200 response");
                        InputStream is = response.getEntity().getContent();
                        is.close();
                        break;
                    }

                    default: {
                        m_logger.e("Received unexpected HTTP " + statusCode + " response");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // Unlike getAuthenticityToken, this does not check for a null entity before consuming
            // it.
            if (response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the zip as a multipart form with the token and the file part. Both the zip at
     * zippedLogFilePath and the temporary body file are deleted in finally, on success and on
     * failure alike, so a retry needs a freshly written zip.
     */
    public void sendUploadRequest(DSClientExecutionContext asyncTask, String zippedLogFilePath, String authToken) throws DeliveryServicesException {
        HttpResponse response = null;
        File zipFile = null;
        File sendFile = null;
        FileOutputStream fos = null;
        FileInputStream fis = null;

        try {
            asyncTask.throwIfCancelled();

            URL uploadAddressUrl = new URL(GTAChatUploadURL);

            zipFile = new File(zippedLogFilePath);
            // The body is staged on disk beside the zip under a fixed name, so an existing
            // temp.dat in that directory is overwritten.
            sendFile = new File(zipFile.getParent(), "temp.dat");

            m_logger.d("Zip file Size =" + zipFile.length());

            // Create request. The zip file must be wrapped in a multipart/form-data structure
            HttpPost httpPostRequest = new HttpPost(uploadAddressUrl.toURI());
            httpPostRequest.setHeader("Cookie", m_cookies);
            // The boundary declared here must match the delimiter lines written into the body, or
            // the server cannot split the parts.
            httpPostRequest.setHeader("Content-Type", "multipart/form-data; boundary=" + MSG_BOUNDARY);
            httpPostRequest.setHeader("Accept", "application/json, text/javascript, */*; q=0.01");
            httpPostRequest.setHeader("Accept-Encoding", "gzip, deflate");
            httpPostRequest.setHeader("Referer", GTAChatRoomURL);
            httpPostRequest.setHeader("X-Requested-With", "XMLHttpRequest");

            // Form field carrying the token; the blank line (two CRLFs) separates the part headers
            // from the value, and the trailing CRLF ends the value before the next delimiter.
            String authenticityTokenPart = "Content-Disposition: form-data; name=\"authenticity_token\"\r\n\r\n"
                    + authToken + "\r\n";

            fos = new FileOutputStream(sendFile);
            // First section of the body: a delimiter, the token part, another delimiter, and the
            // headers of the file part, ending in a blank line so the zip bytes follow directly as
            // the part content.
            String part1 = "-----------------------------56334505861032440161347821130\r\n"
                    + authenticityTokenPart
                    + "-----------------------------56334505861032440161347821130\r\n"
                    + "Content-Disposition: form-data; name=\"attachable[uploaded_data]\"; filename=\"Logs.zip\"\r\n"
                    + "Content-Type: application/zip\r\n" + "\r\n";

            fos.write(part1.getBytes("UTF-8"));

            fis = new FileInputStream(zippedLogFilePath);
            // The zip bytes are copied unchanged between the file part headers and the closing
            // delimiter.
            CtxIoUtils.copy(fis, fos);
            fis.close();

            // The closing delimiter is the boundary with a trailing "--", which tells the server
            // that no more parts follow.
            String part2 = "\r\n--" + MSG_BOUNDARY + "--\r\n";
            fos.write(part2.getBytes("UTF-8"));
            fos.flush();
            // The file must be completely written and closed before FileEntity reads it for
            // sending, which is why it is closed here and not only in finally.
            fos.close();

            m_logger.d("Upload request Size =" + sendFile.length());

            // FileEntity streams the staged file from disk, so the whole body is never held in
            // memory.
            FileEntity requestEntity = new FileEntity(sendFile, "binary/octet-stream");
            httpPostRequest.setEntity(requestEntity);

            response = m_defaultHttpClient.execute(httpPostRequest);

            // Check the response for success
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();

                // Check the response for success
                switch (statusCode) {
                    case HttpStatus.SC_OK: {
                        m_logger.d("Received 200 response");
                        // Only the status matters; the response content is closed without being
                        // read.
                        response.getEntity().getContent().close();
                        break;
                    }

                    default: {
                        m_logger.e("Received unexpected HTTP " + statusCode + " response");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // These closes repeat the ones in the try block for when an exception skipped them, so
            // the files are released before they are deleted.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Deletion happens whether or not the upload succeeded, so the zip does not survive
            // this call.
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }

            if (sendFile != null && sendFile.exists()) {
                sendFile.delete();
            }
        }
    }
}

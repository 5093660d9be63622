/*
 * Reports geofence status to the server with an HTTP GET sent through a client that uses the app's
 * client certificate key and trust managers. The public report methods build the URL from the
 * configured server, the geofence path and the breach flag, adding locServiceDisabled only when it
 * is true. When a send fails, the whole URL is stored through GeofencePolicyManager, and
 * sendPendingGeofenceResult later resends it and removes it once the resend succeeds.
 */
package com.pelvaro.work.location.geofence;

import android.content.Context;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.tellelin.avenger.certificate.Cert;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.net.HttpURLConnection;

/**
 * Class to report back geofence status
 */
public class GeofenceClient 
{
    
    private static final Logger logger = Logger.getLogger(GeofenceClient.class);
    /**
     * The breach flag's Boolean text, true or false, is appended right after this query prefix.
     */
    private static final String GEOFENCE_URL_PATH = "/cdg/geofence?breach=";
    private static final String LOC_SERVICE_DISABLED ="&locServiceDisabled=";
    
    /**
     * Send geofence result to server
     */
    public static boolean sendGeofenceResult(Context context, boolean isBreached)
    {
        // Passing false here means the locServiceDisabled parameter is left out of the URL.
        return sendGeofenceData(context, isBreached, false);
    }
    
    /**
     * Send geofence result to server
     */
    public static boolean sendGeofenceResult(Context context, boolean isBreached, boolean locServiceDisabled)
    {
        return sendGeofenceData(context, isBreached,locServiceDisabled);
    }
    
    public static void sendPendingGeofenceResult(Context context)
    {
        // A null URL means no report is waiting to be resent.
        String url = GeofencePolicyManager.getPendingDataReportUrl(context);
        if (url != null) {
            if (sendGeofenceData(context, url)) {
                // The stored URL is removed only after a successful resend; a failed resend keeps
                // it as it was.
                GeofencePolicyManager.removePendingDataReportUrl(context);
            }        
        }
    }
        
    private static boolean sendGeofenceData(Context context, boolean isBreached, boolean locServiceDisabled)
    {        
        // create the URL to report to
        String endPointUrl = TellelinHelper.getServerInfo(context).getServer() + GEOFENCE_URL_PATH + isBreached;
        // The parameter is added only when true, giving for example
        // "...?breach=true&locServiceDisabled=true".
        if (locServiceDisabled) {
            endPointUrl = endPointUrl + LOC_SERVICE_DISABLED + locServiceDisabled;
        }
        
        // send back the URL
        boolean dataReportSuccess = sendGeofenceData(context, endPointUrl);
        // The full URL is stored, so a later resend reports the same values that were built now.
        if (!dataReportSuccess) {
            // save it locally
            GeofencePolicyManager.setPendingDataReportUrl(context, endPointUrl);
        }
        
        return dataReportSuccess;
    }
    
    private static boolean sendGeofenceData(Context context, String endPointUrl)
    {
        // success becomes false only on an exception; a non-200 status is logged but still returns
        // true, so that report is not stored as pending.
        boolean success = true;
        
        logger.d("Loading client cert " + Cert.getCertificates(context));
            
        // A new client is built for each report and shut down in the finally block.
        HttpClient httpClient = HttpClientHelper.createHttpClientWithCustomClientAuth(
                                    Cert.getKeyManager(),
                                    Cert.getTrustManager(),
                                    10000,
                                    60000);
        
        logger.d("endpoint url " + endPointUrl);
        HttpGet httpGet = new HttpGet(endPointUrl);
        
        try 
        {
            HttpResponse rp = httpClient.execute(httpGet);
    
            if (rp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) 
            {
                // Reads the error response body so it can be logged.
                logger.e("Failed to report geofence breach, returned response = " + EntityUtils.toString(rp.getEntity()));    
            }
        } catch (Exception e) 
        {
            logger.e("Failed to report geofence breach", e);
            success = false;
        } finally
        {
            // Runs on every path and releases the connections of this per-call client.
            httpClient.getConnectionManager().shutdown();
        }
        
        return success;
    }
  
}

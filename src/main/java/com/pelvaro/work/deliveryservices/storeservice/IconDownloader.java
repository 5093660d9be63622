package com.pelvaro.work.deliveryservices.storeservice;

import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.storeservice.results.IconDownloadResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fetches one icon and returns it together with every app that shares its URL.
 */
public class IconDownloader implements Callable<IconDownloadResult>
{

    private String m_imageUrl;
    private DSClientExecutionContext m_executionContext;
    private StoreServiceClient m_storeServiceClient;
    private List<Application> m_apps;


    public IconDownloader(DSClientExecutionContext executionContext, StoreServiceClient storeServiceClient, String imageBaseUrl,List<Application> apps, int iconSize)
    {
        m_executionContext = executionContext;
        // The size is added as a path segment, so ".../icon" with size 48 becomes ".../icon/48".
        m_imageUrl = imageBaseUrl + "/" + iconSize;
        m_storeServiceClient = storeServiceClient;
        m_apps = apps;
    }

    @Override
    public IconDownloadResult call() throws Exception
    {
        IconDownloadResult result =  new IconDownloadResult();
        result.pngData = getPNGImage(m_executionContext, m_storeServiceClient);
        // This holds the URL with the size suffix, not the bare base URL.
        result.imageBaseUrl = m_imageUrl;
        result.apps = m_apps;
        return result;
    }

    /**
     * Gets the PNG image from DS and handles one timeout retry.
     * @return PNG data As byte[]
     * @throws DeliveryServicesException
     */
    private byte[] getPNGImage(DSClientExecutionContext executionContext, StoreServiceClient storeServiceClient)
            throws DeliveryServicesException
    {
        return getPNGImage(executionContext, storeServiceClient, 0);
    }

    /**
     * Gets the PNG image from DS. Retries if a <see cref="SocketTimeoutException"/> has been encountered.
     * @param executionContext The execution context used for canceling the asynchronous call.
     * @param runCount Number of times of getting the image
     * @return The PNG image as a byte array.
     * */
    private byte[] getPNGImage(DSClientExecutionContext executionContext, StoreServiceClient storeServiceClient, int runCount)
            throws DeliveryServicesException
    {
        byte[] imageBytes;

        try
        {
            // Cancellation is checked before each attempt, the retry included.
            executionContext.throwIfCancelled();
            imageBytes =  m_storeServiceClient.GetPNGImage(m_executionContext, m_imageUrl);
        }
        catch (DeliveryServicesException ex)
        {

            // At most two requests per icon: the call with runCount 0 may recurse once with
            // runCount 1, and that call rethrows.
            DeliveryServicesResult error = ex.getErrorInfo();
            // We only retry if it was a timeout issue, and only the first time.
            if (runCount >= 1 ||
                    error.getStatus() != AsyncTaskStatus.StatusIOException ||
                    ! (error.getException() instanceof  SocketTimeoutException))
            {

                throw ex;
            }

            // We encountered a timeout, try agin.
            imageBytes = getPNGImage(executionContext, storeServiceClient, runCount + 1);
        }

        return imageBytes;
    }
}

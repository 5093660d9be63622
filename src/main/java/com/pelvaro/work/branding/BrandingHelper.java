package com.pelvaro.work.branding;

import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.branding.BrandingServicesClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Provides helpers to get and save branding resources.
 */
public class BrandingHelper
{
	/**
	 * Gets and saves branding information.
	 * @param context the request execution context.
	 * @param httpClient the http client.
	 * @param keyManager the key manager.
	 * @param serverBaseUrl server base url.
	 * @param dbHelper instance of AndroidDatabaseHelper, for saving branding information.
	 * @throws DeliveryServicesException
	 */
	public static void getAndSaveBrandingInfo(final DSClientExecutionContext context, final HttpClient httpClient,
			final X509CtxKeyManager keyManager, final String serverBaseUrl, final AndroidDatabaseHelper dbHelper) throws DeliveryServicesException
	{
		// Builds a client for this server only, then hands the work to the overload that takes a
		// client.
		BrandingServicesClient brandingClient = new BrandingServicesClient(serverBaseUrl, httpClient, keyManager);

		getAndSaveBrandingInfo(context, brandingClient, dbHelper);

	}

	/**
	 * Gets and saves branding information.
	 * @param context the request execution context.
	 * @param brandingClient the branding services client.
	 * @param dbHelper instance of AndroidDatabaseHelper, for saving branding information.
	 * @throws DeliveryServicesException
	 */
	public static void getAndSaveBrandingInfo(final DSClientExecutionContext context, final BrandingServicesClient brandingClient, final AndroidDatabaseHelper dbHelper) throws DeliveryServicesException
	{
		// get the branding info from the server.
		BrandingResourceHelper.deleteTempBrandingEntries(dbHelper);
		// Temporary branding entries were deleted just above, so a null, empty or cancelled
		// catalogue returns with none stored.
		Map<BrandingResourceHelper.ImageType, String> brandingInfo = brandingClient.getBrandingCatalogue(context);
		if ((brandingInfo == null || brandingInfo.isEmpty()) || context.isCancelled())
		{
			return;
		}
		Iterator<Map.Entry<BrandingResourceHelper.ImageType, String>> iter = brandingInfo.entrySet().iterator();
		// Cancellation is checked before each download; images already stored stay stored when the
		// loop stops early.
		while (iter.hasNext() && !context.isCancelled())
		{
			Map.Entry<BrandingResourceHelper.ImageType, String> entry = iter.next();
			byte[] icon = brandingClient.getBrandingResources(context, entry.getValue());
			// An entry with a null key or a failed download is skipped, and the remaining entries
			// are still fetched.
			if(icon != null && entry.getKey() != null)
				BrandingResourceHelper.addBrandingImages(dbHelper, icon, entry.getKey());
		}
	}
}

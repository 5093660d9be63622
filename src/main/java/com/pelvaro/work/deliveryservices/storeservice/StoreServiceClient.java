package com.pelvaro.work.deliveryservices.storeservice;

import android.os.Environment;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.storeservice.parser.SubscriptionConflictParser;
import com.pelvaro.work.deliveryservices.storeservice.parser.SubscriptionResultParser;
import com.pelvaro.work.deliveryservices.storeservice.results.DSDownloadICAFileResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSResourcesResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.deliveryservices.storeservice.results.MamZipFileDownloadResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.InstallerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * A REST client for the StoreService.  This class derives from 
 * DeliveryServiceClient, which provides a wrapper for standard REST
 * GET, POST, etc calls.
 */
public class StoreServiceClient extends DeliveryServiceClient {
	public StoreServiceClient(String serverAddress, ISFAuthHandler authHandler) {
		super(serverAddress, authHandler);
	}

	/**
	 * The content type we expect to receive back from the server with a resource list.
	 */
	private static final String RESOURCES_XML_FORMAT_CONTENT_TYPE = "application/vnd.citrix.resources+xml";
	private static final String RESOURCE_XML_FORMAT_CONTENT_TYPE ="application/vnd.citrix.resource+xml";

	/**
	 * The request content type for subscription update documents.
	 */
	private static final String SUBSCRIPTION_UPDATE_MIMETYPE = "application/vnd.citrix.subscriptionupdate+xml";

	/**
	 * The content type we send to SF for a Launch Parameters document.
	 */
	private static final String LAUNCH_PARAMETERS_XML = "application/vnd.citrix.launchparams+xml";

	/**
	 * The response content type that getICAFile requires before it parses an ICA file.
	 */
	private static final String LAUNCH_RESPONSE_CONTENT_TYPE = "application/vnd.citrix.launchdata+xml";

	/**
	 * Mime type for PNG icons.
	 */
	public static final String PNG_MIMETYPE = "image/png";
	
	/**
	 * The Accept type for MAM zip downloads. The public store download sends no Accept type.
	 */
	public static final String ZIP_MIMETYPE = "application/zip";
	
	/**
	 * Response header whose value refines 404 handling. Values are compared with equals, so they
	 * must match exactly.
	 */
	public static final String HeaderCitrixErrorReason = "X-Citrix-Error-Reason";
	/**
	 * Reason values for 404 responses to downloads, launches and subscriptions.
	 */
	private static final String ResourceNotFoundError = "ResourceNotFound";
	private static final String ResourceDisabledError = "ResourceDisabled";
	private static final String UnsupportedOperationError = "UnsupportedOperation";
	private static final String SubscriptionStatusInvalidError = "SubscriptionStatusInvalid";
	private static final String SubscriptionStatusUnknownError = "SubscriptionStatusUnknown";

	// Display Type strings
	public static final String DISPLAYTYPE_FULLSCREEN = "fullscreen";
	public static final String DISPLAYTYPE_PERCENT = "percent";
	public static final String DISPLAYTYPE_ABSOLUTE = "absolute";
	public static final String DISPLAYTYPE_SEAMLESS = "seamless";

	// Launch Method strings
	public static final String METHOD_ICON = "icon";
	public static final String METHOD_LAUNCH_ICA = "ica";
	public static final String METHOD_LAUNCH_RADE = "rade";

	// X-Citrix-Error-Reason strings
	public static final String ResourceError = "ResourceError";
	public static final String GeneralAppLaunchError = "GeneralAppLaunchError";
	public static final String CouldNotConnectToWorkstationError = "CouldNotConnectToWorkstation";

	public static final String DesktopUnavailableError = "UnavailableDesktop";

	public static final String SubscriptionsDisabledError = "SubscriptionsDisabled";
	public static final String AppRemovedError = "AppRemoved";
	public static final String NotLicensedError = "NotLicensed";
	public static final String NoMoreActiveSessionsError = "NoMoreActiveSessions";
	public static final String WorkstationInMaintenanceError = "WorkstationInMaintenance";

	/**
	 * Gets a list of all resources the user has access to.
	 * 
	 * @param clientContext
	 *            The execution context of the request.
	 * @return A DSResourcesResult instances containing the resources
	 * @throws DeliveryServicesException
	 */
	public DSResourcesResult getResources(
			DSClientExecutionContext clientContext)
			throws DeliveryServicesException {

		// Uses the address given to the constructor as the resources service address.
		return getResources(clientContext, m_serverAddress);
	}

	/**
	 * Gets a list of all resources from the given resources service address.
	 * 
	 * @param clientContext
	 *            The execution context of the request.
	 * @param resourcesServiceAddressString
	 *            The address of the resources service
	 * @return A DSResourcesResult instances containing the resources
	 * @throws DeliveryServicesException
	 */
	public DSResourcesResult getResources(
			DSClientExecutionContext clientContext, String resourcesServiceAddressString)
			throws DeliveryServicesException {
		Logger.d("ResourcesClient::GetResources", "Entry");
		URL resourcesServiceAddressUrl;
		DSResourcesResult result = new DSResourcesResult();

		try {
			// Group selection is appended before parsing, so the parsed URL always carries the
			// query string.
			resourcesServiceAddressUrl = new URL(AppendGroupsQueryString(resourcesServiceAddressString));
		} catch (MalformedURLException mue) {
			throw new DeliveryServicesException(mue);
		}

		HttpRequestParameters params = new HttpRequestParameters();

		// This fires synchronously, so we get the response back
		DSHttpResponse response = get(clientContext, resourcesServiceAddressUrl,
				params);

		// This method has no finally, so every exit with an exception consumes the response first.
		if (!response.isSuccess()) {
			response.consume();
			throw new DeliveryServicesException(response);
		}

		// SF should return an HTTP 200 with a resource list
		int response_status_code = response.getStatusCode();
		switch (response_status_code) {
			case HttpURLConnection.HTTP_OK:
				Logger.d("ResourcesClient::GetResources", "Received HTTP 200 response with resources");
	
				// make sure that the content type is valid
				String contentType = null;
				Header contentTypeHeader = response.getFirstHeader("Content-Type");
				if (contentTypeHeader != null) {
					contentType = contentTypeHeader.getValue();
				}
	
				// Both prefixes are needed because neither one is a prefix of the other. A prefix
				// match also accepts media-type parameters such as "; charset=utf-8".
				if (contentType != null && (contentType.startsWith(RESOURCES_XML_FORMAT_CONTENT_TYPE) ||
						contentType.startsWith(RESOURCE_XML_FORMAT_CONTENT_TYPE))) {
					// ok, we've received the HttpEntity response to request;
					// DSResourcesResult
					// will create a resources object from it.
					try {
						// This is the only path that does not consume the response, because the
						// result receives the entity itself.
						result.setResult(response.getEntity());
					} catch (IllegalStateException e) {
						response.consume();
						throw new DeliveryServicesException(e);
					} catch (IOException e) {
						response.consume();
						throw new DeliveryServicesException(e);
					}
				} else {
					response.consume();
					Logger.e(
							"ResourcesClient::GetResources",
							"Unexpected response header :"
									+ ((contentType == null) ? "No Content-Type returned"
											: contentType));
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
				}
	
				break;

			// A 404 on the resource list is reported as StatusApplicationRemoved, with no reason
			// header check.
			case HttpURLConnection.HTTP_NOT_FOUND:
				response.consume();
				Logger.e("ResourcesClient::GetResources", "Received HTTP 404 response");
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusApplicationRemoved);

			// we currently don't handle other response codes
			default:
				response.consume();
				Logger.e("ResourcesClient::GetResources",
						"Received unexpected HTTP " + response_status_code + " response");
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
		}

		// indicate that everything worked
		return result;
	}

	/**
	 * Gets a png image from the server.
	 * 
	 * @param imageAddressString
	 *            Address of the image
	 * @return Contents of the png image
	 * @throws DeliveryServicesException
	 */
	public byte[] GetPNGImage(DSClientExecutionContext clientContext, String imageAddressString)
			throws DeliveryServicesException {
		URL imageAddressUrl;
		byte[] result = null;
		Logger.d("ResourcesClient::GetPNGImage", "Entry");
		DSHttpResponse response = null;
		try {
			imageAddressUrl = new URL(imageAddressString);
			HttpRequestParameters params = new HttpRequestParameters();
			
			// Set the Accept header that indicates that we are only interested
			// in receiving a png.
			params.setAcceptType(StoreServiceClient.PNG_MIMETYPE);

			// This is the only request in this class that sets a token explicitly on its
			// parameters.
			params.setToken(getTokenString(clientContext, null));

			// This fires synchronously, so we get the response back here.
			response = get(clientContext, imageAddressUrl, params);

			// Only responses that isSuccess accepts reach the status switch. Others become
			// exceptions built from the response itself.
			if (!response.isSuccess()) {
				throw new DeliveryServicesException(response);
			}

			// If the response was 200 (OK) and the content type is a PNG,
			// then we've got valid data.
			String contentType = null;
			int response_status_code = response.getStatusCode();
			switch (response_status_code) {
				case HttpURLConnection.HTTP_OK:
					// If we have a valid HTTP response, then we read the PNG
					// image bytes from the response content.
					Header contentTypeHeader = response.getFirstHeader("Content-Type");
					if (contentTypeHeader != null) {
						contentType = contentTypeHeader.getValue();
					}
	
					// A prefix match, so a PNG type with parameters is still accepted. A missing
					// Content-Type is rejected the same way as a wrong one.
					if ((contentType != null) && (contentType.startsWith(StoreServiceClient.PNG_MIMETYPE))) {
						InputStream is = response.getContent();
						// The whole image is read into memory before the stream is closed.
						result = CtxIoUtils.toByteArray(is);
						is.close();
					} else {
						Logger.e(
								"ResourcesClient::GetPNGImage",
								"Unexpected response header :"
										+ ((contentType == null) ? "No Content-Type returned"
												: contentType));
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
					}
					break;
	
				// we currently don't handle other response codes
				default:
					Logger.e("ResourcesClient::GetPNGImage",
							"Received unexpected HTTP " + response_status_code);
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
			}
		} catch (MalformedURLException mue) {
			throw new DeliveryServicesException(mue);
		} catch (IOException ioe) {
			throw new DeliveryServicesException(ioe);
		} finally {
			// The finally consumes the response on every path, so the branches above throw without
			// consuming it themselves.
			if (response != null) {
				response.consume();
			}
		}
		return result;
	}

	/**
	 * Downloads a ZIP file containing the APK, and the MAM settings file.
	 * 
	 * @param downloadAddressString
	 *            Address of the ZIP
	 * @return Contents of the ZIP file
	 * @throws DeliveryServicesException
	 */
	public MamZipFileDownloadResult downloadMAMZipFile(DSClientExecutionContext clientContext, String downloadAddressString)
			throws DeliveryServicesException {
		URL downloadUrl = null;

		MamZipFileDownloadResult result = new MamZipFileDownloadResult();

		// Only the text before the first '#' is requested. For example, "x/app.zip#abc" becomes
		// "x/app.zip". An address with no '#' is used unchanged, and a null address throws
		// NullPointerException.
		int i = downloadAddressString.indexOf("#");
		
		String downloadPath;
		if (i != -1) {
			downloadPath = downloadAddressString.substring(0, i);

		} else {
			downloadPath = downloadAddressString;
		}

		try {
			downloadUrl = new URL(downloadPath);
		} catch (MalformedURLException mue) {
			throw new DeliveryServicesException(mue);
		}

		if (downloadUrl != null) {

			HttpRequestParameters params = new HttpRequestParameters();

			// Set the Accept header that indicates that we are only interested
			// in receiving a zip.
			params.setAcceptType(StoreServiceClient.ZIP_MIMETYPE);

			// This fires synchronously
			DSHttpResponse response = get(clientContext, downloadUrl, params);

			// The status is copied into a result with StatusErrorOther as the fallback before
			// consuming. The exception is then built from that result instead of from the
			// response.
			if (!response.isSuccess()) {
				DeliveryServicesResult dsresult = new DeliveryServicesResult();
				dsresult.copyResult(response, AsyncTaskStatus.StatusErrorOther);
				response.consume();
				throw new DeliveryServicesException(dsresult);
			}

			int response_status_code = response.getStatusCode();
			switch (response_status_code) {
				case HttpURLConnection.HTTP_OK:
					// we've received the HttpEntity response to request; MamZipFileDownloadResult
					// takes it from here.
					Logger.d("ResourcesClient::downloadMAMZipFile", "Received HTTP 200 response ");
					try {
						// The response is not consumed on this path, because the entity is handed
						// to the result. Every error path below consumes it before throwing.
						result.setResult(response.getEntity());
						result.setAPKFileType(InstallerUtils.isDownloadedFileApk(response));
					} catch (IllegalStateException e) {
						response.consume();
						throw new DeliveryServicesException(e);
					} catch (IOException e) {
						response.consume();
						throw new DeliveryServicesException(e);
					}
	
					break;
	
				// for error codes, let the user know what happened
				case HttpURLConnection.HTTP_NOT_FOUND:
					Logger.e("ResourcesClient::downloadMAMZipFile", "Received 404 response ");
					// The reason header refines a 404. A missing header or an unmatched reason
					// both report StatusDeliveryServicesErrorNotFound.
					Header errorHeader = response.getFirstHeader(HeaderCitrixErrorReason);
	
					if (errorHeader == null) {
						response.consume();
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
					}
					
					String errorString = errorHeader.getValue();
	
					response.consume();
					if (ResourceNotFoundError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusApplicationRemoved);
					}
					if (ResourceDisabledError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceDisabled);
					}
					if (UnsupportedOperationError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorUnsupportedLaunchProtocol);
					}
					// Both subscription-status reasons map to the same Unknown status in this
					// method.
					if (SubscriptionStatusInvalidError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
					}
					if (SubscriptionStatusUnknownError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
					}
	
					// Otherwise, report the Delivery Services & resource does not exist
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
	
				default:
					// we currently don't handle other response codes
					Logger.e("ResourcesClient::downloadMAMZipFile",
							"Received HTTP " + response_status_code + " response");
					response.consume();
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusErrorOther);
			}
		}
		// indicate that everything worked
		return result;
	}

	/**
	 * Downloads an APK via URL from a public store.
	 *
	 * @param downloadaddress Address of the APK to download.
	 * @return Contents of the APK file.
	 * @throws DeliveryServicesException
	 */
	public MamZipFileDownloadResult downloadPublicStoreAPKFile(DSClientExecutionContext clientContext, String downloadaddress)
			throws DeliveryServicesException {

		URL downloadUrl = null;
		MamZipFileDownloadResult result = new MamZipFileDownloadResult();

		// The download directory is created before the address is parsed, so it exists even when
		// the address turns out to be malformed. The mkdirs result is not checked.
		String downloadPath = Environment.getExternalStorageDirectory() + "/download/";
		File apkFileDir = new File(downloadPath);
		apkFileDir.mkdirs();

		Logger.d("StoreServiceClient.downloadPublicStoreAPKFile", "Attempting download of APK file from: " + downloadaddress);
		
		try {
			downloadUrl = new URL(downloadaddress);
		} catch (MalformedURLException mue) {
			throw new DeliveryServicesException(mue);
		}

		if (downloadUrl != null) {
			HttpRequestParameters params = new HttpRequestParameters();

			// This fires synchronously
			DSHttpResponse response = get(clientContext, downloadUrl, params);

			// The status is copied into a result with StatusErrorOther as the fallback before
			// consuming. The exception is then built from that result instead of from the
			// response.
			if (!response.isSuccess()) {
				DeliveryServicesResult dsresult = new DeliveryServicesResult();
				dsresult.copyResult(response, AsyncTaskStatus.StatusErrorOther);
				response.consume();
				throw new DeliveryServicesException(dsresult);
			}

			int response_status_code = response.getStatusCode();
			switch (response_status_code) {
				case HttpURLConnection.HTTP_OK:
					// we've received the HttpEntity response to request; MamZipFileDownloadResult
					// takes it from here.
					Logger.d("StoreServiceClient.downloadPublicStoreAPKFile", "Received HTTP 200 response ");
					try {
						// The response is not consumed on this path, because the entity is handed
						// to the result. Every error path below consumes it before throwing.
						result.setResult(response.getEntity());
					} catch (IllegalStateException e) {
						response.consume();
						throw new DeliveryServicesException(e);
					} catch (IOException e) {
						response.consume();
						throw new DeliveryServicesException(e);
					}

					break;

					// for error codes, let the user know what happened
				case HttpURLConnection.HTTP_NOT_FOUND:
					Logger.e("StoreServiceClient.downloadPublicStoreAPKFile", "Received 404 response ");
					// The reason header refines a 404. A missing header or an unmatched reason
					// both report StatusDeliveryServicesErrorNotFound.
					Header errorHeader = response.getFirstHeader(HeaderCitrixErrorReason);

					if (errorHeader == null) {
						response.consume();
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
					}

					String errorString = errorHeader.getValue();

					response.consume();
					if (ResourceNotFoundError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusApplicationRemoved);
					}
					if (ResourceDisabledError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceDisabled);
					}
					if (UnsupportedOperationError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorUnsupportedLaunchProtocol);
					}
					// Both subscription-status reasons map to the same Unknown status in this
					// method.
					if (SubscriptionStatusInvalidError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
					}
					if (SubscriptionStatusUnknownError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
					}

					// Otherwise, report the Delivery Services & resource does not exist
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);

				default:
					// we currently don't handle other response codes
					Logger.e("StoreServiceClient.downloadPublicStoreAPKFile",
							"Received HTTP " + response_status_code + " response");
					response.consume();
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
			}
		}
		// indicate that everything worked
		return result;
	}

	/**
	 * Forces a slash before the query that selects the groups. For example, "base" and "base/"
	 * both become "base/?group=core&group=launch&group=keywords&group=sub&group=fta". A null
	 * address throws NullPointerException.
	 */
	private static String AppendGroupsQueryString(String resourcesServiceUrl) {
		return 	resourcesServiceUrl + (resourcesServiceUrl.endsWith("/") ? "" : "/") +
				"?group=core&group=launch&group=keywords&group=sub&group=fta";
	}
	
	/**
	 * Retrieves an application launch ICA file from the server,
	 * given the URL to the launch service.
	 * 
	 * @param launchUrl
	 *            The URL of the application's launch service.
	 * @param clientAddress
	 *            The client address sent in the launch parameters.
	 * @param androidReceiverDeviceId
	 *            The device id sent in the launch parameters.
	 * @return A DSDownloadICAFileResult object containing the results of request.
	 * @throws DeliveryServicesException
	 */
	public DSDownloadICAFileResult getICAFile(DSClientExecutionContext clientContext, String launchUrl, String clientAddress,
		String androidReceiverDeviceId) 
		throws DeliveryServicesException {
		URL urlLaunchURL;
		DSDownloadICAFileResult result = new DSDownloadICAFileResult();

		Logger.d("ResourcesClient::getICAFile", "Entry");
		try {
			urlLaunchURL = new URL(launchUrl);
		} catch (MalformedURLException mue) {
			throw new DeliveryServicesException(mue);
		}

		Logger.d("ResourcesClient::getICAFile", "Ica file url=" + launchUrl);
		
		// create the header that specifies the content type for
		// the request and response.
		HttpRequestParameters param = new HttpRequestParameters(null, LAUNCH_PARAMETERS_XML, null);
		// Launch parameters always request the seamless display type, whatever the caller needs.
		IXmlDocumentProducer launchParametersDto = new LaunchParametersDto(DISPLAYTYPE_SEAMLESS, clientAddress, androidReceiverDeviceId);
		// The post is made before the try, so the finally only covers what happens after a
		// response is returned.
		DSHttpResponse response = post(clientContext, urlLaunchURL, param, launchParametersDto);

		InputStream is = null;
		try {
			if (!response.isSuccess()) {
				throw new DeliveryServicesException(response);
			}

			int response_status_code = response.getStatusCode();
			switch (response_status_code) {
				case HttpURLConnection.HTTP_OK:
					Logger.d(
							"ResourcesClient::getICAFile",
							"Received HTTP 200 response for request for "
									+ launchUrl);
					String contentType = null;
					Header contentTypeHeader = response.getFirstHeader("Content-Type");
					if (contentTypeHeader != null) {
						contentType = contentTypeHeader.getValue();
					}

					// Only launch data is parsed as an ICA file. Any other or missing Content-Type
					// is rejected even with a 200.
					if (contentType != null && (contentType.startsWith(LAUNCH_RESPONSE_CONTENT_TYPE))) {
						// create a ICA file from the response
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
						// The content stream is parsed before the response is consumed. The
						// finally also closes the stream.
						result.parseICAInputStream(is);
						response.consume();
					} else {
						Logger.e(
								"ResourcesClient::getICAFile",
								"Unexpected response header :"
										+ ((contentType == null) ? "No Content-Type returned"
												: contentType));
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorUnexpectedContentTypeResponse);
					}
					
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					// See if we can get better information. Error Reason will
					// be in the X-Citrix-Error-Reason header
					Logger.e(
							"ResourcesClient::getICAFile",
							"Received HTTP 404 error for "
									+ launchUrl);
					// The reason header refines a 404. A missing header or an unmatched reason
					// both report StatusDeliveryServicesErrorNotFound.
					Header errorHeader = response.getFirstHeader(HeaderCitrixErrorReason);
					if (errorHeader == null) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
					}
		
					String errorString = errorHeader.getValue();
		
					if (ResourceNotFoundError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusApplicationRemoved);
					}
					if (ResourceDisabledError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceDisabled);
					}
					if (UnsupportedOperationError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorUnsupportedLaunchProtocol);
					}
					// Here SubscriptionStatusInvalid maps to its own Invalid status. The download
					// methods map it to the Unknown status.
					if (SubscriptionStatusInvalidError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid);
					}
					if (SubscriptionStatusUnknownError.equals(errorString)) {
						throw new DeliveryServicesException(
								AsyncTaskStatus.StatusErrorResourceSubscriptionStatusUnknown);
					}
		
					// Otherwise, report the Delivery Services & resource does not exist
					throw new DeliveryServicesException(
							AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
				default:
					// all other errors.
					Logger.e(
							"ResourcesClient::getICAFile",
							"Received HTTP " + response_status_code + " response to request for " + launchUrl);
					throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse);
			}
		} catch (IllegalStateException e) {
			throw new DeliveryServicesException(e);
		} catch (IOException e) {
			throw new DeliveryServicesException(e);
		} finally {
			// This runs on every path after the post, including the exceptions thrown in the
			// switch. On the success path the response was already consumed once above.
			response.consume();

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Sends a subscription request document to the server and returns the
	 * server's response.
	 */
	public DSSubscriptionResult Subscribe(DSClientExecutionContext clientContext, String subscriptionUrl, SubscriptionUpdateDto data) 
		throws DeliveryServicesException {
		DSSubscriptionResult result = new DSSubscriptionResult();
		DSHttpResponse response = null;

		Logger.d("ResourcesClient::Subscribe", "Entry");
		Logger.v("ResourcesClient::Subscribe", "subscription url=" + subscriptionUrl);

		try {
			URL reqUrl = new URL(subscriptionUrl);
	
			// create the header that specifies the content type for
			// the request and response.
	
			HttpRequestParameters param = new HttpRequestParameters(null, SUBSCRIPTION_UPDATE_MIMETYPE, null);
			
			// This fires synchronously, so we get the response back here.
			// We send the document generated by the SubscriptionUpdateDto to the server.
			response = post(clientContext, reqUrl, param, data);
	
			if (!response.isSuccess()) {
				throw new DeliveryServicesException(response);
			}

			int response_status_code = response.getStatusCode();
			Logger.d("ResourcesClient::Subscribe", "Received HTTP " + response_status_code + " response for " + subscriptionUrl);

			switch (response_status_code) {
			
				// A 200 must carry a Content-Type, and that type selects which of the two result
				// fields gets filled. Any other type is an error.
				case HttpURLConnection.HTTP_OK:
					// Use the content type to decide if we got a subscription response
					// or a conflict. Error messages will have different status codes.
					Header contentTypeHeader = response.getFirstHeader("Content-Type");

					if (contentTypeHeader == null) {
						Logger.d("ResourcesClient::Subscribe", "No response header Content-Type received");
						throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
					} else {

						String contentType = contentTypeHeader.getValue();

						// A prefix match, so media-type parameters after the type are tolerated.
						if (contentType.startsWith("application/vnd.citrix.subscriptionresult+xml")) {
							// server was able to successfully process subscription request
							result.subscriptionResponse = SubscriptionResultParser.createFromStream(response.getContent());
						} else if (contentType.startsWith("application/vnd.citrix.subscriptionconflict+xml")) {
							// there was a conflict of some kind
							result.conflictResponse = SubscriptionConflictParser.createFromStream(response.getContent());
						} else {
							Logger.d("ResourcesClient::Subscribe", "Unexpected Response header Content-Type : " + contentType);
							throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
						}
					}
					break;
	
				// A 202 is accepted even when its Content-Type is not a subscription result. In
				// that case the method returns with neither subscriptionResponse nor
				// conflictResponse set and no exception.
				case HttpURLConnection.HTTP_ACCEPTED: {
					Header accepted_contentTypeHeader = response.getFirstHeader("Content-Type");
					if (accepted_contentTypeHeader == null) {
						throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
					} else {
						String accepted_contentType = accepted_contentTypeHeader.getValue();

						if (accepted_contentType.startsWith("application/vnd.citrix.subscriptionresult+xml")) {
							// server was able to successfully process subscription request
							result.subscriptionResponse = SubscriptionResultParser.createFromStream(response.getContent());
						}
					}
					break;
				}

				case HttpURLConnection.HTTP_NOT_FOUND:
					// See if we can get better information.
					Logger.e("ResourcesClient::Subscribe", "Received HTTP 404 error for " + subscriptionUrl);

					// Subscribe checks only three reasons, and one of them is
					// SubscriptionsDisabled, which the other methods do not check.
					Header errorHeader = response.getFirstHeader(HeaderCitrixErrorReason);
					if (errorHeader == null) {
						throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
					}
		
					String errorString = errorHeader.getValue();
		
					if (ResourceNotFoundError.equals(errorString)) {
						throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
					}
		
					if (ResourceDisabledError.equals(errorString)) {
						throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
					}
		
					if (SubscriptionsDisabledError.equals(errorString)) {
						throw new DeliveryServicesException(AsyncTaskStatus.SubscriptionsDisabledError);
					}
		
					// Otherwise, report the Delivery Services & resource does not exist
					throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);

				default:
					// all other errors.
					Logger.e("ResourcesClient::Subscribe", "Received HTTP " + response_status_code + " response to request for " + subscriptionUrl);
	
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedSubscribeResponse);
			}

		} catch (MalformedURLException mue) {
			throw new DeliveryServicesException(mue);
		} catch (IOException ioe) {
			throw new DeliveryServicesException(ioe);
		} finally {
			// The finally consumes the response on every path after the post, including the
			// exceptions thrown from the switch. The parsers above read the content before this
			// runs.
			if (response != null) {
				response.consume();
			}
		}

		return result;
	}

	/**
	 * Exact, case-sensitive match against the launch error reasons. Any unmatched value falls back
	 * to StatusErrorUnexpectedICAFileResponse, and a null errorId throws NullPointerException.
	 */
	public static AsyncTaskStatus mapErrorStringToSpecificTaskResult(String errorId) {
		AsyncTaskStatus taskResult = AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse;

		if (errorId.equals(DesktopUnavailableError)) {
			taskResult = AsyncTaskStatus.StatusDesktopUnavailable;
		} else if (errorId.equals(AppRemovedError)) {
			taskResult = AsyncTaskStatus.StatusApplicationRemoved;
		} else if (errorId.equals(CouldNotConnectToWorkstationError)) {
			taskResult = AsyncTaskStatus.StatusWorkstationConnectionRefused;
		} else if (errorId.equals(NoMoreActiveSessionsError)) {
			taskResult = AsyncTaskStatus.StatusActiveSessionLimitReached;
		} else if (errorId.equals(NotLicensedError)) {
			taskResult = AsyncTaskStatus.StatusNotLicensed;
		} else if (errorId.equals(WorkstationInMaintenanceError)) {
			taskResult = AsyncTaskStatus.StatusWorkstationInMaintenance;
		}

		return taskResult;
	}
}

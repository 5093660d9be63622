/*
 * Result holds the outcome of a background task: an AsyncTaskStatus and the exception that caused
 * it. It starts as StatusSuccess with no exception. Callers pass a caught exception to
 * processException, which stores it and classifies it through getErrorCode. copyResult moves an
 * outcome from one Result to another. getErrorString then turns the status into a localized
 * message via getErrorMessage, first sending network-type statuses through a connectivity check
 * chosen by isNetworkRelatedError. The class is Serializable and the exception field is not
 * transient, so the stored exception is written out along with the status.
 */
package com.pelvaro.work;

import android.content.Context;

import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.util.ConnectivityUtils;
import com.tellelin.avenger.R;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

public class Result implements Serializable {

	/**
	 * Changing this value makes Results serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 8831158878201749117L;

	/**
	 * Stays null until an exception is stored; isSuccess ignores it and looks only at the status.
	 */
	public Exception exception = null;
	/**
	 * Defaults to success, so a Result that nobody updates reports isSuccess() as true.
	 */
	public AsyncTaskStatus asyncTaskResult = AsyncTaskStatus.StatusSuccess;

	/**
	 * Records only the exception and leaves the status unchanged, so callers pair it with
	 * setStatus or use processException instead.
	 */
	public void storeException(Exception exception) {
		this.exception = exception;
	}

	public void setStatus(AsyncTaskStatus statusCode) {
		asyncTaskResult = statusCode;
	}

	public AsyncTaskStatus getStatus() {
		return asyncTaskResult;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * Copies the exception and status from sourceResult, but replaces the generic
	 * StatusDeliveryServicesUnexpectedResponse with the caller's more specific code. For example,
	 * passing StatusErrorDeviceUpdateUnexpectedResponse turns a source's unexpected-response
	 * status into that device-update status, which getErrorString shows as dmDeviceUpdateFailed.
	 * Any other status, success included, is copied unchanged.
	 */
	public void copyResult(Result sourceResult, AsyncTaskStatus defaultUnexpectedResponseErrorCode) {
		this.storeException(sourceResult.getException());
		AsyncTaskStatus status = sourceResult.getStatus();
		if (status == AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse) {
			this.setStatus(defaultUnexpectedResponseErrorCode);
		} else {
			this.setStatus(status);
		}	
	}

	/**
	 * Overwrites both fields with the source's values and remaps nothing.
	 */
	public void copyResult(Result sourceResult) {
		this.storeException(sourceResult.getException());
		this.setStatus(sourceResult.getStatus());
	}
	public boolean isSuccess() {
		return getStatus() == AsyncTaskStatus.StatusSuccess;
	}

	/**
	 * Prints the stack trace, keeps the exception and sets the status from getErrorCode, so the
	 * caller only needs this one call to record a failure.
	 */
	public void processException(Exception ex) {
		ex.printStackTrace();
		storeException(ex);
		setStatus(Result.getErrorCode(ex));
	}

	/**
	 * The checks run in order and the first match wins; an exception that matches none of them
	 * keeps the StatusErrorOther default.
	 */
	public static AsyncTaskStatus getErrorCode(Exception ex) {
		AsyncTaskStatus resultCode = AsyncTaskStatus.StatusErrorOther;
		// The SSL test runs before any type checks, so anything CertificateUtility accepts here is
		// classified as SSL, even if it is also an IOException.
		if (CertificateUtility.isKnownSSLException(ex)) {
			if(CertificateUtility.isCtxCertificateCheckException(ex))
			{
				// A certificate check failure whose cause is a CertificateMismatchException
				// becomes a mismatch; any other cause, or none, becomes a rejection, for which
				// getErrorString returns null.
				if((ex.getCause() != null) && (ex.getCause() instanceof CertificateMismatchException))
				{
					resultCode = AsyncTaskStatus.StatusSSLCertificateMismatchError;
				}
				else
				{
					resultCode = AsyncTaskStatus.StatusSSLCertificateRejected;
				}
			}
			else
			{
				resultCode = AsyncTaskStatus.StatusSSLException;
			}
		} else if (ex instanceof MalformedURLException) {
			resultCode = AsyncTaskStatus.StatusMalformedUrlException;
		} else if (ex instanceof UnsupportedEncodingException) {
			resultCode = AsyncTaskStatus.StatusIOException;
		} else if (ex instanceof UnknownHostException) {
			resultCode = AsyncTaskStatus.StatusUnknownHostException;
		} else if (ex instanceof IOException) {
			resultCode = AsyncTaskStatus.StatusIOException;
		} else if (ex instanceof SAXException) {
			resultCode = AsyncTaskStatus.StatusSAXException;
		} else if (ex instanceof ParserConfigurationException) {
			resultCode = AsyncTaskStatus.StatusParserConfigurationException;
		} else if (ex instanceof URISyntaxException) {
			resultCode = AsyncTaskStatus.StatusURISyntaxException;
		} else if (ex instanceof TransformerException) {
			resultCode = AsyncTaskStatus.StatusErrorOther;
		} else if (ex instanceof DeliveryServicesException) {
			// A DeliveryServicesException carries its own status, and that status is used as is.
			DeliveryServicesException DSException = (DeliveryServicesException) ex;
			resultCode = DSException.getErrorCode();
		} else if (ex instanceof XPathExpressionException) {
			resultCode = AsyncTaskStatus.StatusXPathException;
		} else if (ex instanceof DOMException) {
			// DOM errors share the XPath status code.
			resultCode = AsyncTaskStatus.StatusXPathException;
		} else if (ex instanceof NumberFormatException) {
			resultCode = AsyncTaskStatus.StatusErrorOther;
		}

		return resultCode;
	}

	/**
	 * Returns null for user cancellation and for a rejected certificate, meaning there is no
	 * message to show. Network-related statuses get a message that depends on whether the device
	 * is online; all other statuses go through the switch. For example, StatusSocketTimeout while
	 * offline yields the noInternetConnection text, and while online the generic network message.
	 */
	public String getErrorString(Context context) {
		String errorString = null;

		if (this.asyncTaskResult == AsyncTaskStatus.StatusUserCancelled
				|| this.asyncTaskResult == AsyncTaskStatus.StatusSSLCertificateRejected) {
			return errorString;
		}

		// This check runs before the switch, so statuses such as StatusIOException and
		// StatusMalformedUrlException never reach it.
		if (isNetworkRelatedError(this.asyncTaskResult)) {
			if (!ConnectivityUtils.isOnline(context)) {
				errorString = getErrorMessage(context, R.string.noInternetConnection);
			} else {
				errorString = getErrorMessage(context, R.string.strGenericNetworkErrorMessage);
			}
			return errorString;
		}

		// Several statuses share one string; for example, both the wiped and locked device
		// statuses show dmDeviceIsLocked.
		switch (this.asyncTaskResult) {

		case StatusSSLCertificateMismatchError:
			errorString = getErrorMessage(context, R.string.strCertificateMismatchError);
			break;
		case StatusOfflinePasswordInvalid:
			errorString = getErrorMessage(context, R.string.strOfflinePasswordInvalid);
			break;
		case StatusOfflinePasswordChangeRequired:
			errorString = getErrorMessage(context, R.string.strWorxPinPropertiesChangedOnServer);
			break;
		case StatusOfflinePasswordMaxRetriesReached:
			errorString = getErrorMessage(context, R.string.strOfflinePasswordMaxAttemptsReached);
			break;
		case StatusMDMErrorNoDeviceRegistrationAtAppC:
			errorString = getErrorMessage(context, R.string.strErrorMDMErrorNoDeviceRegistrationAtAppC);
			break;
		case StatusMDMInstallFailed:
			errorString = getErrorMessage(context, R.string.mam_install_failed);
			break;
		case StatusMDMUninstallFailed:
			errorString = getErrorMessage(context, R.string.app_uninstall_failed);
			break;
		case StatusMDMNotConfiguredError:
			errorString = getErrorMessage(context, R.string.strErrorMDMNotConfigured);
			break;
		case StatusErrorInstallNonMarketAppsDisabled:
			errorString = getErrorMessage(context, R.string.installnonmarketmsg);
			break;
		case StatusMDMEnrollmentRequired:
			errorString = getErrorMessage(context, R.string.strMDMEnrollmentRequired);
			break;
		case StatusInstallAppFromPublicStore:
			errorString = getErrorMessage(context, R.string.strInstallAppToRegisterWithReceiver);
			break;
		case StatusErrorInvalidAGCookie:
			errorString = getErrorMessage(context, R.string.strErrorTimedOutMessage);
			break;
		case StatusErrorReceiverNotInstalled:
			errorString = getErrorMessage(context, R.string.strReceiverNotInstalled);
			break;
		case StatusErrorEncryption:
			errorString = getErrorMessage(context, R.string.strEncryptionErrorBeforeInstall);
			break;
		case StatusErrorDeviceStatusWiped:
			errorString = getErrorMessage(context, R.string.dmDeviceIsLocked);
			break;
		case StatusErrorDeviceStatusLocked:
			errorString = getErrorMessage(context, R.string.dmDeviceIsLocked);
			break;
		case StatusErrorInvalidServiceRecord:
		case StatusErrorInvalidAccountRecord:
			errorString = getErrorMessage(context, R.string.strAddAccountFailed);
			break;
		case StatusErrorDeviceUpdateBadRequest:
		case StatusErrorDeviceUpdateUnexpectedResponse:
		case StatusErrorDeviceUpdateFailed:
			errorString = getErrorMessage(context, R.string.dmDeviceUpdateFailed);
			break;
		case StatusDSAuthFailed:
			errorString = getErrorMessage(context, R.string.strAuthFailed);
			break;
		case StatusErrorUnexpectedServiceRecordResponse:
			errorString = getErrorMessage(context, R.string.strUnexpectedServiceRecordResponse);
			break;
		case StatusErrorDeviceManagementDBInvalidState:
			errorString = getErrorMessage(context, R.string.dmDeviceManagementDBInvalidState);
			break;
		case StatusErrorDeviceCheckAddressNotFound:
		case StatusErrorDeviceCheckUnexpectedResponse:
		case StatusErrorDeviceStateCheckFailed:
			errorString = getErrorMessage(context, R.string.dmDeviceCheckFailed);
			break;
		case StatusErrorDeviceRegistrationAddressNotFound:
		case StatusErrorDeviceRegistrationUnexpectedResponse:
		case StatusErrorDeviceRegistrationDeviceNameNotReceived:
		case StatusErrorDeviceRegistrationIDNotReceived:
		case StatusErrorDeviceRegistrationBadRequest:
		case StatusErrorDeviceRegistrationTokenHashingFailed:
		case StatusErrorDeviceRegistrationFailed:
		case StatusErrorDeviceBadState:
			errorString = getErrorMessage(context, R.string.dmDeviceRegistrationFailed);
			break;
		// MAM Error cases:
		case StatusErrorMAMInvalidApkFile:
			errorString = getErrorMessage(context, R.string.mam_error_invalidapk);
			break;

		case StatusErrorResourcePolicyCheckFailed:
			errorString = getErrorMessage(context, R.string.strResourcePolicyCheckFailed);
			break;
		case StatusErrorResourceSubscriptionStatusDenied:
			errorString = getErrorMessage(context, R.string.strResourceSubscriptionStatusDenied);
			break;
		case StatusErrorResourceSubscriptionStatusInvalid:
			errorString = getErrorMessage(context, R.string.strResourceSubscriptionStatusInvalid);
			break;
		case StatusErrorResourceDisabled:
			errorString = getErrorMessage(context, R.string.strResourceDisabled);
			break;
		case StatusErrorResourceInvalidConfiguration:
			errorString = getErrorMessage(context, R.string.strResourceInvalidConfiguration);
			break;
		case StatusErrorResourceNotSupported:
			errorString = getErrorMessage(context, R.string.strResourceNotSupported);
			break;
		case StatusErrorResourceNotAllowedExcludedDevice:
			errorString = getErrorMessage(context, R.string.strResourceNotAllowedExcludedDevice);
			break;
		case StatusErrorResourceNotSupportedOnPlatform:
			errorString = getErrorMessage(context, R.string.strResourceNotSupportedOnPlatform);
			break;
		case StatusDataSSOInvalidSAMLResponse:
			errorString = getErrorMessage(context, R.string.strFmdSSOLoginFailure);
			break;
		// StatusErrorOther, which getErrorCode produces for unrecognized exceptions, shows the
		// generic "other" message rather than the network one.
		case StatusErrorOther:
		case StatusErrorUnAuthorizedTokenResponse:
		case StatusErrorInvalidDiscoveryDocument:
			errorString = getErrorMessage(context, R.string.strErrorOtherMessage);
			break;
		case StatusErrorUnauthorized:
			errorString = getErrorMessage(context, R.string.strErrorUnauthorizedMessage);
			break;
		case StatusErrorForbidden:
			errorString = getErrorMessage(context, R.string.strErrorForbiddenMessage);
			break;
		case StatusInvalidICAFileReceived:
		case StatusErrorUnexpectedICAFileResponse:
			errorString = getErrorMessage(context, R.string.AppLauchFailureMessage);
			break;
		case StatusWorkstationInMaintenance:
			errorString = getErrorMessage(context, R.string.strWorkstationInMaintenanceMessage);
			break;
		case StatusWorkstationConnectionRefused:
			errorString = getErrorMessage(context, R.string.strWorkstationConnectionRefusedMessage);
			break;
		case StatusProfileNotFound:
			errorString = getErrorMessage(context, R.string.profileNotFoundError);
			break;
		case StatusNotLicensed:
			errorString = getErrorMessage(context, R.string.serverNotLicensedError);
			break;
		case StatusDesktopUnavailable:
			errorString = getErrorMessage(context, R.string.desktopUnavailableError);
			break;

		// SF Error cases:
		case StatusSFFormsReceived:
		case StatusSFUpdateCredentials:
		case StatusBadCredentials:
			errorString = getErrorMessage(context, R.string.InvalidCredentialsMessage);
			break;

		// AG Error cases:
		case StatusAGPreAuthEnabled:
			errorString = getErrorMessage(context, R.string.gatewayPreAuthErrorMessage);
			break;
		case StatusAGLicenseExceeded:
			errorString = getErrorMessage(context, R.string.gatewayLicenseExceededErrorMessage);
			break;
		case StatusAGNewPinRequired:
			errorString = getErrorMessage(context, R.string.newPinRequiredErrorMessage);
			break;
		case StatusAGNextTokencodeRequired:
			errorString = getErrorMessage(context, R.string.nextTokencodeRequiredErrorMessage);
			break;
		case StatusAGRSAPasscodeError:
			errorString = getErrorMessage(context, R.string.strRSAErrorMessage);
			break;
		case StatusAGAuthenticationFailed:
			errorString = getErrorMessage(context, R.string.autentFailure);
			break;
		case StatusAGUnexpectedResponse:
			errorString = getErrorMessage(context, R.string.failedAgAuthGenericMsg);
			break;
		case StatusApplicationRemoved:
			errorString = getErrorMessage(context, R.string.strApplicationRemovedMessage);
			break;
		case StatusSSLProtocolException:
			errorString = getErrorMessage(context, R.string.strInvalidClientCert);
			break;
		case StatusSSLException:
			errorString = getErrorMessage(context, R.string.strErrorReportMessage);
			break;
		case StatusNetworkNotAvailable:
			// Unlike the network-related statuses above, this one shows the no-internet text
			// without checking connectivity.
			errorString = getErrorMessage(context, R.string.noInternetConnection);
			break;
		case StatusUnableToConnect:
			errorString = getErrorMessage(context, R.string.unableToConnectMessage);
			break;
		case StatusActiveSessionLimitReached:
			errorString = getErrorMessage(context, R.string.strSessionLimitReachedMessage);
			break;

		// Every status not listed falls here, including StatusSuccess and
		// StatusUnknownHostException, and shows the generic network message.
		default:
			errorString = getErrorMessage(context, R.string.strGenericNetworkErrorMessage);
			break;
		}

		return errorString;
	}

	/**
	 * Resolves the ID through the context's resources; Android throws Resources.NotFoundException
	 * if the ID does not exist.
	 */
	protected String getErrorMessage(Context context, int stringResourceID) {
		return context.getResources().getString(stringResourceID);
	}

	/**
	 * Returns true for exactly four statuses, which getErrorString sends through the connectivity
	 * check. StatusUnknownHostException is not among them, so it reaches the switch and takes the
	 * default message.
	 */
	public static boolean isNetworkRelatedError(AsyncTaskStatus error) {
		boolean result = false;
		if (error == AsyncTaskStatus.StatusIOException || error == AsyncTaskStatus.StatusInvalidAddress
				|| error == AsyncTaskStatus.StatusSocketTimeout || error == AsyncTaskStatus.StatusMalformedUrlException) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns true only for StatusSSLException and StatusSSLProtocolException; the certificate
	 * mismatch and rejection statuses return false.
	 */
	public static boolean isCertificateRelatedError(AsyncTaskStatus error) {
		boolean result = false;
		if (error == AsyncTaskStatus.StatusSSLException || error == AsyncTaskStatus.StatusSSLProtocolException) {
			result = true;
		}
		return result;
	}
}

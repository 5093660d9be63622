/*
 * Works out what kind of server a user's email or server address points to and where it lives,
 * returning an AutoDiscoveryResult. autodiscover classifies the trimmed input with DiscoverUtils,
 * then tries in a fixed order a Tellelin database lookup, ZDM, legacy ZDM, an AppC/AG URL from
 * stored server info, and finally account service detection shared through detectAccountService.
 * The DSClientExecutionContext is checked for cancellation before a server type is accepted or an
 * account service probe starts. autodiscoverAGOrAppCServer skips classification and goes straight
 * to account service detection for a known URL.
 */
package com.pelvaro.work.common.discover;

import com.pelvaro.work.Utils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesHelper;
import com.pelvaro.work.deliveryservices.accountservice.results.DSAccountServiceDetectionResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.autodiscovery.NetworkDiscoveryException;
import com.tellelin.avenger.autodiscovery.ServerInfo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * AutoDiscoverClient is responsible for auto discovery of server details and identifies server type.
 * The discovered information takes following network connections to server which may throw exceptions.
 */
public class AutoDiscoverClient {

    /**
     * Auto discover server details based on user provided email or server address
     */
    public static AutoDiscoveryResult autodiscover(final DSClientExecutionContext context, String userEmailOrServerAddress) throws DeliveryServicesException, NetworkDiscoveryException {
        Logger logger = new Logger("autodiscover");

        AutoDiscoveryResult result = new AutoDiscoveryResult();
        final String emailOrServerAddress = userEmailOrServerAddress.trim();

        try {
            Constants.AddressType addressType = DiscoverUtils.getAddressType(emailOrServerAddress);
            logger.d("Address type: " + addressType.name());

            // This StatusInvalidAddress exception is caught by the generic catch below and reaches
            // the caller wrapped inside another DeliveryServicesException.
            if (addressType == Constants.AddressType.INVALID_ADDRESS) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusInvalidAddress);
            } else if(addressType == Constants.AddressType.EMAIL_ADDRESS) {
                // Email path: a stored ServerInfo for this email takes priority over network
                // account service detection by domain.
                ServerInfo serverInfo = TellelinHelper.getZDMServerAddressFromTellelinDatabase(context.getApplicationContext(), emailOrServerAddress);

                if (serverInfo != null) {

                    URL zdmServerAddress = new URL(serverInfo.getSSL()?"https":"http", serverInfo.getHost(), serverInfo.getPort(), serverInfo.getTenant());
                    // Checks run in order ZDM, legacy ZDM, AppC/AG URL; if none matches, the
                    // result keeps its UNKNOWN type and null URL.
                    if (TellelinHelper.isZDMServer(context.getApplicationContext(), zdmServerAddress.toExternalForm())) {

                        context.throwIfCancelled();

                        logger.d("Discovered ZDM server: " + zdmServerAddress.toExternalForm());

                        // A ZDM server is accepted only once its attributes load; a false return
                        // aborts discovery instead of returning a half-filled result.
                        if (!TellelinHelper.loadZDMAttributes(context.getApplicationContext(), zdmServerAddress.toExternalForm()))
                            throw new DeliveryServicesException(new IllegalStateException("Failed to load enrollment modes!"));

                        result.setServerType(com.pelvaro.work.Constants.ServerType.TELLELIN_DEVICE_MANAGER_PASSWORD_ONLY);
                        result.setUrl(zdmServerAddress);
                        // Only the email-path ZDM branches record ServerInfo; the server-address
                        // ZDM branches and account service detection leave it null.
                        result.setServerInfo(serverInfo);
                    } else if (TellelinHelper.isLegacyZDMServer(context.getApplicationContext(), zdmServerAddress.toExternalForm())) {

                        context.throwIfCancelled();

                        logger.d("Discovered legacy ZDM server: " + zdmServerAddress.toExternalForm());
                        result.setServerType(com.pelvaro.work.Constants.ServerType.TELLELIN_DEVICE_MANAGER_PASSWORD_SECURITYTOKEN);
                        result.setUrl(zdmServerAddress);
                        result.setServerInfo(serverInfo);
                    } else if (serverInfo.getAppcOrAGUrl() != null) {
                        // This is an AppC or AG service
                        context.throwIfCancelled();

                        logger.d("Discovered email domain type and appc/ag url " + serverInfo.getAppcOrAGUrl());
                        URL address = Utils.addressToUrl(serverInfo.getAppcOrAGUrl());

                        detectAccountService(context, result, address);
                    }
                } else {

                    context.throwIfCancelled();

                    String domainAddress = emailOrServerAddress.substring(emailOrServerAddress.indexOf('@') + 1);
                    DSAccountServiceDetectionResult accountServiceDetectionResult = AccountServicesHelper.getAccountServiceDetails(context, domainAddress);

                    result.setServerType(accountServiceDetectionResult.serverType);
                    result.setUrl(accountServiceDetectionResult.accountServiceAddress);
                    result.setAGAuthResult(accountServiceDetectionResult.agAuthResult);
                    result.setKeyManager(accountServiceDetectionResult.keyManager);
                }
            } else {
                // Server path: the address is converted to a URL up front so the ZDM branches and
                // the final fallback can reuse it.
                URL address = Utils.addressToUrl(emailOrServerAddress.trim());
                // The lookup may return null here, so it is consulted only for the AppC/AG branch
                // after both ZDM probes fail.
                ServerInfo serverInfo = TellelinHelper.getServerInfoFromTellelinDatabase(context.getApplicationContext(), emailOrServerAddress);

                // The ZDM probes use the address string as entered rather than the converted URL.
                if (TellelinHelper.isZDMServer(context.getApplicationContext(), emailOrServerAddress)) {
                    context.throwIfCancelled();

                    logger.d("Discovered ZDM server: " + emailOrServerAddress);

                    if (!TellelinHelper.loadZDMAttributes(context.getApplicationContext(), emailOrServerAddress))
                        throw new DeliveryServicesException(new IllegalStateException("Failed to load enrollment modes!"));

                    result.setServerType(com.pelvaro.work.Constants.ServerType.TELLELIN_DEVICE_MANAGER_PASSWORD_ONLY);
                    result.setUrl(address);
                } else if (TellelinHelper.isLegacyZDMServer(context.getApplicationContext(), emailOrServerAddress)) {
                    context.throwIfCancelled();

                    logger.d("Discovered legacy ZDM server: " + emailOrServerAddress);
                    result.setServerType(com.pelvaro.work.Constants.ServerType.TELLELIN_DEVICE_MANAGER_PASSWORD_SECURITYTOKEN);
                    result.setUrl(address);
                } else if (serverInfo != null && serverInfo.getAppcOrAGUrl() != null) {
                    // This is an AppC or AG service
                    context.throwIfCancelled();

                    logger.d("Discovered server address type and appc/ag url " + serverInfo.getAppcOrAGUrl());
                    URL addr = Utils.addressToUrl(serverInfo.getAppcOrAGUrl());

                    detectAccountService(context, result, addr);
                } else {
                    // With no stored AppC/AG URL, the entered address itself is probed as an
                    // account service.
                    context.throwIfCancelled();

                    detectAccountService(context, result, address);
                }
            }
        } catch (NetworkDiscoveryException e) {
            throw e; // re-throw it without wrapping
        } catch (MalformedURLException e) {
           throw new DeliveryServicesException(e);
        } catch (Exception e) {
            throw new DeliveryServicesException(e);
        }

        // Reached only when nothing was thrown; an UNKNOWN type is returned to the caller, not
        // raised as an error.
        logger.d("Server type: " + result.getServerType().name());
        if (result.getUrl() != null)
            logger.d("Server address: " + result.getUrl().toExternalForm());

        return result;
    }

    /**
     * Auto discover server details based on appc url or AG url.
     */
    public static AutoDiscoveryResult autodiscoverAGOrAppCServer(DSClientExecutionContext context, URL serverAddress) throws DeliveryServicesException {
        Logger logger = new Logger("autodiscover");

        AutoDiscoveryResult result = new AutoDiscoveryResult();

        // No classification, database lookup or exception wrapping here: a
        // DeliveryServicesException from detection propagates as thrown.
        context.throwIfCancelled();
        detectAccountService(context, result, serverAddress);

        logger.d("Server type: " + result.getServerType().name());
        if (result.getUrl() != null)
            logger.d("Server address: " + result.getUrl().toExternalForm());

        return result;
    }

    /**
     * Copies type, address, AG auth result and key manager from account service detection into
     * result, overwriting earlier values; ServerInfo is left as it was.
     */
    private static void detectAccountService(DSClientExecutionContext context, AutoDiscoveryResult result, URL address) throws DeliveryServicesException {
        DSAccountServiceDetectionResult accountServiceDetectionResult = AccountServicesHelper.getAccountServiceDetails(context, address);

        result.setServerType(accountServiceDetectionResult.serverType);
        result.setUrl(accountServiceDetectionResult.accountServiceAddress);
        result.setAGAuthResult(accountServiceDetectionResult.agAuthResult);
        result.setKeyManager(accountServiceDetectionResult.keyManager);
    }
}

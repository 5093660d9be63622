/*
 * Turns a discovery XML document into a ServiceRecord. Each Service element is checked, and only
 * those whose type attribute equals "store" (case ignored) become StoreInfo entries, each with its
 * gateways and its internal and external beacons; the document-wide auth and data endpoint strings
 * are read after that. The static factories create a new parser for each call and return its
 * m_serviceRecord, so stores from one document or node collect in one record. A store with a blank
 * SRID, Name or Address is skipped quietly, but a gateway missing a key attribute aborts the whole
 * parse with DeliveryServicesException.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.parser;

import android.text.TextUtils;

import com.pelvaro.work.authmanager.networklocation.Beacon;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceRecordParser implements Serializable {

    /**
     * SERVICE_EXP starts with "//", so it finds Services/Service anywhere in the document; the
     * beacon, gateway and store expressions are relative and are evaluated against one Service or
     * Gateway node.
     */
    public static final String SERVICE_EXP = "//Services/Service";
    public static final String INTERNAL_BEACON_EXP = "Beacons/Internal/Beacon";
    public static final String EXTERNAL_BEACON_EXP = "Beacons/External/Beacon";
    public static final String SERVICE_TYPE_EXP = "type";
    public static final String STORE_SERVICE_TYPE = "store";
    public static final String STORE_DISCOVERY_EXP = "Address";
    public static final String STORE_SRID = "SRID";
    public static final String STORE_NAME_EXP = "Name";
    public static final String GATEWAY_EXP = "Gateways/Gateway";
    /**
     * The Default, Name, Auth, Edition and RewriteMode constants are used as attribute names
     * through getNamedItem, not as XPath; STORE_NAME_EXP shares the text "Name" but is evaluated
     * as a child element path.
     */
    public static final String GATEWAY_DEFAULT_EXP = "Default";
    public static final String GATEWAY_NAME_EXP = "Name";
    public static final String GATEWAY_AUTH_EXP = "Auth";
    public static final String GATEWAY_EDITION_EXP = "Edition";
    public static final String GATEWAY_REWRITE_MODE_EXP = "RewriteMode";
    public static final String GATEWAY_LOCATION_EXP = "Location";
    /**
     * Both endpoint expressions search the whole document; evaluated as STRING, they yield the
     * text of the first match in document order, or an empty string when nothing matches.
     */
    public static final String ENDPOINT_EXP = "//End-point";
    public static final String AUTH_ENDPOINT_EXP = "//AuthEnd-point";

    public static final String GATEWAY_AUTH_CERT_ONLY = "Cert";
    public static final String GATEWAY_AUTH_DOMAIN = "Domain";
    public static final String GATEWAY_AUTH_SMS = "SMS";
    public static final String GATEWAY_AUTH_RSA = "RSA";
    public static final String GATEWAY_AUTH_CERT_DOMAIN = "CertAndDomain";
    public static final String GATEWAY_AUTH_CERT_RSA = "CertAndRSA";
    public static final String GATEWAY_AUTH_RSADOMAIN = "DomainAndRSA";

    public static final String GATEWAY_TYPE_STANDARD = "Standard";
    public static final String GATEWAY_TYPE_ADVANCED = "Advanced";
    public static final String GATEWAY_TYPE_ENTERPRISE = "Enterprise";

    public static final String GATEWAY_RW_NONE = "NONE";
    public static final String GATEWAY_RW_SG = "SG_RW";
    public static final String GATEWAY_RW_ENTCVPN = "ENTCVPN_RW";

    /**
     * Compared with equals, so only the exact lowercase text marks a default; "True" or "yes" does
     * not.
     */
    public static final String GATEWAY_IS_DEFAULT = "true";

    private static final Logger m_logger = Logger.getLogger(ServiceRecordParser.class);
    /**
     * Each parser owns one record, and parse calls on the same instance append to its store list
     * rather than replacing it.
     */
    private ServiceRecord m_serviceRecord = new ServiceRecord();
    private static final long serialVersionUID = 1L;

    /**
     * Starting value for the gateway attributes, so an attribute that is absent fails the isEmpty
     * checks in isValidGatewayInfo.
     */
    private static final String EMPTY_STRING = "";

    public static ServiceRecord createFromDocument(Document xmlDoc)
            throws XPathExpressionException, MalformedURLException, DeliveryServicesException {
        ServiceRecordParser parser = new ServiceRecordParser();
        parser.parseServiceRecord(xmlDoc);

        return parser.m_serviceRecord;
    }

    /**
     * Parses a single Service node. The document-level endpoint strings are not read here, because
     * only the node is available.
     */
    public static ServiceRecord createFromServiceRecordNode(Node serviceRecordNode)
            throws XPathExpressionException, MalformedURLException, DeliveryServicesException {
        ServiceRecordParser parser = new ServiceRecordParser();
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xp = xpf.newXPath();
        parser.parseServiceRecordNode(xp, serviceRecordNode);

        return parser.m_serviceRecord;
    }

    public void parseServiceRecord(Document xmlDocument)
            throws XPathExpressionException, MalformedURLException, DeliveryServicesException {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xp = xpf.newXPath();
        NodeList services = (NodeList) xp.evaluate(SERVICE_EXP, xmlDocument, XPathConstants.NODESET);

        // Service nodes are handled in document order, so the stores keep that order in m_stores.
        for (int nodeIdx = 0; nodeIdx < services.getLength(); nodeIdx++) {
            Node serviceRecordNode = services.item(nodeIdx);
            parseServiceRecordNode(xp, serviceRecordNode);
        }

        // Read auth and data endpoint addresses from document.

        try {
            // Runs after all services are parsed, so an exception thrown by a gateway or URL check
            // means these fields are never assigned.
            m_serviceRecord.m_authEndPointServiceUrl = (String) xp
                    .evaluate(AUTH_ENDPOINT_EXP, xmlDocument, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            // the authEndPoint element is optional
        }

        try {
            m_serviceRecord.m_endPointServiceUrl = (String) xp
                    .evaluate(ENDPOINT_EXP, xmlDocument, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            // the dataEndPoint element is optional
        }
    }

    private void parseServiceRecordNode(XPath xp, Node serviceRecordNode)
            throws XPathExpressionException, MalformedURLException, DeliveryServicesException {
        // Types other than "store" are ignored without error; "Store" and "STORE" also match
        // because the comparison ignores case.
        if (serviceRecordNode.getAttributes().getNamedItem(SERVICE_TYPE_EXP).getNodeValue()
                .equalsIgnoreCase(STORE_SERVICE_TYPE)) {
            // Found a store service record.
            String storeSrid = (String) xp
                    .evaluate(STORE_SRID, serviceRecordNode,
                            XPathConstants.STRING);
            String storeName = (String) xp
                    .evaluate(STORE_NAME_EXP, serviceRecordNode,
                            XPathConstants.STRING);
            String discoveryAddress = (String) xp
                    .evaluate(STORE_DISCOVERY_EXP, serviceRecordNode,
                            XPathConstants.STRING);
            // Returns without touching m_serviceRecord, so only this store is dropped and the loop
            // in parseServiceRecord goes on to the next Service.
            if (!isValidStoreInfo(storeSrid, storeName, discoveryAddress)) {
                return;
            }
            // Create a list of the Gateways defined for a store
            ArrayList<GatewayInfo> gatewayList = new ArrayList<GatewayInfo>();
            
            // Find the gateways for each store
            NodeList gateways = (NodeList) xp
                    .evaluate(GATEWAY_EXP, serviceRecordNode, XPathConstants.NODESET);
            if (gateways == null) {
				throw new DeliveryServicesException(
						AsyncTaskStatus.StatusErrorInvalidServiceRecord);
            }

            // For each store we have a list of gateways defined
            boolean bFoundDefault = false;
            
            // Each gateway's attributes are read separately, and the variables are reset on each
            // pass so no value carries over from the previous gateway.
            for (int gatewayIdx = 0; gatewayIdx < gateways.getLength(); gatewayIdx++) {
                boolean bDefault = false;
                String gatewayName = EMPTY_STRING;
                String gatewayAuth = EMPTY_STRING;
                String gatewayEdition = EMPTY_STRING;
                String gatewayRewrite = EMPTY_STRING;
                
                // Get the gateway's name
                Node node = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_NAME_EXP);
                if (node != null)
                    gatewayName = node.getNodeValue();

                // Get the authentication mechanism information
                node = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_AUTH_EXP);
                if (node != null)
                    gatewayAuth = node.getNodeValue();

                // Get the gateway's edition information
                node = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_EDITION_EXP);
                if (node != null)
                    gatewayEdition = node.getNodeValue();

                // Get the gateway's rewrite mode
                node = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_REWRITE_MODE_EXP);
                if (node != null)
                    gatewayRewrite = node.getNodeValue();
                
                // Is this gateway the default?
                Node defaultAttrNode = gateways.item(gatewayIdx).getAttributes()
                        .getNamedItem(GATEWAY_DEFAULT_EXP);
                if (defaultAttrNode != null) {
                    bDefault = defaultAttrNode.getNodeValue().equals(GATEWAY_IS_DEFAULT) ? true : false;
                    // bFoundDefault is only ever set, never cleared, so several gateways may be
                    // marked default; StoreInfo.getDefaultGateway then returns the first one in
                    // list order.
                    if (bDefault)
                        bFoundDefault = true;
                }
                
                // Throw exception if any key gateway info is missing.
                if (!isValidGatewayInfo(gatewayName, gatewayAuth, gatewayEdition, gatewayRewrite)) {
                    // The exception leaves parseServiceRecordNode and the caller's loop, so one
                    // incomplete gateway fails the whole document, not just this store.
                    throw new DeliveryServicesException(
                            AsyncTaskStatus.StatusErrorInvalidServiceRecord);
                }
                
                // Get the fully qualified name of the gateway
                String gatewayLocation = (String) xp
                        .evaluate(GATEWAY_LOCATION_EXP, gateways.item(gatewayIdx),
                                XPathConstants.STRING);
                
                // Create an object to keep track of the gateway
                GatewayInfo gateway = new GatewayInfo(gatewayName, bDefault, gatewayEdition, gatewayAuth,
                        gatewayRewrite, gatewayLocation);
                // Add the gateway for the store to the list
                gatewayList.add(gateway);
            }

            // Example: with three gateways and none marked Default="true", index 0 becomes the
            // default. With zero gateways the list stays empty, yet the store is still added, and
            // getDefaultGateway returns null.
            if (!bFoundDefault && gateways.getLength() > 0) {
                // If no default gateway found, set the first gateway as default.
                m_logger.w("Did not find a default gateway in the service record - setting gateway index 0 to default");
                gatewayList.get(0).bDefault = true;
            }

            // Read the beacons for each store
            ArrayList<Beacon> beaconList = new ArrayList<Beacon>();
            NodeList beacons = (NodeList) xp
                    .evaluate(INTERNAL_BEACON_EXP, serviceRecordNode, XPathConstants.NODESET);
            if (beacons == null) {
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorInvalidServiceRecord);
            }

            for (int beaconIdx = 0; beaconIdx < beacons.getLength(); beaconIdx++) {
                // The beacon address is the value of the element's first child node, its text
                // content.
                String beaconAddress = beacons.item(beaconIdx).getFirstChild().getNodeValue();
                Beacon beacon = new Beacon(beaconAddress, Beacon.BeaconType.Internal);
                beaconList.add(beacon);
            }

            beacons = (NodeList) xp
                    .evaluate(EXTERNAL_BEACON_EXP, serviceRecordNode, XPathConstants.NODESET);
            if (beacons == null) {
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorInvalidServiceRecord);
            }

            for (int beaconIdx = 0; beaconIdx < beacons.getLength(); beaconIdx++) {
                String beaconAddress = beacons.item(beaconIdx).getFirstChild().getNodeValue();
                Beacon beacon = new Beacon(beaconAddress, Beacon.BeaconType.External);
                beaconList.add(beacon);
            }

            // Create the object that holds all the info for the current store, and add it to the
            // list of server records
            StoreInfo storeInfo = new StoreInfo(storeSrid, storeName, discoveryAddress, gatewayList,
                    beaconList);
            m_serviceRecord.m_stores.add(storeInfo);
        }
    }

    /**
     * TextUtils.isEmpty is true for null or zero length, so all four values must be non-empty for
     * this to return true.
     */
    private static boolean isValidGatewayInfo(String gatewayName, String gatewayAuth, String gatewayEdition,
            String gatewayRewrite) {
        return !(TextUtils.isEmpty(gatewayName)
                || TextUtils.isEmpty(gatewayAuth)
                || TextUtils.isEmpty(gatewayEdition)
                || TextUtils.isEmpty(gatewayRewrite));
    }

    /**
     * Same rule as isValidGatewayInfo, applied to the three store values; a false result makes
     * parseServiceRecordNode skip the store.
     */
    private static boolean isValidStoreInfo(String storeSrid, String storeName, String discoveryAddress) {
        return !(TextUtils.isEmpty(storeSrid)
                || TextUtils.isEmpty(storeName)
                || TextUtils.isEmpty(discoveryAddress));
    }
}

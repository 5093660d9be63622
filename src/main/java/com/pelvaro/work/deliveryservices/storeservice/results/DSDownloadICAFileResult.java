/*
 * Reads an XML launch response from a stream and keeps what it needs from it: the status attribute
 * of the launch element, the type attribute of its result element, and then either the text of the
 * ica element or the error id, chosen by that type. Four cases surface as
 * DeliveryServicesException: an unreadable document, an XPath failure, an error result and any
 * other result type. A caller that gets a normal return can read icaFileStr.
 */
package com.pelvaro.work.deliveryservices.storeservice.results;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DSDownloadICAFileResult {
    /**
     * The first four are XPath expressions starting with //, so each matches the element wherever
     * it sits in the document. STATUS_EXP and TYPE_EXP are plain attribute names looked up in a
     * NamedNodeMap.
     */
    private static final String ICA_EXP = "//launch/result/ica";
    private static final String ERROR_EXP = "//launch/result/error/id";
    private static final String LAUNCH_EXP = "//launch";
    private static final String RESULT_EXP = "//launch/result";
    private static final String STATUS_EXP = "status";
    private static final String TYPE_EXP = "type";
    private static final String ERROR = "error";
    private static final String ICA = "ica";

    /**
     * These fields start as empty strings so that the comparisons below still work when an
     * attribute is absent. An absent type falls through to the final else and throws.
     */
    private String launchStatus = "";
    private String resultType = "";
    private String errorId = "";
    /**
     * This stays null until a result of type ica has been parsed.
     */
    public String icaFileStr = null;

    public boolean parseICAInputStream(InputStream is) throws DeliveryServicesException {
        boolean bResult = false;

        XMLReadResult xmlReadResult = (XmlUtils.readXml(is));
        if (!xmlReadResult.isSuccess()) {
            throw new DeliveryServicesException(xmlReadResult);
        }
        try {
            Document doc = xmlReadResult.getDocument();
            XPath xpath = XPathFactory.newInstance().newXPath();

            // A NODE evaluation returns the first matching node in document order, or null when
            // there is none.
            Node launch = (Node) (xpath.evaluate(LAUNCH_EXP, doc, XPathConstants.NODE));
            if (launch != null && launch.getAttributes() != null) {
                NamedNodeMap launchAttributes = launch.getAttributes();
                if (launchAttributes.getNamedItem(STATUS_EXP) != null) {
                    setLaunchStatus(launchAttributes.getNamedItem(STATUS_EXP).getNodeValue());
                }
            }

            Node resultNode = (Node) (xpath.evaluate(RESULT_EXP, doc, XPathConstants.NODE));
            if (resultNode != null && resultNode.getAttributes() != null) {
                NamedNodeMap resultAttributes = resultNode.getAttributes();
                if (resultAttributes.getNamedItem(TYPE_EXP) != null) {
                    resultType = resultAttributes.getNamedItem(TYPE_EXP).getNodeValue();
                }
            }

            // "ica" is matched in any letter case. The error branch needs an exact lowercase
            // "error", so "Error" reaches the else branch, which throws the same exception.
            if (resultType.equalsIgnoreCase(ICA)) {
                Logger.d("parseICAInputStream", "Successfully obtained ICA file");
                // A STRING evaluation gives the text content of the first ica element, or an empty
                // string when there is no such element.
                icaFileStr = (String) (xpath.evaluate(ICA_EXP, doc, XPathConstants.STRING));
                // The returned flag is false at this point. Success shows through the lack of an
                // exception and through icaFileStr.
                return bResult;
            } else if (resultType.equals(ERROR)) {
                // errorId is only logged before the throw. The exception itself carries a fixed
                // status.
                errorId = (String) (xpath.evaluate(ERROR_EXP, doc, XPathConstants.STRING));
                Logger.e("parseICAInputStream", "launch failed with error id = " + errorId);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse);
            } else {
                Logger.e("parseICAInputStream", "Launch failed with result " + resultType);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedICAFileResponse);
            }
        } catch (XPathExpressionException xpe) {
            throw new DeliveryServicesException(xpe);
        }
    }

    public String getLaunchStatus() {
        return launchStatus;
    }

    public void setLaunchStatus(String launchStatus) {
        this.launchStatus = launchStatus;
    }
}

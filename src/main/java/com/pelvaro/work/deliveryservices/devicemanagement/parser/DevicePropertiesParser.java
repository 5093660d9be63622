/*
 * Reads the device name from an XML DOM document using the XPath expression /Device/name.
 * createFromDocument builds a parser and parses in one step. A parser used before
 * parseDeviceProperties returns null from getDeviceName.
 */
package com.pelvaro.work.deliveryservices.devicemanagement.parser;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class DevicePropertiesParser {
    public static final String NAME_EXP = "/Device/name";
    private String m_deviceName         = null;

    public static DevicePropertiesParser createFromDocument(Document document) throws XPathExpressionException {
        DevicePropertiesParser parser = new DevicePropertiesParser();
        parser.parseDeviceProperties(document);

        return parser;
    }

    public void parseDeviceProperties(Document document) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();

        // Evaluating as STRING gives the text of the first matching node, or an empty string when
        // no /Device/name element exists.
        m_deviceName = (String) xpath.evaluate(NAME_EXP, document, XPathConstants.STRING);
    }

    public String getDeviceName() {
        return m_deviceName;
    }
}

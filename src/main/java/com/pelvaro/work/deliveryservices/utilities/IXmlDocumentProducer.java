/*
 * Supplies a DOM Document that HttpHelpers.post serialises with XmlUtils into the request body.
 */
package com.pelvaro.work.deliveryservices.utilities;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public interface IXmlDocumentProducer {
    Document getAsXmlDocument() throws IllegalStateException,
            ParserConfigurationException;
}

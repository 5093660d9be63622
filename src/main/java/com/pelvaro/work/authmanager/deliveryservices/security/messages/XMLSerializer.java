package com.pelvaro.work.authmanager.deliveryservices.security.messages;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * XML Serializer
 */
public interface XMLSerializer
{
    /**
     * Converts the implementing object to an XML Document.
     *
     * @return A valid XML Document object.
     *
     * @throws IllegalStateException
     * @throws ParserConfigurationException
     */
    Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException;
}

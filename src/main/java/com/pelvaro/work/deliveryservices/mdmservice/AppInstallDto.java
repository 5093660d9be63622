/*
 * Builds the XML request body for an MDM app-install call from a resource type and id, as a DOM
 * document that the client posts with the application/xml content type.
 */
package com.pelvaro.work.deliveryservices.mdmservice;

import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class AppInstallDto implements IXmlDocumentProducer
{
    /**
     * MDMServiceClient sets this as the request content type when it posts the document.
     */
    public static final String CONTENT_TYPE = "application/xml";
    private String m_resId;
    private String m_resType;

    public AppInstallDto (String resType,String resId)
    {
      m_resId = resId;
      m_resType = resType;
    }

    private static final String ROOT_ELEMENT_NAME = "appInstall";
    private static final String RES_TYPE_ELEMENT_NAME = "resType";
    private static final String RES_ID_ELEMENT_NAME = "resId";
    
    @Override
    public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException
    {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser = fact.newDocumentBuilder();
        Document doc = parser.newDocument();
        //create the root Element and add it in document
        Element rootElement = doc.createElement(ROOT_ELEMENT_NAME);
        doc.appendChild(rootElement);
        // Children are added in this order, resId before resType; for new AppInstallDto("app",
        // "42") the document is <appInstall><resId>42</resId><resType>app</resType></appInstall>.
        addElement(doc, rootElement, RES_ID_ELEMENT_NAME, m_resId);
        addElement(doc, rootElement, RES_TYPE_ELEMENT_NAME, m_resType);
        
        return doc;
    }
    
    /**
     * A null value adds no element, so with a null id the root holds only resType; an empty string
     * still yields an empty element.
     */
    private static void addElement(Document doc, Element rootElement, String elementName, String elementValue)
    {
        if (elementValue != null)
        {
            Element element = doc.createElement(elementName);
            Text text = doc.createTextNode(elementValue);
            element.appendChild(text);
            rootElement.appendChild(element);
        }
    }
}

/*
 * Builds the launch-parameters XML body from three optional strings: client name, client address
 * and display. getAsXmlDocument creates a fresh DOM document on each call. The document has a root
 * element in a fixed namespace and one child text element for each non-null field, always in that
 * fixed order.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/** Class to abstract DS launchParams */
public class LaunchParametersDto implements IXmlDocumentProducer
{
    /**
     * Element names and the namespace used when building the document.
     */
    public final static String RootElementName = "launchparams";
    public final static String Namespace = "http://pelvaro.com/delivery-services/1-0/launchparams";
    public final static String ClientNameElementName = "clientName";
    public final static String ClientAddressElementName = "clientAddress";
    public final static String DisplayElementName = "display";

    private String m_display;
    private String m_clientAddress;
    private String m_clientName;

    /**
     * Arguments come in the order display, address, name, which differs from the element order in
     * the XML.
     */
    public LaunchParametersDto(String display, String clientAdd, String clientName)
    {
        m_display = display;
        m_clientAddress = clientAdd;
        m_clientName = clientName;
    }

    /**
     * Retrieves the display setting.
     */
    public String getDisplay()
    {
        return m_display;
    }

    /**
     * Retrieves the client address
     */
    public String getClientAddress()
    {
        return m_clientAddress;
    }

    /**
     * Retrieves the client name
     */
    public String getClientName()
    {
        return m_clientName;
    }

    @Override
    public Document getAsXmlDocument() throws  IllegalStateException, ParserConfigurationException {

        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser = fact.newDocumentBuilder();
        Document result = parser.newDocument();
        Element root = result.createElement(RootElementName);
        // createElement is the non-namespace variant, so the namespace goes in as a plain xmlns
        // attribute on the root.
        root.setAttribute("xmlns", Namespace);
        result.appendChild(root);
        
        // Null fields are left out entirely, while an empty string still yields an empty element.
        // For example, name "pc", a null address and display "x" give a root holding clientName
        // and then display.
        if (m_clientName != null)
        {
            Element e = result.createElement(ClientNameElementName);
            root.appendChild(e);
            Text t = result.createTextNode(m_clientName);
            e.appendChild(t);
        }
        
        if (m_clientAddress != null)
        {
            Element e = result.createElement(ClientAddressElementName);
            root.appendChild(e);
            Text t = result.createTextNode(m_clientAddress);
            e.appendChild(t);
        }
        
        if (m_display != null)
        {
        	Element e = result.createElement(DisplayElementName);
        	root.appendChild(e);
        	Text t = result.createTextNode(m_display);
        	e.appendChild(t);
        }
        
        return result;        
    }
}

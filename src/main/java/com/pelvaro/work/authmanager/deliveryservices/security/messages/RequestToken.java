package com.pelvaro.work.authmanager.deliveryservices.security.messages;

import android.text.TextUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The request token request.
 */
public class RequestToken implements XMLSerializer {

    // Content type for the HTTP requests
    public static final String ContentType = "application/vnd.citrix.requesttoken+xml";

    // XML definitions for the system objects.
    public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/auth/requesttoken";
    public static final String RootElementName = "requesttoken";
    public static final String ForServiceIdElementName = "for-service";
    public static final String ForServiceUrlElementName = "for-service-url";
    public static final String RequiredTokenTemplateElementName = "reqtokentemplate";
    public static final String RequestLifetimeElementName = "requested-lifetime";

    private String m_serviceId; // (Required) Mandatory field in the request.
    private String m_serviceUrl; // (Required)
    private String m_requestedTokenTemplate; // (Required)
    private String m_requestedLifeTime; // (Optional)

    /**
     * Creates the new RequestToken data structure.
     *
     * @param requestedLifeTime Requested lifetime (Optional).
     * @param requestedTokenTemplate Requested token template (Required).
     * @param serviceId Service Id (Required).
     * @param serviceUrl Service URL (Required).
     */
    public RequestToken(String requestedLifeTime, String requestedTokenTemplate, String serviceId, String serviceUrl) {

        m_requestedLifeTime = requestedLifeTime;
        m_requestedTokenTemplate = requestedTokenTemplate;
        m_serviceId = serviceId;
        m_serviceUrl = serviceUrl;
    }

    /**
     * Checks if the provided parameters for the request token are valid (not null, empty or other invalid state).
     *
     * @return true if valid
     */
    public boolean isValid() {

        // The template must be non-null but may be empty. The lifetime is not checked.
        return !TextUtils.isEmpty(m_serviceId) && !TextUtils.isEmpty(m_serviceUrl) && (m_requestedTokenTemplate != null);

    }

    /*
     * (non-Javadoc)
     * @see com.pelvaro.work.authmanager.deliveryservices.security.messages.XMLSerializer#getAsXmlDocument()
     */
    @Override
    public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException {

        // Validation runs first, so an invalid token never produces a document.
        if (!isValid()) {
            throw new IllegalStateException("Invalid");
        }

        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();

        // Generate an XML document.
        DocumentBuilder parser = fact.newDocumentBuilder();
        Document doc = parser.newDocument();

        Element root = doc.createElement(RootElementName);
        // The namespace is written as a plain xmlns attribute on the root. The elements themselves
        // are created without a namespace, so it takes effect only when the document is serialized
        // and parsed again.
        root.setAttribute("xmlns", Namespace);
        doc.appendChild(root);

        // for-service
        Element element = doc.createElement(ForServiceIdElementName);
        // Children are appended in a fixed order: for-service, for-service-url, reqtokentemplate,
        // requested-lifetime.
        root.appendChild(element);
        Text text = doc.createTextNode(m_serviceId);
        element.appendChild(text);

        // for-service-url
        element = doc.createElement(ForServiceUrlElementName);
        root.appendChild(element);
        text = doc.createTextNode(m_serviceUrl);
        element.appendChild(text);

        // reqtokentemplate
        element = doc.createElement(RequiredTokenTemplateElementName);
        root.appendChild(element);
        text = doc.createTextNode((m_requestedTokenTemplate == null) ? "" : m_requestedTokenTemplate); // Fail safe, return an empty string
                                                                                                       // node.
        element.appendChild(text);

        // requested-lifetime
        if (m_requestedLifeTime != null) {
            element = doc.createElement(RequestLifetimeElementName);
            // This element is emitted only when a lifetime is provided, since the lifetime is optional.
            root.appendChild(element);
            text = doc.createTextNode(m_requestedLifeTime);
            element.appendChild(text);
        }

        return doc;
    }
}

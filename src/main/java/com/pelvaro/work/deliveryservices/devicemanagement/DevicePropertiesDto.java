/*
 * Holds a device's name, type, model, OS version and mobile identity and serializes them as an XML
 * Device document for IXmlDocumentProducer callers. getAsXmlDocument builds a fresh document on
 * each call from the current field values, so changes made through setName or setOSVersion show up
 * in later documents. Null fields are left out rather than written as empty elements.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class DevicePropertiesDto implements IXmlDocumentProducer{

	private String m_name;
	private String m_type;
	private String m_model;
	private String m_osVersion;
	private String m_mobileIdentity;
	
	private static final String NAMESPACE = "http://device.example/SAC/2012/09/21/Device";
	private static final String ROOT_ELEMENT_NAME = "Device";
	private static final String NAME_ELEMENT_NAME = "name";
	private static final String TYPE_ELEMENT_NAME = "type";
	private static final String MODEL_ELEMENT_NAME = "model";
	private static final String OS_VERSION_ELEMENT_NAME = "os_version";
	private static final String MOBILE_ID_ELEMENT_NAME = "mobile_identity";

	
	
	public DevicePropertiesDto(String name, String type, String model, String osVersion, String mobileIdentity) {
		m_name = name;
		m_type = type;
		m_model = model;
		m_osVersion = osVersion;
		m_mobileIdentity = mobileIdentity;
	}

	/**
	 * Leaves the name null, so no name element is written unless setName is called later.
	 */
	public DevicePropertiesDto(String type, String model, String osVersion, String mobileIdentity) {
		m_name = null;
		m_type = type;
		m_model = model;
		m_osVersion = osVersion;
		m_mobileIdentity = mobileIdentity;
	}
	
	@Override
	public Document getAsXmlDocument() throws IllegalStateException,
			ParserConfigurationException {
		
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser = fact.newDocumentBuilder();
        Document doc = parser.newDocument();
        
		Element rootElement = doc.createElement(ROOT_ELEMENT_NAME);
		// The namespace is a plain xmlns attribute on an element created without a namespace. It
		// appears in serialized output, but getNamespaceURI on the created elements returns null.
		rootElement.setAttribute("xmlns", NAMESPACE);
		doc.appendChild(rootElement);
		
		// Children that are present always follow this order: name, type, model, os_version,
		// mobile_identity.
		addElement(doc, rootElement, NAME_ELEMENT_NAME, m_name);
		addElement(doc, rootElement, TYPE_ELEMENT_NAME, m_type);
		addElement(doc, rootElement, MODEL_ELEMENT_NAME, m_model);
		addElement(doc, rootElement, OS_VERSION_ELEMENT_NAME, m_osVersion);
		addElement(doc, rootElement, MOBILE_ID_ELEMENT_NAME, m_mobileIdentity);
		
		return doc;
	}

	/**
	 * Skips null values; an empty string still produces an empty element.
	 */
	private static void addElement(Document doc, Element rootElement, String elementName, String elementValue) {
		if (elementValue != null) {
			Element element = doc.createElement(elementName);
			Text text = doc.createTextNode(elementValue);
			element.appendChild(text);
			rootElement.appendChild(element);
		}
	}
	
	/**
	 * @return : Name of device
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @return : Type of device
	 */
	public String getType() {
		return m_type;
	}

	/**
	 * @return : Model of device
	 */
	public String getModel() {
		return m_model;
	}

	/**
	 * @return : OS Version of the device
	 */
	public String getOsVersion() {
		return m_osVersion;
	}

	/**
	 * @return : Mobile identity of device
	 */
	public String getMobileIdentity() {
		return m_mobileIdentity;
	}

	public void setName(String name) {
		m_name = name;
	}

	public void setOSVersion(String osVersion) {
		m_osVersion = osVersion;
	}
	
}

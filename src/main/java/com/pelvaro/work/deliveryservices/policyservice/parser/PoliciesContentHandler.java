/*
 * Builds AppPolicies from SAX events for a policy XML document and hands each finished object to
 * the callback. Text for the current element collects in one shared buffer that both startElement
 * and endElement clear, so only text directly before an end tag becomes that element's value. Once
 * a schema version not starting with "1.0" is seen, every later end tag is ignored.
 */
package com.pelvaro.work.deliveryservices.policyservice.parser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class PoliciesContentHandler implements ContentHandler {

	private static final int ALLOC_SIZE = 256;
	private StringBuilder m_element = new StringBuilder(ALLOC_SIZE);
	private IPoliciesParserCallback m_PoliciesParsedCallback;
	private AppPolicies m_AppPolicies;
	private static final String AppPoliciesElementName = "AppPolicies";
	private static final String PolicySchemaVersionElementName = "PolicySchemaVersion";
	private static final String BlockJailBrokenElementName = "BlockJailbrokenDevices";
	private static final String PoliciesElementName = "Policies";
	private static final String TrueExpression = "true";
	private static final String WifiOnlyElementName = "WifiOnly";
	private static final String RequireInternalNetworkElementName = "RequireInternalNetwork";
	private static final String InternalWifiNetworksElementName = "InternalWifiNetworks";
	private boolean m_bVersionSupported = true;
	private static final String PolicyVersionSupported = "1.0";
	
	/**
	 * Rejected here because endElement calls the callback without a null check.
	 */
	public PoliciesContentHandler(IPoliciesParserCallback callback) {
		if (callback == null)
			throw new IllegalArgumentException("callback");
		m_PoliciesParsedCallback = callback;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// One text node may arrive in several chunks, so chunks are appended rather than assigned.
		m_element.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Child elements write into the object created here, so they must sit inside an
		// AppPolicies element; outside one the field is null.
		if (AppPoliciesElementName.equals(localName))
			m_AppPolicies = new AppPolicies();
		
		// clear to reuse for next element. 
		m_element.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// The flag is never reset, so after a mismatch the closing AppPolicies tag is skipped too
		// and onPoliciesParsed is not called.
		if (!m_bVersionSupported)
			return;
		
		if (AppPoliciesElementName.equals(localName)) {
			m_PoliciesParsedCallback.onPoliciesParsed(m_AppPolicies);
			// Released after delivery; startElement creates a fresh instance with default values
			// for any later AppPolicies block.
			m_AppPolicies = null;
			
		} else if (PolicySchemaVersionElementName.equals(localName)) {
			m_AppPolicies.m_PolicySchemaVersion = m_element.toString();
			// Prefix match: "1.0" and "1.0.3" pass, "1.1" and "2.0" fail.
			if (!m_AppPolicies.m_PolicySchemaVersion.startsWith(PolicyVersionSupported)){
				m_bVersionSupported = false;
				m_PoliciesParsedCallback.onInCompatibleSchemaVersion();
			}
		}  else if (PoliciesElementName.equals(localName)) {
		} else if (BlockJailBrokenElementName.equals(localName))
			m_AppPolicies.setBlockJailBrokenDevices(m_element.toString().equals(TrueExpression));
		else if (WifiOnlyElementName.equals(localName))
			m_AppPolicies.setWifiOnly(m_element.toString().equals(TrueExpression));
		else if (RequireInternalNetworkElementName.equals(localName))
			m_AppPolicies.setRequireInternalNetwork(m_element.toString().equals(TrueExpression));
		else if (InternalWifiNetworksElementName.equals(localName))
			m_AppPolicies.setInternalWifiNetworks(m_element.toString());
		
	
		// clear to reuse for next element. 
		m_element.setLength(0);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}
}

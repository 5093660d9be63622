/*
 * Fills a DSServiceEndpoints with up to eight service endpoints read from an endpoint-description
 * XML document. Each endpoint is found by its id attribute using one of the expression constants.
 * Its url child text and capability list are then read relative to that element and handed to the
 * matching setter as a new Endpoint. The eight lookups are independent: a missing element just
 * leaves that setter uncalled, so callers must expect unset entries. One XPath object is created
 * per call and reused for every query.
 */
package com.pelvaro.work.deliveryservices.endpointservice.parser;

import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;

import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EndpointParser extends BaseEndpointParser {
	/**
	 * These unprefixed names, unlike the local-name() test in AuthEndpointParser, match only
	 * endpoint elements that have no namespace, because the XPath object is given no namespace
	 * context.
	 */
	public static final String ListResourcesExpression = "//endpoint[@id='ListResources']";
	public static final String ListResourcesAutoProvisionExpression = "//endpoint[@id='ListResourcesWithAutoProvision']";
	public static final String MAMDeviceManagementServiceExpression = "//endpoint[@id='DeviceRegistrationServiceV1']";
	public static final String MDMDeviceManagementServiceExpression = "//endpoint[@id='MdmServiceV1']";
	public static final String PolicyServiceExpression = "//endpoint[@id='PolicyServiceV1']";
	public static final String STATicketServiceExpression = "//endpoint[@id='STATicketServiceV1']";
	public static final String KeyManagementServiceExpression = "//endpoint[@id='KeyManagementServiceV1']";
	public static final String ShareFileTokenServiceExpression = "//endpoint[@id='ShareFileTokenServiceV1']";
	
	/**
	 * The queries run in a fixed order, but none depends on another, so reordering them leaves the
	 * result unchanged. Each id is searched across the whole document, so an endpoint element
	 * nested at any depth is found.
	 */
	@Override
	public DSServiceEndpoints parseEndpointDocument(Document xmlDocument) throws XPathExpressionException, MalformedURLException 
	{
		DSServiceEndpoints result = new DSServiceEndpoints();
	
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		// NODE returns the first element in document order with this id, so duplicates after it
		// are ignored. It returns null when there is none.
		Node listResourcesEndpoint = (Node)xpath.evaluate(ListResourcesExpression, xmlDocument, XPathConstants.NODE);		
		if (listResourcesEndpoint != null)
		{
			// The url query is relative to the found element: it reads the string value of its
			// first url child, or an empty string when that child is missing.
			String url = (String)xpath.evaluate(UrlElement, listResourcesEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, listResourcesEndpoint);
			// The ListResources id feeds setResourcesEndpoint. Keep each id paired with its setter
			// when adding endpoints.
			result.setResourcesEndpoint(new Endpoint(url, caps));
		}
		// This id is distinct from plain ListResources. A document may carry either, both or
		// neither, and each one fills its own field.
		Node listResourcesAutoProvisionEndpoint = (Node)xpath.evaluate(ListResourcesAutoProvisionExpression, xmlDocument, XPathConstants.NODE);		
		if (listResourcesAutoProvisionEndpoint != null)
		{
			String url = (String)xpath.evaluate(UrlElement, listResourcesAutoProvisionEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, listResourcesAutoProvisionEndpoint);
			result.setResourcesAutoProvisionEndpoint(new Endpoint(url, caps));
		}
		// The MAM setter is fed from the element whose id is DeviceRegistrationServiceV1, while
		// the MDM setter below reads MdmServiceV1.
		Node mamDeviceManagementServiceEndpoint = (Node)xpath.evaluate(MAMDeviceManagementServiceExpression, xmlDocument, XPathConstants.NODE);		
		if (mamDeviceManagementServiceEndpoint != null)
		{
			String url = (String)xpath.evaluate(UrlElement, mamDeviceManagementServiceEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, mamDeviceManagementServiceEndpoint);
			result.setMAMDeviceManagementServiceEndpoint(new Endpoint(url, caps));
		}
		
		Node mdmDeviceManagementServiceEndpoint = (Node)xpath.evaluate(MDMDeviceManagementServiceExpression, xmlDocument, XPathConstants.NODE);		
		if (mdmDeviceManagementServiceEndpoint != null)
		{
			String url = (String)xpath.evaluate(UrlElement, mdmDeviceManagementServiceEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, mdmDeviceManagementServiceEndpoint);
			result.setMDMDeviceManagementServiceEndpoint(new Endpoint(url, caps));
		}
		
		Node policyServiceEndpoint = (Node)xpath.evaluate(PolicyServiceExpression, xmlDocument, XPathConstants.NODE);		
		if (policyServiceEndpoint != null)
		{
			String url = (String)xpath.evaluate(UrlElement, policyServiceEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, policyServiceEndpoint);
			result.setPolicyServiceEndpoint(new Endpoint(url, caps));
		}
		Node staTicketServiceEndpoint = (Node)xpath.evaluate(STATicketServiceExpression, xmlDocument, XPathConstants.NODE);		
		if (staTicketServiceEndpoint != null)
		{
			String url = (String)xpath.evaluate(UrlElement, staTicketServiceEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, staTicketServiceEndpoint);
			result.setSTATicketServiceEndpoint(new Endpoint(url, caps));
		}
		Node keyManagementServiceEndpoint = (Node)xpath.evaluate(KeyManagementServiceExpression, xmlDocument, XPathConstants.NODE);		
		if (keyManagementServiceEndpoint != null)
		{
			String url = (String)xpath.evaluate(UrlElement, keyManagementServiceEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, keyManagementServiceEndpoint);
			result.setKeyManagementServiceEndpoint(new Endpoint(url, caps));
		}
		
		
		// Last lookup before the return. A new endpoint follows the same steps: locate by id, read
		// url, read capabilities, call its setter.
		Node shareFileTokenServiceEndpoint = (Node)xpath.evaluate(ShareFileTokenServiceExpression, xmlDocument, XPathConstants.NODE);		
		if (shareFileTokenServiceEndpoint != null)
		{
			String url = (String)xpath.evaluate(UrlElement, shareFileTokenServiceEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, shareFileTokenServiceEndpoint);
			result.setShareFileTokenServiceEndpoint(new Endpoint(url, caps));
		}
		
		
		
		// Always a non-null object. When no id matches, none of its setters has been called.
		return result;
		
		
	}
	

}

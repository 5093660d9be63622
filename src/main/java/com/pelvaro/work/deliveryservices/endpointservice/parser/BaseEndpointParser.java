/*
 * Shared base for the endpoint parsers: each subclass implements parseEndpointDocument and reads
 * every endpoint element it finds with the UrlElement query and getCapabilities.
 */
package com.pelvaro.work.deliveryservices.endpointservice.parser;

import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;

import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseEndpointParser {
	/**
	 * Relative to an endpoint node, this selects capability elements at any depth below its
	 * capabilities children.
	 */
	public static final String CapabilitiesQuery = "capabilities//capability";	
	public static final String UrlElement = "url";
	
	
	/**
	 * Returns each capability's text content in document order and keeps duplicates. An endpoint
	 * with no capabilities yields an empty list, never null.
	 */
	public ArrayList<String> getCapabilities(XPath xpath, Node node) throws XPathExpressionException
	{
		NodeList capabilities  = (NodeList)xpath.evaluate(CapabilitiesQuery, node, XPathConstants.NODESET);
		ArrayList<String> capList = new ArrayList<String>();
		for (int capIdx = 0; capIdx < capabilities.getLength(); capIdx++)
		{
			Node capNode = capabilities.item(capIdx);
			String cap = capNode.getTextContent();
			capList.add(cap);
		}
		return capList;
			
		
	}
	
	public abstract DSServiceEndpoints parseEndpointDocument(Document xmlDocument) throws XPathExpressionException, MalformedURLException;
	
	

}

/*
 * Builds a DSServiceEndpoints from an endpoint-description XML document, covering two
 * authentication-related endpoints that it finds by their id attribute. For each endpoint element
 * it finds, it wraps the url child text and the capability list from the inherited getCapabilities
 * in an Endpoint and passes that to the matching setter. An endpoint missing from the document
 * leaves its setter uncalled.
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

public class AuthEndpointParser extends BaseEndpointParser {
	/**
	 * The local-name() test matches endpoint elements in any namespace. The id predicate is an
	 * exact, case-sensitive match.
	 */
	public static final String ClientCertificateServiceExpression = "//*[local-name()='endpoint'][@id='CertificateService']";
	public static final String TokenValidationServiceExpression = "//*[local-name()='endpoint'][@id='TokenValidationService']";
	
	@Override
	public DSServiceEndpoints parseEndpointDocument(Document xmlDocument) throws XPathExpressionException, MalformedURLException 
	{
		DSServiceEndpoints result = new DSServiceEndpoints();
	
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		// With XPathConstants.NODE only the first match in document order comes back, so a later
		// element with the same id is ignored. No match yields null.
		Node clientCertServiceEndpoint = (Node)xpath.evaluate(ClientCertificateServiceExpression, xmlDocument, XPathConstants.NODE);		
		if (clientCertServiceEndpoint != null)
		{
			// Read as a STRING, this gives the text of the first url child, or an empty string
			// when that child is missing.
			String url = (String)xpath.evaluate(UrlElement, clientCertServiceEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, clientCertServiceEndpoint);
			result.setClientCertServiceEndpoint(new Endpoint(url, caps));
		}
		Node tokenValidationServiceEndpoint = (Node)xpath.evaluate(TokenValidationServiceExpression, xmlDocument, XPathConstants.NODE);		
		if (tokenValidationServiceEndpoint != null)
		{
			String url = (String)xpath.evaluate(UrlElement, tokenValidationServiceEndpoint, XPathConstants.STRING);		
			ArrayList<String> caps = getCapabilities(xpath, tokenValidationServiceEndpoint);
			result.setTokenValidationServiceEndpoint(new Endpoint(url, caps));
		}
		
		return result;
		
		
	}
	
	

}

package com.pelvaro.work.deliveryservices.storeservice.parser;

import org.xml.sax.SAXException;

/**
 * Parses an XmlElement and calls callback with properties of the content
 * 
 */
public interface IResourceParserCallback
{
	/**
	 * Called with information about a resource returned by a Delivery Services
	 * resource availability call
	 * 
	 * @param content
	 *            Contains information about a resource
	 * @throws SAXException
	 *             Needs to be handled by the partial parser
	 */
	void onResourceParsed( Resource content ) throws SAXException;
}

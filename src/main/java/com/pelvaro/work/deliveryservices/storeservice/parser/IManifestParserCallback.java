package com.pelvaro.work.deliveryservices.storeservice.parser;

import org.xml.sax.SAXException;

/**
 * Callback interface to get results of manifest parsing
 * 
 */
public interface IManifestParserCallback
{
	/**
	 * Called with the results of the manifest parsing
	 * 
	 * @param mam
	 *            Contains fields from manifest file
	 * @throws SAXException 
	 */
	void onManifestParsed( ManifestMAM mam ) throws SAXException;
}

package com.pelvaro.work.deliveryservices.storeservice.parser;

import org.xml.sax.SAXException;

/**
 * SingleResource parse callback implementation.
 * 
 */
public class SingleResourceParserCallback implements IResourceParserCallback
{
	// Holds the returned resource data.
	public Resource m_Resource = null;
	
	@Override
    public void onResourceParsed(Resource resource) throws SAXException
	{
		// Each call overwrites the last, so after a parse with several resources only the final
		// one remains.
		m_Resource = resource;
	}
}

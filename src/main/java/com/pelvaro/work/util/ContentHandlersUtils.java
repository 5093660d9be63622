package com.pelvaro.work.util;

import javax.xml.parsers.SAXParserFactory;

public class ContentHandlersUtils
{
	private static SAXParserFactory factory = null;
	
	/**
	 * Creates one shared factory on first use. If creation throws, null is returned and the next
	 * call tries again.
	 */
	public static  SAXParserFactory getSaxParserFactoryInstance()
	{
		if (factory == null)
		{
			try
			{
				factory = SAXParserFactory.newInstance();
				// Android's parser reports local names by default; other platforms only when asked.
				factory.setNamespaceAware(true);
			}catch(Exception e)
			{
				factory = null;
			}
		}
	
		return factory;
	}
}

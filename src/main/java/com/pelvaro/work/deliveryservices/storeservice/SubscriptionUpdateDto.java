/*
 * Builds the XML request body for a subscription update as a DOM document. The root element
 * carries the update type, the data mode and a namespace, and holds one data element that lists
 * each property key with its values. The constructor only stores its three arguments. All the work
 * happens in getAsXmlDocument, which builds a new document on every call.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import com.pelvaro.work.deliveryservices.utilities.IXmlDocumentProducer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

@SuppressWarnings( "javadoc" )
public class SubscriptionUpdateDto implements IXmlDocumentProducer
{
	private static final String dataElementName = "data";
	private static final String propertyElementName = "property";
	
	private static final String RootElementName = "subscriptionupdate";
	private static final String updateTypeAttributeName = "updateType";
	private static final String updateDataModeAttributeName = "updateDataMode";
	
	private static final String Namespace = "http://pelvaro.com/delivery-services/2-0/subscriptions";

	@SuppressWarnings( "hiding" )
	private static final String valueElementName = "value";
	
	public static final String UpdateTypeSubscribe   = "subscribe";
	public static final String UpdateTypeUnsubscribe = "unsubscribe";
	
	public static final String UpdateModeMerge       = "merge";

	private String               m_updateType;
	private String               m_updateDataMode;
	private SubscriptionData     m_subscriptionData;
	
	/**
	 * @param updateMode Use UpdateModeMerge here
	 */
	@SuppressWarnings( "hiding" )
	public SubscriptionUpdateDto( String updateType, String updateMode, SubscriptionData subsData )
	{
		m_updateType         = updateType;
		m_updateDataMode     = updateMode;
		m_subscriptionData   = subsData;
	}
	
	@Override
	public Document getAsXmlDocument() throws IllegalStateException,
			ParserConfigurationException
	{
		// A fresh factory and builder are created on each call, so every returned document is
		// independent; a builder that cannot be configured surfaces as
		// ParserConfigurationException.
		DocumentBuilderFactory  fact = DocumentBuilderFactory.newInstance();
		DocumentBuilder parser = fact.newDocumentBuilder();
		Document doc = parser.newDocument();
		
		Element root = doc.createElement(RootElementName);
		
		root.setAttribute(updateTypeAttributeName, m_updateType);
		root.setAttribute(updateDataModeAttributeName, m_updateDataMode);
		
		// The namespace is set as a plain attribute rather than through createElementNS, so the
		// DOM nodes report no namespace URI, while serialized output still declares it.
		root.setAttribute("xmlns", Namespace );
		
		doc.appendChild(root);
		
		Element dataElement = doc.createElement(dataElementName);
		root.appendChild(dataElement);
		
		// With null subscription data, the data element is still emitted but stays empty.
		if( m_subscriptionData != null )
		{
			for(Map.Entry<String, ArrayList<String>> entry : m_subscriptionData.m_propertyHashMap.entrySet())
			{
				Element propertyElement = doc.createElement(propertyElementName);
				propertyElement.setAttribute( "key", entry.getKey() );
				dataElement.appendChild( propertyElement );
				
				ArrayList<String> list = entry.getValue();
				// Example: key "region" with list ["eu","us"] yields a property element with
				// key="region" holding two value elements, in list order.
				for(Iterator<String>  iter = list.iterator(); iter.hasNext();)
				{
					Element valueElement = doc.createElement(valueElementName);
					propertyElement.appendChild( valueElement );

					Text text = doc.createTextNode( iter.next() );
					valueElement.appendChild( text );
					
				}

			}
		}
		
		// The document is returned unserialized; the caller decides how to write it out.
		return doc;
	}

}

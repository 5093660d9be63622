/*
 * Turns a metadata XML node into a ServiceMetadata holding plugin names, trust settings and
 * name/value properties. parseServiceMetadata builds one XPath object and evaluates the three
 * child-list paths against the node. It then hands each list, with the same XPath, to a helper
 * that converts it, and toTrustSettingValue maps attribute text onto the TrustSetting enum. Each
 * helper returns an empty list, never null, when given null or an empty node list.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceMetadataParser
{
	//XML Paths into the Account Record Info for XPath evaluation.
	public static final String PLUGINS_EXP = "plugins/plugin";
	public static final String PROPERTIES_EXP = "properties/property";
	public static final String TRUST_SETTINGS_EXP = "trustSettings/trustSetting";
	
	/**
	 * Attribute paths, evaluated against each single trust setting or property element.
	 */
	public static final String NAME_EXP = "@name";
	public static final String VALUE_EXP = "@value";
	
	public static ServiceMetadata parseServiceMetadata(Node metadataNode) throws XPathExpressionException
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		
	    //Parse Plugins
	    NodeList pluginList = (NodeList)xpath.evaluate(PLUGINS_EXP, metadataNode, XPathConstants.NODESET);
	    ArrayList<String> plugins = getPlugins(xpath, pluginList);
	    
	    //Parse TrustSetting
	    NodeList trustSettingList = (NodeList)xpath.evaluate(TRUST_SETTINGS_EXP, metadataNode, XPathConstants.NODESET);
	    ArrayList<TrustSetting> trustSetting = getTrustSettings(xpath, trustSettingList);
	    
	    //Parse Properties
	    NodeList propertiesList = (NodeList)xpath.evaluate(PROPERTIES_EXP, metadataNode, XPathConstants.NODESET);
	    ArrayList<AccountRecordProperty> properties = getProperties(xpath, propertiesList);

	    return new ServiceMetadata(plugins, trustSetting, properties);
	}
	
	private static ArrayList<String> getPlugins(XPath xpath, NodeList pluginList) throws XPathExpressionException
	{
	    // Each plugin is the element's full text content, including any nested text, in document
	    // order.
	    ArrayList<String> plugins = new ArrayList<String>(pluginList == null ? 0 : pluginList.getLength());
	    if (pluginList != null)
	    {
	        for (int i = 0; i < pluginList.getLength(); i++)
	        {
	            plugins.add(pluginList.item(i).getTextContent());
	        }
	    }
	    return plugins;
	}
	
	private static ArrayList<TrustSetting> getTrustSettings(XPath xpath, NodeList trustSettingsList) throws XPathExpressionException
	{
	    ArrayList<TrustSetting> trustSettings = new ArrayList<TrustSetting>(trustSettingsList == null ? 0 : trustSettingsList.getLength());
	    if (trustSettingsList != null)
	    {
            for (int i = 0; i < trustSettingsList.getLength(); i++)
            {
                // STRING evaluation yields an empty string for a missing attribute, so a setting
                // with no name attribute is kept with an empty name.
                String name = (String)xpath.evaluate(NAME_EXP, trustSettingsList.item(i), XPathConstants.STRING);
                String value = (String)xpath.evaluate(VALUE_EXP, trustSettingsList.item(i), XPathConstants.STRING);
                if (name != null && value != null)
                {
                    // The value is matched without regard to letter case. An unknown value,
                    // including "" from a missing attribute, skips this trust setting only.
                    TrustSetting.TrustSettingValueType type = toTrustSettingValue(value);
                    if (type != null)
                    {
                        trustSettings.add(new TrustSetting(name, type));
                    }
                }
            }
	    }
	    return trustSettings;
	}
	
	/**
	 * Matches an enum constant name ignoring case, so "Yes" maps to yes and "maybe" returns null.
	 */
	private static TrustSetting.TrustSettingValueType toTrustSettingValue(String value)
	{
	    for (TrustSetting.TrustSettingValueType type : TrustSetting.TrustSettingValueType.values())
	    {
	        if (type.name().equalsIgnoreCase(value))
	        {
	            return type;
	        }
	    }
	    return null;
	}
	
	private static ArrayList<AccountRecordProperty> getProperties(XPath xpath, NodeList propertiesList) throws XPathExpressionException
	{
	    // Duplicate names are all kept, in document order.
	    ArrayList<AccountRecordProperty> properties = new ArrayList<AccountRecordProperty>();
	    if (propertiesList != null)
	    {
	        int propertiesLength = propertiesList.getLength();
	        for (int i = 0; i < propertiesLength; i++)
	        {
	            String name = (String)xpath.evaluate(NAME_EXP, propertiesList.item(i), XPathConstants.STRING);
	            String value = (String)xpath.evaluate(VALUE_EXP, propertiesList.item(i), XPathConstants.STRING);
	            // Properties with missing attributes are kept with empty strings, since STRING
	            // evaluation does not return null.
	            if (name != null && value != null)
	            {
	                properties.add(new AccountRecordProperty(name, value));
	            }
	        }
	    }
	    return properties;
	}
}

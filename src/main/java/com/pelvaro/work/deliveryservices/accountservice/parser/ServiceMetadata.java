/*
 * Holds one metadata block's plugin names, trust settings and properties, each list kept in
 * document order. ServiceMetadataParser builds these.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import java.util.ArrayList;

public class ServiceMetadata
{
	public ArrayList<String> plugins;
	public ArrayList<TrustSetting> trustSetting;
	public ArrayList<AccountRecordProperty> properties;
	
	public ServiceMetadata(ArrayList<String> argPlugins, ArrayList<TrustSetting> argTrustSetting, ArrayList<AccountRecordProperty> argProperties)
	{
		plugins = argPlugins;
		trustSetting = argTrustSetting;
		properties = argProperties;
	}
}

/*
 * A named trust setting whose value is no, yes or ask, read from metadata.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

public class TrustSetting
{
	public enum TrustSettingValueType
	{
		no,
		yes,
		ask
	}
	public String name;
	public TrustSettingValueType value;
	
	public TrustSetting(String argName, TrustSettingValueType argValue)
	{
		name = argName;
		value = argValue;
	}
}

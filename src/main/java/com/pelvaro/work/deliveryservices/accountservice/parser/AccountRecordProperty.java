/*
 * Holds one name/value pair read from a metadata property element.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

public class AccountRecordProperty 
{
	public String name;
	public String value;
	
	public AccountRecordProperty(String argName, String argValue)
	{
		name = argName;
		value = argValue;
	}
}

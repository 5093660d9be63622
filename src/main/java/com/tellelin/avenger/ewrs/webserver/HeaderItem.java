package com.tellelin.avenger.ewrs.webserver;

/**
 * Header item in the http headers
 */
class HeaderItem
{
	protected String	item_name = "";
	protected String	item_value = "";

	public HeaderItem(String name, String value)
	{
		this.item_name = name;
		this.item_value = value;
	}
	
	public String	getName() { return item_name; }
	public String	getValue() { return item_value; }

	public boolean	isNameSame(String name)
	{
		return item_name.compareToIgnoreCase(name) == 0 ? true : false;
	}

	public boolean	isValueSame(String value)
	{
		return item_value.compareToIgnoreCase(value) == 0 ? true : false;
	}
	
}

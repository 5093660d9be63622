package com.pelvaro.work.authmanager.storefront.genericforms.formelements;

/**
 * Both fields are empty strings when the XML element is absent.
 */
public class GenericFormsLabel
{
	public String type;// like heading/normal
	public String text;//The text to display to the user
}

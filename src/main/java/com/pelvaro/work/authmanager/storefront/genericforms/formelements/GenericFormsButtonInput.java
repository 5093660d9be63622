package com.pelvaro.work.authmanager.storefront.genericforms.formelements;

/**
 * button holds the full string value of the Input/Button element.
 */
public class GenericFormsButtonInput extends GenericFormsInput
{
	public String button; //like proceed/
}

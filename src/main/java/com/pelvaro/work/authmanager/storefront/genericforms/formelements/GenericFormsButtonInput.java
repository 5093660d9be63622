package com.pelvaro.work.authmanager.storefront.genericforms.formelements;

/**
 * buton holds the full string value of the Input/Button element.
 */
public class GenericFormsButtonInput extends GenericFormsInput
{
	public String buton; //like proceed/
}

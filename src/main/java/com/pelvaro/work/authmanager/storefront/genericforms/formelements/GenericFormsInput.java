/*
 * Base input, used bare when no known input kind matches.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.formelements;

public class GenericFormsInput
{

	public GenericFormsInput()
	{
	}

}

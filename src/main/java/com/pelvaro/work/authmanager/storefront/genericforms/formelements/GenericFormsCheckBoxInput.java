/*
 * Checkbox input; initialValue becomes true only for exact "true" text.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.formelements;

public class GenericFormsCheckBoxInput extends GenericFormsInput
{
	public boolean initialValue;
}

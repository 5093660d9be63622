/*
 * One parsed Requirement node's credential, input and label, filled together.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.formelements;

public class GenericFormsRequirement
{
	public GenericFormsCredential credential;
	public GenericFormsInput input;
	public GenericFormsLabel label;
}

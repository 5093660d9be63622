package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;

/**
 * Implemented by form UI elements that update their displayed state from a requirement and a
 * status code.
 */
public interface IGenericFormsUIElement
{
	/**
	 * Method called with its subclass instance of GenericFormsRequirement and an error status.
	 *
	 * @param genericFormsRequirement subclass instance of GenericFormsRequirement element will call the correct implementation.
	 * @param iStatus Error status code.
	 */
	public void mapStateToRequirement(GenericFormsRequirement genericFormsRequirement, int iStatus);
}

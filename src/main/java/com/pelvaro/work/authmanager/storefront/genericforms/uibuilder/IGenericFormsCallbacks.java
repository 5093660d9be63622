/*
 * Receives a form's outcome: OK with a requirement-to-value map and an id-to-value transmit map
 * that includes StateContext, or cancellation.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.work.authmanager.storefront.genericforms.parser.GenericFormsParser;

import java.util.Map;

public interface IGenericFormsCallbacks 
{
    public void onGenericFormOK(GenericFormsParser parser, Map<GenericFormsRequirement, String> userinput, Map<String, String> transmitMap);
    public void onGenericFormCancelled(GenericFormsParser parser);
}

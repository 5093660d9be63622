/*
 * Text field settings; each flag becomes true only for the exact text "true".
 */
package com.pelvaro.work.authmanager.storefront.genericforms.formelements;

public class GenericFormsTextInput extends GenericFormsInput
{
	public boolean bReadOnly;
	public boolean bSecret;
	public String constraint;
	public String initialValue;
	public String assistiveText;
	
}

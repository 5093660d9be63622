/*
 * Declares what UIBuilder asks of a form: its title, its number of input fields and, for each
 * field index, its label, initial text and masking.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer;

interface FormInterface
{
	String getDialogTitle();

	int getNumInputFields();

	boolean getCredentialElement(String elementTag);

	int getNumBtnFields ();

	int getBtnFieldID(int index);

	String getCredentialID (int index);

	String getStateContext();

	int getInputFieldId(int index);

	String getInputTextInitialValue (int index);

	boolean isInputTextSecret(int index);

	String getLabelDataText(int index);

	String getErrorString();
}

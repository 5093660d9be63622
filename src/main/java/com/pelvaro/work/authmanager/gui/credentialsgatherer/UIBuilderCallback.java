/*
 * Receives the outcome of a credential form: the entered values or a cancel.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer;

import java.util.HashMap;

public interface UIBuilderCallback {

	public void onPositiveButton(HashMap<String, String> hashMap);
	
	public void onCancel();

}

package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

/**
 * Called once, whether the error dialog is closed by OK or cancelled.
 */
public interface IGenericFormErrorCallback
{
	/*
	 * This callback is invoked when user dismisses the error dialog  
	 */
	public void onErrorDialogDismiss();
	
}

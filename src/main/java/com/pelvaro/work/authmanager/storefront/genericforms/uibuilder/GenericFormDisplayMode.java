/*
 * Selects whether the form dialog is always shown or may be auto-answered.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

public enum GenericFormDisplayMode 
{
	DisplayAlways,
	DisplayAllowAutoAnswer
}

/*
 * Checked exception with an optional message and no added state.
 */
package com.pelvaro.work.security.exception;

public class UnsupportedVaultException extends Exception { 
	public UnsupportedVaultException() {}

	public UnsupportedVaultException(String message)
	{
		super(message);
	}
}

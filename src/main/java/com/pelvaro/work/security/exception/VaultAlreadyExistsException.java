/*
 * Checked exception with an optional message and no added state.
 */
package com.pelvaro.work.security.exception;

public class VaultAlreadyExistsException extends Exception { 
	public VaultAlreadyExistsException() {}

	public VaultAlreadyExistsException(String message)
	{
		super(message);
	}
}

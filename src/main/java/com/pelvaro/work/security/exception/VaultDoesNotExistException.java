/*
 * Checked exception with an optional message and a fixed serialVersionUID for stable
 * serialization.
 */
package com.pelvaro.work.security.exception;

public class VaultDoesNotExistException extends Exception
{
    private static final long serialVersionUID = 1L;

	public VaultDoesNotExistException() {}

    public VaultDoesNotExistException(String message)
    {
       super(message);
    }
}

/*
 * Checked exception with an optional message and no added state.
 */
package com.pelvaro.work.security.exception;

public class InvalidEntropyException extends Exception 
{
	public InvalidEntropyException() {}

    public InvalidEntropyException(String message)
    {
       super(message);
    }
}

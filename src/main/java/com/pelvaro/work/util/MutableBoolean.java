package com.pelvaro.work.util;

/**
 * 
 * Helper class to reuse the boolean between the threads. 
 * Whenever the boolean value is to be shared, some object is required to share between threads
 * since primitive boolean types are immutable. 
 *
 */
public class MutableBoolean 
{

	/**
	 * No locking or volatile here, so threads sharing an instance need their own synchronization
	 * to see a change.
	 */
	private boolean mValue = false;
	
	public boolean getValue() 
	{
		return mValue;
	}

	public void setValue(boolean value) 
	{
		mValue = value;
	}
}

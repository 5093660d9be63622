/*
 * Tells whether a wrapper version number is at least 1.
 */
package com.pelvaro.work.MAM;

public class WrapperVersionHelper {

	
	public static boolean isKratosAndAbove(long wrapperVersion){
		if (wrapperVersion != 0 && wrapperVersion >= 1){
			return true;
		}
		return false;
	}
	
	
}

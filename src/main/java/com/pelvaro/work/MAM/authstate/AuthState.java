/*
 * One step of the store authentication sequence. The base execute does nothing; subclasses start
 * work, then block the calling thread on a condition variable until stopWaiting or cancel opens
 * it.
 */
package com.pelvaro.work.MAM.authstate;

import android.os.ConditionVariable;

import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthState 
{
	public Object mLock;
	private ConditionVariable mConditionVariable;
	
	public AuthState()
	{
		mLock = new Object();
		mConditionVariable = new ConditionVariable();
	}

	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler)
	{
	}

	public void cancel(){
		mConditionVariable.open();
	}
	
	public void waitHere() {
		mConditionVariable.block();
		// Closing re-arms the variable for the next wait. An open that came before the wait lets
		// block return at once.
		mConditionVariable.close();
	}
	
	public void waitHere(long time) {
		mConditionVariable.block(time);
		mConditionVariable.close();
	}
	
	public void stopWaiting() {
		mConditionVariable.open();
	}
}

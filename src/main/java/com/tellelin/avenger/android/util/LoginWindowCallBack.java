package com.tellelin.avenger.android.util;

/**
 * Receives the outcome of a login window. On failure, any result values are passed as varargs.
 */
public interface LoginWindowCallBack {
	// called when user get login
	void onSuccessfulLogin(long id);

	// called when the login fails
	void onFailedLogin(Object... result);
}

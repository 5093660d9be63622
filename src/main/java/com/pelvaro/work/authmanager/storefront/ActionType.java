/*
 * Enumerates five action kinds, with ordinals following declaration order.
 */
package com.pelvaro.work.authmanager.storefront;

public enum ActionType
{
	Login,
	LoginAttempt,
	Cancel,
	ChangePassword,
	ChangePasswordConfirm
}

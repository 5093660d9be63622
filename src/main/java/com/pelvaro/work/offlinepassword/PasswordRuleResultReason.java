/*
 * Pairs a string resource id with optional format arguments describing one rule failure; args
 * stays null with the single-argument constructor.
 */
package com.pelvaro.work.offlinepassword;

public class PasswordRuleResultReason
{
	private int id;
	protected Object[] args = null;

	public PasswordRuleResultReason(int stringId)
	{
		this.id = stringId;
	}
	public PasswordRuleResultReason(int stringId, Object... args)
	{
		this.id = stringId;
		this.args = args;
	}
	public int getId() {
		return id;
	}
	public Object[] getArgs() {
		return args;
	}
}

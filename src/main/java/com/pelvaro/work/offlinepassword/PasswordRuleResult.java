/*
 * Holds the outcome of one password rule check: a validity flag plus the reasons for failure. The
 * flag is set independently of the list, so validators set both themselves.
 */
package com.pelvaro.work.offlinepassword;

import java.util.ArrayList;
import java.util.List;

public class PasswordRuleResult
{
	private boolean isValid = false;
	private List<PasswordRuleResultReason> failureReasons = new ArrayList<PasswordRuleResultReason>();

	PasswordRuleResult(boolean validity)
	{
		this.isValid = validity;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this result.
	 */
	public List<PasswordRuleResultReason> getFailureReasons() {
		return failureReasons;
	}

	public void setFailureReasons(List<PasswordRuleResultReason> failureReasons) {
		this.failureReasons = failureReasons;
	}

	public void addFailureReasons(List<PasswordRuleResultReason> moreFailureReasons) {
		this.failureReasons.addAll(moreFailureReasons);
	}

	public void addFailureReason(PasswordRuleResultReason anotherFailureReason){
		this.failureReasons.add(anotherFailureReason);
	}

	/**
	 * Only meaningful after a reason was added; on an empty list get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public PasswordRuleResultReason getFirstFailureReason() {
		return getFailureReasons().get(0);
	}

	public void clearFailureReasons() {
		failureReasons.clear();
	}
}

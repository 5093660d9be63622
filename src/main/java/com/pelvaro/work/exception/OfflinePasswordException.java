package com.pelvaro.work.exception;

import android.content.Context;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.offlinepassword.PasswordRuleResultReason;

import java.util.List;

public class OfflinePasswordException extends DeliveryServicesException
{
	private static final long serialVersionUID = 6524975790434726590L;

	private PasswordRuleResultReason m_failure;

	/**
	 * Constructor
	 * @param err error code
	 * @param failures reasons caused exception
	 */
	public OfflinePasswordException(AsyncTaskStatus err, List<PasswordRuleResultReason> failures) {
		super(err);
		// Only the first reason is kept. An empty list throws IndexOutOfBoundsException and a null
		// list throws NullPointerException.
		m_failure = failures.get(0);
	}

	/**
	 * Constructor
	 * @param err error code
	 * @param failure reason caused exception
	 */
	public OfflinePasswordException(AsyncTaskStatus err, PasswordRuleResultReason failure) {
		super(err);
		m_failure = failure;
	}

	/**
	 * Get reason string
	 * @param context context
	 * @return reason message
	 */
	public String getFailureReason(Context context)
	{
		// Returns null when no reason is held. Otherwise the reason's string resource is formatted
		// with its arguments.
		String errMsg = null;

		if (null != m_failure)
		{
			errMsg = context.getResources().getString(
				m_failure.getId(),
				m_failure.getArgs());
		}

		return errMsg;
	}
}

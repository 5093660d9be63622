/*
 * Extends the shared Result with a CitrixAuthChallenge, so that copying one result into another
 * carries the challenge along with the fields the base class copies.
 */
package com.pelvaro.work.deliveryservices;

import com.pelvaro.work.Result;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.enums.AsyncTaskStatus;

/**
 * Result class which has a CitrixAuthChallenge Object in it
 *
 */
public class DeliveryServicesResult extends Result {
	private static final long serialVersionUID = -5352444463641931156L;
	
	public CitrixAuthChallenge Challenge=null;

	public void setAuthChallenge(CitrixAuthChallenge AuthChallenge){Challenge =AuthChallenge;}
	public CitrixAuthChallenge getAuthChallenge(){return Challenge;}
		
	public void copyResult(DeliveryServicesResult result, AsyncTaskStatus defaultUnexpectedResponseStatus)
	{
		// The challenge reference is copied before the base fields. The two overloads differ only
		// in whether a default status for unexpected responses is passed on.
		this.setAuthChallenge(result.getAuthChallenge());
		super.copyResult(result, defaultUnexpectedResponseStatus);
	}
	
	public void copyResult(DeliveryServicesResult result)
	{
		this.setAuthChallenge(result.getAuthChallenge());
		super.copyResult(result);
	}
}

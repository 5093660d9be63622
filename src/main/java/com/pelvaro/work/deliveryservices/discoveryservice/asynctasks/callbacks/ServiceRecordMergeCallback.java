/*
 * Receives the outcome of a service-record merge: the merged profile on completion, or the current
 * profile on cancel.
 */
package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.callbacks;

import com.pelvaro.work.profile.ProfileData;

public interface ServiceRecordMergeCallback {
	
	public void onServiceRecordMergeCompleted(ProfileData result);
	public void onServiceRecordMergeCancelled(ProfileData currentProfile);

}

package com.pelvaro.work.deliveryservices.staticketservice.asynctasks.callbacks;

import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.results.DSSTATicketResult;
import com.pelvaro.work.profile.ProfileData;

/**
 * The callbacks for the get STA token async task.
 *
 */
public interface GetSTATokenCallbacks {
    /**
     * Called when the get STA token task succeeded.
     *
     * @param result The task result.
     */
    void onGetSTATokenTaskSuccess(DSSTATicketResult result, ProfileData profileData);

    /**
     * Called when the task ends with any status other than StatusSuccess, and the result holds
     * that status.
     */
    void onGetSTATokenTaskFailure(DSSTATicketResult result, ProfileData profileData);

    /**
     * Called when the get STA token task was cancelled.
     *
     */
    void onGetSTATokenTaskCancelled(ProfileData profileData);

}

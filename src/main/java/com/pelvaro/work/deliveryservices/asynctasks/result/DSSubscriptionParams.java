/*
 * Groups an app row id, update type, update mode and context in public fields so they can be
 * passed as one object.
 */
package com.pelvaro.work.deliveryservices.asynctasks.result;

import android.content.Context;

public class DSSubscriptionParams
{
    public int appRowId;
    public String updateMode;
    public String updateType;
    public Context context;

    /**
     * The constructor takes updateType before updateMode, the reverse of the field order.
     */
    public DSSubscriptionParams(int appRowId, String updateType, String updateMode, Context context)
    {
        this.appRowId = appRowId;
        this.updateMode = updateMode;
        this.updateType = updateType;
        this.context = context;
    }
}

/*
 * Handles Samsung ELM license status broadcasts. When the ELM API is present on the device, it
 * logs the status text and error code from the extras and hands them, with the context, to
 * License.setStatus.
 */
package com.tellelin.avenger.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.License;

/*
  Receives ELM implementation information
 */

public class LicenseReceiver extends BroadcastReceiver {
    private static Logger logger = Logger.getLogger(LicenseReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // Any other action is skipped. A null action throws and ends in the catch block.
            if (intent.getAction().equals("edm.intent.action.license.status")) {
                // The missing-API case is turned into an exception so it is only logged below.
                if (!Check.isELMOnDevice(context))
                    throw new Exception("no Samsung ELM API");

                Bundle extra = intent.getExtras();

                String status = extra.getString("edm.intent.extra.license.status");
                // An absent error code extra reads as 0, and an absent status as null.
                int err_code = extra.getInt("edm.intent.extra.license.errorcode");
                logger.i("Samsung MDM license (ELM) status=" + status + ",ErrCode=" + err_code);
                License.setStatus(status, err_code, context);

            }
        } catch (Exception e) {
            logger.e("", e);
        }
    }

}

/*
 * Handles Knox license status broadcasts. When the KLMS API is present on the device, it logs the
 * status text and error code from the extras and passes them, with the context, to
 * KnoxLicense.setStatus.
 */
package com.tellelin.avenger.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.samsungmdm.Check;
import com.tellelin.avenger.samsungmdm.KnoxLicense;

/*
  Receives KLM implementation information
 */

public class KnoxLicenseReceiver extends BroadcastReceiver {
    private static Logger logger = Logger.getLogger(KnoxLicenseReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // Only this license status action is handled. Other actions fall through without
            // effect.
            if (intent.getAction().equals("edm.intent.action.knox_license.status")) {
                // Throwing here routes the missing-API case into the catch block, where it is only
                // logged.
                if (!Check.isKLMSOnDevice(context))
                    throw new Exception("no Samsung KLMS API");

                Bundle extra = intent.getExtras();

                String status = extra.getString("edm.intent.extra.knox_license.status");
                // An absent error code extra reads as 0, and an absent status as null.
                int err_code = extra.getInt("edm.intent.extra.knox_license.errorcode");
                logger.i("Samsung Knox license (KLMS) status=" + status + ",ErrCode=" + err_code);
                KnoxLicense.setStatus(status, err_code, context);

            }
        } catch (Exception e) {
            logger.e("", e);
        }
    }

}

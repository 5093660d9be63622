/*
 * Takes Knox attestation result broadcasts and passes the result code, attestation bytes and error
 * message to AttestationCheck.setResult.
 */
package com.tellelin.avenger.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.log.Logger;

/*
  Receives Knox attestation results
 */

public class KnoxAttestationReceiver extends BroadcastReceiver {
    private static Logger logger = Logger.getLogger(KnoxAttestationReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Other actions are ignored. A null action throws here and is caught below like any
            // other exception.
            if (intent.getAction().equals("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT")) {
                Bundle extra = intent.getExtras();
                // getInt gives 0 when the extra is absent, while the string and byte array come
                // back null.
                int resCode = extra.getInt("com.sec.enterprise.knox.intent.extra.RESULT");

                String ErrorMsg = extra.getString("com.sec.enterprise.knox.intent.extra.ERROR_MSG");
                byte[] data = extra.getByteArray("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA");
                com.tellelin.avenger.samsungmdm.AttestationCheck.setResult(resCode, data, ErrorMsg);
            }
        } catch (Exception e) {
            // Exceptions are logged, not rethrown, so a malformed broadcast does not escape the
            // receiver.
            logger.e("", e);
        }
    }

}

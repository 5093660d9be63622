/*
 * Runs Knox attestation by binding to the Knox attestation service and passing it a challenge
 * nonce, then reports the outcome through a Response on the SECURITY service. startAttestation
 * calls init, which drops any earlier connection, binds again and polls until the service object
 * arrives. setResult, called later with the outcome, stores whether attestation is supported,
 * records the error code and unbinds. All state is static and shared: the context, the connection,
 * the test flag that suppresses Responses and the last error code read by isAttestationSupported.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.IAttestation;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.android.util.Base64;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.communication.SHTP;

public class AttestationCheck {
    static final Logger logger = Logger.getLogger("samsungmdm.AttestationCheck");

    private static final int RESULT_ERROR_DEVICE_NOT_SUPPORTED = -3;
    private static final String ATTESTATION_SP = "AttestationSharedPref";
    /**
     * Set by the connection callback and read by the polling loop in init; null whenever no
     * service is bound.
     */
    private static IAttestation mService = null;
    private static ServiceConnection mServiceConnection = null;
    private static Context ctx = null;
    /**
     * In test mode no Response is sent; startAttestation sets it from its firstAttempt argument.
     */
    private static boolean testMode = true;
    /**
     * Starts as "not supported" so isAttestationSupported uses the persisted flag until a result arrives in this
     * process.
     */
    private static int lastErrorCode = RESULT_ERROR_DEVICE_NOT_SUPPORTED;

    /**
     * Returns true once the service object arrives, and false if bindService refuses or the
     * polling times out. The earlier binding is released first, so only one connection is held at
     * a time.
     */
    private static boolean init(Context context) {
        exit();
        ctx = context;
        mService = null;
        logger.d("Init");
        Intent it = new Intent();
        it.setAction("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");

        mServiceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                logger.d("Binding - Service disconnected");
            }

            public void onServiceConnected(ComponentName name, IBinder boundService) {
                mService = IAttestation.Stub.asInterface(boundService);
                logger.d("Binding is done - Service connected");
            }
        };

        // A false return means the service could not be found or bound, so no callback will
        // follow.
        if (!ctx.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            logger.w("Binding - Failed");
            return false;
        }

        // Wait up to 5 seconds for the service connection
        for (int attempt = 0; attempt < 50; attempt++) {
            if (mService != null) {
                logger.d("Binding - OK");
                return true;
            }
            SHTP.Sleep(100);
        }

        logger.w("Binding - No service object");
        return false;
    }

    /**
     * Does nothing unless a connection is held; ctx must still be the context that made the
     * binding.
     */
    private static void exit() {
        if(mServiceConnection != null) {
            ctx.unbindService(mServiceConnection);
            mServiceConnection = null;
            mService = null;
        }
    }

    /**
     * Any error code other than -3 received in this process counts as supported; otherwise the
     * flag stored by setResult decides, and it defaults to false.
     */
    public static boolean isAttestationSupported(Context context) {
        if(lastErrorCode != RESULT_ERROR_DEVICE_NOT_SUPPORTED)
            return true;
        SharedPreferences pref = context.getSharedPreferences(ATTESTATION_SP, Context.MODE_PRIVATE);
        return pref.getBoolean("canDo", false);
    }

    public static void startAttestation(Context context, String challenge, boolean firstAttempt) {
        boolean success = false;
        // Only a first attempt reports failures and results; retries run in test mode.
        testMode = !firstAttempt;
        try {
            if (init(context)) {
                logger.d("Starting");
                // This only starts the request; the outcome comes back later through setResult.
                mService.startAttestation_nonce(challenge);
                success = true;
            }
        }
        catch(Exception ex) {
            logger.w(ex.getMessage());
        }
        // Covers both a failed bind and an exception from the service call; a first attempt then
        // gets a Response with status 1 and an empty payload.
        if (!success) {
            logger.w("Cannot bind to attestation service");
            exit();
            if(testMode == false) {
                new Response(KernelService.shtp,
                        ServicesEnumeration.SECURITY,
                        1,
                        17,
                        true,
                        "");
            }
        }
    }

    /**
     * Uses ctx stored by init, so it must follow a startAttestation call. Result bytes are sent
     * Base64-encoded, or an empty string when null; nonzero errors are sent as the status.
     */
    public static void setResult(int error, byte[] result, String message) {
        SharedPreferences pref = ctx.getSharedPreferences(ATTESTATION_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only error -3 marks the device as unsupported; any other outcome, failures included,
        // stores true.
        editor.putBoolean("canDo", (error != RESULT_ERROR_DEVICE_NOT_SUPPORTED));
        editor.apply();

        lastErrorCode = error;
        // The binding is released after each result, so the next startAttestation binds again.
        exit();

        if(error == 0) {
            logger.d("Attestation success");
            if(testMode == false)
                new Response(KernelService.shtp,
                        ServicesEnumeration.SECURITY,
                        0,
                        17,
                        true,
                        (result == null ? "" : Base64.encodeBytes(result))
                );
        }
        else {
            String msg = "Attestation returned " + error;
            // The service's message is added only when it is non-empty, e.g. error 5 with "busy"
            // logs "Attestation returned 5 (busy)".
            if(message != null && !message.isEmpty())
                msg += " (" + message + ")";
            logger.w(msg);
            if(testMode == false)
                new Response(KernelService.shtp,
                        ServicesEnumeration.SECURITY,
                        error,
                        17,
                        true,
                        "");
        }
    }
}

/*
 * Completes enrollment after managed-profile provisioning, using the settings passed in the admin
 * extras bundle. onCreate shows the spinner, logs whether this app is profile owner, and then
 * takes one of two paths. If extras exist, it decodes them in silentEnroll; if there are none, it
 * runs a selective wipe through the EMM provider. silentEnroll turns the 0/1 ints back into
 * booleans and writes four of them into DiscoveryManager. It then hands the credentials and server
 * settings to EnrollClient.enroll.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.enroll.EnrollClient;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SilentEnrollmentActivity extends UICallbackActivity {

    private static final Logger m_logger = Logger
            .getLogger("SilentEnrollmentActivity");

    AnimationDrawable frameAnimation;

    private String upn;
    private String password;
    private String token;
    private String pin;
    private String path;
    private String ip;
    /**
     * Set only in silentEnroll; the enrollment runnable reads these fields when it runs.
     */
    private int port;
    private boolean autoDiscovered;
    private boolean checkUser;
    private boolean usePortSSL;
    private boolean checkServer;
    /**
     * Unlike the flags above, these four go to DiscoveryManager and are not passed to enroll.
     */
    private boolean agCheckServCert;
    private boolean checkServCert;
    private boolean autoDiscoveryException;
    private boolean discoveryExceptionOccured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_logger.d("onCreate");
        setContentView(R.layout.add_account_activity);

        View imageView = findViewById(R.id.spinner);
        frameAnimation = (AnimationDrawable) imageView.getBackground();
        frameAnimation.start();

        // The profile-owner result is only logged and does not affect which path is taken below.
        DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        m_logger.d("ProfileOwner: "
                + mDPM.isProfileOwnerApp(getApplicationContext()
                        .getPackageName()));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A non-null extras bundle is enough to take this path; silentEnroll then expects the
            // admin extras bundle inside it.
            silentEnroll(bundle);
        } else {
            // No provisioning extras to enroll with: wipe selectively
            EMMProviderFactory.getEMMType(this).selectiveWipe(KernelService.shtp, this, true);
        }
    }

    private void silentEnroll(Bundle bundle) {
        m_logger.d("silentEnroll");

        // Flags in the admin extras are encoded as 0 for true, 1 for false
        PersistableBundle adminExtras = (PersistableBundle) bundle
                .get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        upn = (String) adminExtras.get("upn");
        ip = (String) adminExtras.get("ip");
        port = adminExtras.getInt("port");
        // Only the value 1 decodes to false; 0, or a missing key, which getInt returns as 0,
        // decodes to true. For example, usePortSSL stored as 0 gives true.
        if (adminExtras.getInt("usePortSSL") == 1) {
            usePortSSL = false;
        } else {
            usePortSSL = true;
        }
        path = (String) adminExtras.get("path");
        password = (String) adminExtras.get("password");
        pin = (String) adminExtras.get("pin");
        token = (String) adminExtras.get("token");
        if (adminExtras.getInt("checkUser") == 1) {
            checkUser = false;
        } else {
            checkUser = true;
        }
        // checkServer is set to true here rather than read; the "checkServer" value packed into
        // the extras is not used.
        checkServer = true;
        if (adminExtras.getInt("autoDiscovered") == 1) {
            autoDiscovered = false;
        } else {
            autoDiscovered = true;
        }
        if (adminExtras.getInt("agCheckServCert") == 1) {
            agCheckServCert = false;
        } else {
            agCheckServCert = true;
        }
        if (adminExtras.getInt("checkServCert") == 1) {
            checkServCert = false;
        } else {
            checkServCert = true;
        }
        if (adminExtras.getInt("autoDiscoveryException") == 1) {
            autoDiscoveryException = false;
        } else {
            autoDiscoveryException = true;
        }
        if (adminExtras.getInt("discoveryExceptionOccured") == 1) {
            discoveryExceptionOccured = false;
        } else {
            discoveryExceptionOccured = true;
        }
        // Stores the flags through the DiscoveryManager setters that match the getters
        // ManageProvisioningActivity read before packing them.
        DiscoveryManager.setAGCheckServerCert(this, agCheckServCert);
        DiscoveryManager.setCheckServerCert(this, checkServCert);
        DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurred(this, autoDiscoveryException);
        DiscoveryManager.setDiscoveryExceptionOccured(this, discoveryExceptionOccured);

        m_logger.d("checkServer: " + checkServer);
        m_logger.d("checkUserd: " + checkUser);
        m_logger.d("autoDiscovered: " + autoDiscovered);
        m_logger.d("usePortSSL: " + usePortSSL);
        
        // The new thread only posts back to the UI thread, so EnrollClient.enroll itself runs on
        // the UI thread, queued behind the current onCreate.
        Thread enrollThread = new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        EnrollClient.enroll(SilentEnrollmentActivity.this, upn,
                                ip, port, usePortSSL, path, password, pin, token,
                                checkUser, autoDiscovered, checkServer);
                    }
                });
            }
        });
        enrollThread.start();

    }
}

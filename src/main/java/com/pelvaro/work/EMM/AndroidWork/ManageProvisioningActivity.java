/*
 * Starts Android managed-profile provisioning and carries enrollment settings into the new
 * profile. onCreate copies credentials, server address and flags from the intent extras into
 * fields, then calls provisionManagedProfile. That method packs the fields, plus four certificate
 * and discovery flags read from DiscoveryManager, into the admin extras bundle of an
 * ACTION_PROVISION_MANAGED_PROFILE intent. If an activity resolves the intent, the "username"
 * vault item is deleted, provisioning starts and this activity finishes; otherwise a toast is
 * shown and it finishes. The bundle keys match those decoded in SilentEnrollmentActivity.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Toast;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;

/**
 * This is the managed profile provisioning class
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ManageProvisioningActivity extends UICallbackActivity {
    private static final Logger m_logger = Logger.getLogger("ManageProvisioningActivity");
    AnimationDrawable frameAnimation;
    private String upn;
    private String password;
    private String token;
    private String pin;
    private String path;
    private String ip;
    /**
     * Read with getInt, so it is 0 when the extra is missing; the boolean fields below are false
     * when their extras are missing.
     */
    private int port;
    private boolean autoDiscovered;
    private boolean checkUser;
    private boolean usePortSSL;
    private boolean checkServer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_logger.d("onCreate");
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            upn = bundle.getString("upn");
            password = bundle.getString("password");
            token = bundle.getString("token");
            pin = bundle.getString("pin");
            path = bundle.getString("path");
            ip = bundle.getString("ip");
            port = bundle.getInt("port");
            autoDiscovered = bundle.getBoolean("autoDiscovered");
            checkUser = bundle.getBoolean("checkUser");
            usePortSSL = bundle.getBoolean("usePortSSL");
            checkServer = bundle.getBoolean("checkServer");
        }
        
        provisionManagedProfile(this);
    }
    
    /**
     * This method will start provisioning of the managed profile;
     * pass in the admin extras bundle (flags encoded as 0 for true,
     * 1 for false) along with ComponentName information
     * @param act Activity context 
     */
    private void provisionManagedProfile(Activity act) {
        if (act != null) {
            m_logger.d("provisionManagedProfile method");
            // PersistableBundle is used because the provisioning admin extras extra takes that
            // type.
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString("upn", upn);
            persistableBundle.putString("password", password);
            persistableBundle.putString("token", token);
            persistableBundle.putString("pin", pin);
            persistableBundle.putString("ip", ip);
            persistableBundle.putString("path", path);
            persistableBundle.putInt("port", port);
            // Booleans are stored as ints, 0 for true and 1 for false; for example, autoDiscovered
            // true is stored as 0. The decoder in SilentEnrollmentActivity treats only 1 as false.
            persistableBundle.putInt("autoDiscovered",
                    (autoDiscovered == true) ? 0 : 1);
            persistableBundle.putInt("checkUser", (checkUser == true) ? 0 : 1);
            persistableBundle.putInt("usePortSSL",
                    (usePortSSL == true) ? 0 : 1);
            persistableBundle.putInt("checkServer",
                    (checkServer == true) ? 0 : 1);
            // These four flags come from the state stored in DiscoveryManager, not from the
            // intent, and are written back there by SilentEnrollmentActivity.
            persistableBundle.putInt("agCheckServCert",
                    (DiscoveryManager.getAGCheckServerCert(act) == true) ? 0 : 1);
            persistableBundle.putInt("checkServCert",
                    (DiscoveryManager.getCheckServerCert(act) == true) ? 0 : 1);
            persistableBundle.putInt("autoDiscoveryException",
                    (DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(act) == true) ? 0 : 1);
            persistableBundle.putInt("discoveryExceptionOccured",
                    (DiscoveryManager.getDiscoveryExceptionOccured(act) == true) ? 0 : 1);


            Intent provisionIntent = new Intent(
                    DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
            // Names this app's package as the admin package, and EXTRA_DEVICE_ADMIN gives the
            // admin receiver component obtained from AndroidWorkProvider.
            provisionIntent.putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    act.getApplicationContext().getPackageName());
            provisionIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    AndroidWorkProvider.getComponentName(act));

            provisionIntent.putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                    persistableBundle);

            // Verify that the intent will resolve to an activity
            if (provisionIntent.resolveActivity(act.getPackageManager()) != null) {
        		// The vault item is deleted only when provisioning can actually start. Because
        		// finish follows startActivityForResult at once, the request code 0 result is not
        		// handled here.
        		GenericSecretVault.deleteItem(this, "username");
                act.startActivityForResult(provisionIntent, 0);
                act.finish();
            } else {
                // With no activity to resolve the intent, nothing is deleted or started, and the
                // activity just closes after the toast.
                Toast.makeText(act, "Device provisioning is not enabled. Stopping.",
                        Toast.LENGTH_LONG).show();
                act.finish();
            }
        }
    }
}

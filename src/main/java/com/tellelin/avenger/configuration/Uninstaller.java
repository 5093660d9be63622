/*
 * Opens the system uninstall screen (ACTION_DELETE) either for this app itself or for packages
 * tracked by PackageDesinstallation, and uses each result to decide the next step. With the
 * "mySelf" extra it targets its own package, and if that screen returns anything but RESULT_OK it
 * relaunches itself with the same extra, so the prompt comes back. Otherwise it looks up the entry
 * named by the "reference" extra, marks it started and passes its reference as the request code.
 * onActivityResult maps that code back to the entry to clear it, start the next pending one, or
 * report the result through PackageDesinstallation.finished.
 */
package com.tellelin.avenger.configuration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.KernelService;

/**
 * This is the uninstallation activity that uninstalls the requested packages from the device.
 *
 */
public class Uninstaller extends Activity {

    /**
     * Request code for the self-uninstall screen; package uninstalls use their referenceApp as the
     * request code instead, and onActivityResult tells the two apart by this value.
     */
    static final int RESULT_ENABLE = Integer.MAX_VALUE;

    static Logger logger = Logger.getLogger("Uninstaller");

    private SharedPreferences settings = null;
    private SharedPreferences.Editor editor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = getSharedPreferences("FileConfig", MODE_PRIVATE);
        editor = settings.edit();

        if (getIntent().getBooleanExtra("mySelf", false)) {

            logger.d("start activity unistall my self");

            Uri packageURI = Uri.parse("package:" + Util.getPackageName(this));
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

            startActivityForResult(uninstallIntent, RESULT_ENABLE);

        } else {

            // With no "reference" extra this reads 0; if no entry is found, or the entry is
            // already started, nothing is launched and the activity stays on screen.
            Long reference = getIntent().getLongExtra("reference", 0);

            PackageDesinstallation pi = PackageDesinstallation.get(reference);
            //If not started
            if (pi != null && pi.started == false) {

                //We put the package uninstallation in progress
                pi.started = true;

                Uri packageURI = Uri.parse("package:" + pi.packageName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

                //The current package reference is passed as requestCode
                startActivityForResult(uninstallIntent, pi.referenceApp.intValue());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not just close this screen: it starts a fresh instance in self-uninstall mode
        // from the kernel service context (hence FLAG_ACTIVITY_NEW_TASK) and finishes this one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intentUninstall = new Intent(KernelService.getContext(), Uninstaller.class);
            intentUninstall.putExtra("mySelf", true);
            intentUninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KernelService.getContext().startActivity(intentUninstall);
            finish();
        }
        return false;
    }

    // Called when an uninstallation activity finishes
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_ENABLE:
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                } else {
                    Intent intentUninstall = new Intent(KernelService.getContext(), Uninstaller.class);
                    intentUninstall.putExtra("mySelf", true);
                    intentUninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    KernelService.getContext().startActivity(intentUninstall);
                    finish();
                }

                break;
            default:
                // A cancelled result continues the chain: after the entry's package is cleared,
                // the next pending entry, if any, is marked started and launched with its own
                // reference as the request code.
                if (resultCode == Activity.RESULT_CANCELED) {
                    PackageDesinstallation pi = PackageDesinstallation.get(Long.valueOf(requestCode));
                    //removing package from setting manager
                    PackageDesinstallation.clearManaged(KernelService.getContext(), pi.packageName);
                    //Check if there are pending applications
                    pi = PackageDesinstallation.getFirstPending();
                    if (pi != null) {
                        pi.started = true;
                        logger.d("Uninstalling " + pi.packageName);

                        Uri packageURI = Uri.parse("package:" + pi.packageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

                        startActivityForResult(uninstallIntent, pi.referenceApp.intValue());

                    } else {
                        //After uninstalling all requested application, return the server response
                        pi = PackageDesinstallation.get(Long.valueOf(requestCode));
                        // Only when no entry is pending is the reference from this result reported
                        // as finished.
                        PackageDesinstallation.finished(this, Long.valueOf(requestCode));
                        //Don't let close return to mdm activity
                        finish();
                    }
                } else {
                    // Any other result marks the uninstallation as failed
                    PackageDesinstallation pi = PackageDesinstallation.get(Long.valueOf(requestCode));
                    pi.started = false;
                    pi.status = 1;
                    PackageDesinstallation.finished(this,Long.valueOf(requestCode));
                    //Don't let close return to mdm activity
                    finish();
                }
                break;
        }
    }

}

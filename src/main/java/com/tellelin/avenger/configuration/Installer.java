/*
 * Runs queued package installations one at a time through the system installer screen, keeping
 * per-install state in PackageInstallation records found by a numeric reference. Each launch
 * passes the reference as the request code, arms one 60-second timeout timer and waits for
 * onActivityResult. A result, a missing APK file or the timeout each move on to the next pending
 * record. When none remain, the activity returns the shared activity lock and finishes, so one
 * instance drains the whole queue.
 */
package com.tellelin.avenger.configuration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity to install applications.
 */
public class Installer extends Activity {
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Time the installer screen gets before the install is timed out and the queue moves on.
     */
    private final int APP_INSTALL_TIMEOUT = 60000; // ms

	/**
	 * Delay between a first activity result and the timer that marks the install with status 1 and
	 * reports it finished.
	 */
	private final int APP_INSTALL_RESULT_TIMEOUT = 3000;//ms

    private Timer completionTimer;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as 0. If no record matches, or it was already started, the
        // activity only looks for other pending work.
        final long reference = getIntent().getLongExtra("reference", 0);
        PackageInstallation pi = PackageInstallation.get(reference);
        if (pi != null && !pi.started) {
            launchAppInstall(pi);
        }
        else {
            logger.d("not installing " + pi);
            // This may be spurious launch of this activity
            processPendingAppInstall();
        }
    }

    private void launchAppInstall(PackageInstallation pi) {
        // Set before launching so that a repeated onCreate with the same reference does not start
        // it twice.
        pi.started = true;
        logger.i("installing " + pi.packageName);
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
		File apkFile = new File(pi.apkPath);
		if (apkFile.exists()){
        newIntent.setDataAndType(Uri.fromFile(apkFile),
            "application/vnd.android.package-archive");
        // The long reference is narrowed to an int request code, and onActivityResult widens it
        // back to find the same record.
        startActivityForResult(newIntent, pi.reference.intValue());
        scheduleAppInstallCompletionTask(pi);
		}
		else
		{
            logger.w("App installation failed, apk file "+ pi.apkPath +" does not exists!");
            // A missing APK ends this install at once with status 1, with no timer armed.
            pi.status = 1;
			PackageInstallation.finished(KernelService.getContext(), pi.reference);
           processPendingAppInstall();	
		}
    }
    
    private void scheduleAppInstallCompletionTask(final PackageInstallation pi) {
        // Only the latest timeout timer is kept, and onDestroy cancels it.
        if (completionTimer != null) {
            completionTimer.cancel();
        }
        Timer timer = new Timer();
        completionTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (pi == null || pi.done) {
                    logger.d("App install already processed.");
                } else {
                    logger.w("Timing out app installation for " + pi.packageName +
                             " reference " + pi.reference);
                    new Response(KernelService.shtp, ServicesEnumeration.NPC_SHELL, 1, pi.reference, true);

                    // Status -1 marks the timeout, so a late onActivityResult for this request
                    // only resets it instead of advancing the queue again.
                    pi.status = -1;
                    pi.started = false;
                    finishActivity(pi.reference.intValue());
                    processPendingAppInstall();
                }
            }
         }, APP_INSTALL_TIMEOUT /* in milliseconds */);
    }

    @Override
    protected void onDestroy() {
        if (completionTimer != null) {
            completionTimer.cancel();
            completionTimer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int rq, int _unused, Intent _dontcare) {
        PackageInstallation pi = PackageInstallation.get(Long.valueOf(rq));
        boolean appTimedout = false;
        if (pi != null) {
		    final long ref = rq;
            logger.i("onActivityResult " + pi.packageName + " status " + pi.status + " ref " + rq);
            // Status -1 means the timeout already handled this install, 2 means a first result was
            // seen earlier, and anything else makes this the first result.
            if (pi.status < 0 || pi.status == 2){
				if (pi.status < 0){
                // status was set to -1 because the app install timed out
                // previously.
                pi.status = 0;
                appTimedout = true;
                logger.w("Already timed out app install " + pi.packageName);
				}
				else{
                pi.status = 0;
				logger.i("Confirm install " + pi.packageName);
                PackageInstallation.finished(this, Long.valueOf(rq));
				}	
			}
            else{
				// First result: status becomes 2 and a 3000 ms timer is armed. If a record still
				// exists for the reference when it fires, it gets status 1 and is reported
				// finished.
				pi.status = 2;
			    new Timer().schedule(new TimerTask() {
			
				  public void run() {
				    PackageInstallation pi1 = PackageInstallation.get(ref);
				    if(pi1 != null)
					{
					   pi1.status = 1;
					   logger.d("time schedule pi != null echec de " + pi1.packageName);
					   PackageInstallation.finished(KernelService.getContext(), ref);
					}
					else
					{
					  logger.d("time schedule pi = null");
					} 
				  }
			}, APP_INSTALL_RESULT_TIMEOUT);
			}

        }
        // After a timeout the timer task already advanced the queue, so it is not advanced a
        // second time.
        if (!appTimedout) {
            processPendingAppInstall();
        }
    }

    private void processPendingAppInstall() {
        PackageInstallation pi = PackageInstallation.getFirstPending();
        if (pi != null) {
            launchAppInstall(pi);
        }
        else {
            TellelinHelper.returnSharedActivityLock();
            finish(); // Last one out closes the door
        }
    }
}

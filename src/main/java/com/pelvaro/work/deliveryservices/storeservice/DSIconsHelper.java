/*
 * Downloads app icons in parallel and stores them on the app records. Apps are grouped by image
 * URL, so each distinct URL is fetched once on a 16-thread pool. Results are read in completion
 * order, and each PNG is copied onto every app in its group before that app is saved. If any app
 * with a package that is tracked and not from a public store got an icon, the app grid in the
 * current all-in-one activity is reloaded on the UI thread. Cancellation stops submission or
 * collection and cancels outstanding downloads, and the pool is shut down at the end.
 */
package com.pelvaro.work.deliveryservices.storeservice;

import android.app.Activity;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.storeservice.results.IconDownloadResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.views.CustomFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DSIconsHelper
{
    /**
     * Icon size passed to IconDownloader, which appends it to the URL as a final path segment,
     * giving base plus "/48".
     */
    private static final int ICONDIMS = 48;
    /**
     * Upper bound on concurrent downloads; with fewer distinct URLs, the pool starts fewer
     * threads.
     */
    private static final int THREAD_COUNT = 16;

    public static void updateDSIcons(DSClientExecutionContext executionContext,StoreServiceClient storeServiceClient, AndroidDatabaseHelper dbHelper, List<Application> appsFromDS) {

        ExecutorService execSvc = Executors.newFixedThreadPool(THREAD_COUNT);
        // Wraps the pool so that take() returns futures in the order the downloads finish, not the
        // order they were submitted.
        CompletionService<IconDownloadResult> ecs = new ExecutorCompletionService<IconDownloadResult>(execSvc);
        ArrayList<Future<IconDownloadResult>> fts = new ArrayList<Future<IconDownloadResult>>();

        // Keys are image URLs, and a null URL makes this TreeMap throw NullPointerException. For
        // example, apps A and B sharing url1 plus app C with url2 give two entries, so two
        // downloads run.
        Map<String,List<Application>> workItems = new TreeMap<String,List<Application>>();

        // Create map of icons to download. If more than one application reference same icon url, we can download icon for first one.
        for(Application app:appsFromDS)
        {
            String imageUrl = app.m_dsImageUrl;
            List<Application> workItem = workItems.get(imageUrl);
            if(workItem==null)
            {
                workItem = new ArrayList<Application>();
                workItems.put(imageUrl,workItem);
            }

            workItem.add(app);
            workItems.put(imageUrl,workItem);
        }

        try {

            Set<Map.Entry<String,List<Application>>>  entries = workItems.entrySet();
            for(Map.Entry<String,List<Application>> e : entries){

                // Checked before each submission, so a cancel stops further downloads from being
                // queued.
                executionContext.throwIfCancelled();
                String imageBaseUrl =  e.getKey();
                IconDownloader iconDownloader = new IconDownloader(executionContext, storeServiceClient, imageBaseUrl, e.getValue(), ICONDIMS);

                Future<IconDownloadResult> newIconFuture = ecs.submit(iconDownloader);
                fts.add(newIconFuture);
            }

            boolean reloadGrid = false;
            // One take per map entry, matching the one task submitted for each entry.
            for (int i = 0; i < entries.size(); i++)
            {
                try
                {
                    executionContext.throwIfCancelled();

                    Future<IconDownloadResult> fr = ecs.take();
                    // get rethrows a download failure as ExecutionException, which is caught
                    // below, so collection of the other icons continues.
                    IconDownloadResult downloadResult = fr.get();
                    // A null PNG means nothing usable came back, and the apps in that group keep
                    // their current icons.
                    if(downloadResult.pngData!=null )
                    {
                        List<Application> appsWithSameURL = downloadResult.apps;
                        for(Application app:appsWithSameURL)
                        {
                            app.m_icon = downloadResult.pngData;

                            // An app is flagged as installing, and triggers the grid reload, only
                            // if it has a package, download tracking is on and it is not a public
                            // store app.
                            if (app.m_mamPackage != null && WorkUtils.isAppDownloadTrackEnabled(executionContext.getApplicationContext()) && (!app.isPublicStoreApp()))
                            {
                                app.m_isInstalling = true;
                                app.m_iconDownloaded = true;
                                reloadGrid = true;
                            }

                            // Saves each app in the group, whether flagged or not.
                            app.update();

                        }
                    }
                    else
                    {
                        Logger.w("updateDSIcons", "Failed to download icon with url " + downloadResult.imageBaseUrl);
                    }

                }catch(ExecutionException e){e.printStackTrace();}
                catch(InterruptedException e){e.printStackTrace();}

            }


            final boolean reloadGridContent = reloadGrid;
            Activity currAct = ActivitiesManager.getInstance().getCurrentActivity();
            // instanceof already rejects null; the grid is touched only if some app was flagged.
            if(reloadGridContent && currAct!=null && currAct instanceof AllInOneActivity)
            {
                final CustomFragmentPagerAdapter pagerAdapter = (CustomFragmentPagerAdapter)((AllInOneActivity)currAct).getPagerAdapter();

                // The fragment is looked up on this worker thread, and only the reload itself runs
                // on the UI thread.
                final WebstoreAndAppsGridFragment gridFragment  = (WebstoreAndAppsGridFragment)pagerAdapter.getFragment(CustomFragmentPagerAdapter.WEBSTORE_LAUNCH_AND_APPGRID_FRAGMENT);

                AppDownloadProgressHandler.logger.d("DSIconsHelper: icon downloaded, reloading grid");
                currAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (gridFragment != null) {
                           gridFragment.reloadGridContent();
                        }
                    }
                });
            }

        } catch (DeliveryServicesException e) {

            e.printStackTrace();
            for (Future<IconDownloadResult> future : fts) {
                future.cancel(true);
            }
        }

        // Interrupts downloads that are still running and drops queued ones, on both the normal
        // and the cancelled exit.
        execSvc.shutdownNow();
    }
}

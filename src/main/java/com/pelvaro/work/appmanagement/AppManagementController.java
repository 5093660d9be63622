/*
 * Manages one profile's store applications: it keeps one controller per profile row id, turns
 * store resources into Application rows, and drives launch, install, uninstall and subscription
 * for them. installApplication first resolves the app URL against the account host. It then
 * fetches and vets the resource (enabled, subscribed, workflow state, platform and manifest
 * rules), saves it with its icon, and branches on mobile versus non-mobile apps and on MDM
 * enrollment. Launch branches the same way: mobile apps start through the package's launcher
 * intent, published content opens an SSO pre-launch URL after a policy check, and other apps hand
 * a downloaded ICA file to the receiver package. enumerateResource rebuilds the catalog inside one
 * database transaction, tagging saved rows with one random sequence number per run. Long flows
 * call throwIfCancelled between network and database steps, so a cancelled context stops them part
 * way.
 */
package com.pelvaro.work.appmanagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.broadcast.PackageBroadcastHandler;
import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.AccountServices;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.database.helpers.MobileAppSignaturesTableHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.mdmservice.AppInstallDto;
import com.pelvaro.work.deliveryservices.mdmservice.AppUninstallDto;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceError;
import com.pelvaro.work.deliveryservices.policyservice.DSPoliciesResult;
import com.pelvaro.work.deliveryservices.policyservice.parser.PoliciesContentHandler;
import com.pelvaro.work.deliveryservices.policyservice.parser.PolicyParserCallback;
import com.pelvaro.work.deliveryservices.storeservice.SSOPreLaunchClient;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.SubscriptionUpdateDto;
import com.pelvaro.work.deliveryservices.storeservice.parser.IResourceParserCallback;
import com.pelvaro.work.deliveryservices.storeservice.parser.Resource;
import com.pelvaro.work.deliveryservices.storeservice.parser.ResourcesContentHandler;
import com.pelvaro.work.deliveryservices.storeservice.parser.SingleResourceParserCallback;
import com.pelvaro.work.deliveryservices.storeservice.results.DSDownloadICAFileResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSResourcesResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.deliveryservices.webstore.AppJsonData;
import com.pelvaro.work.deliveryservices.webstore.WebStoreClient;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.PolicyComplianceException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.util.ConnectivityUtils;
import com.pelvaro.work.util.ContentHandlersUtils;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.util.InstallerUtils;
import com.pelvaro.work.util.PackageManagerUtils;
import com.pelvaro.work.util.ShortcutsUtil;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.util.apk.manifest.ApplicationFilter;
import com.pelvaro.work.webview.WebViewActivity;
import com.pelvaro.work.webview.WebViewLauncherUtils;
import com.tellelin.avenger.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Instances are created only through getInstance and cached per profile row id; each keeps the
 * ProfileData object and database helper it was built with until removeController drops it from
 * the cache.
 */
public class AppManagementController
{
    private static final Logger m_logger = Logger.getLogger(AppManagementController.class);

    /**
     * Device id sent with every ICA file request made in getICAFile.
     */
    private static final String AndroidReceiverDeviceId = "AndroidReceiver";

    /**
     * Package that must be present before launching an app that is neither mobile nor published
     * content; if it is absent the launch fails with StatusErrorReceiverNotInstalled.
     */
    public static final String AndroidReceiverPackageName = "com.pelvaro.Receiver";

    /**
     * Format pattern whose single %s fills the id query parameter of a market details URI.
     */
    public static final String MARKET_URI_SCHEMA = "market://details?id=%s";

    // id string for the package name
    private static final String ID_STRING = "id";

    /**
     * checkMAMAppValidity accepts a public store URL only with this scheme, https or market;
     * isDownloadSupported accepts only this one and https.
     */
    private static final String SCHEME_HTTP = "http";

    private static final String SCHEME_HTTPS = "https";

    private static final String SCHEME_MARKET = "market";

    /**
     * A public store URL on this host is not downloaded directly: isDownloadSupported returns
     * false for it, so installApplication opens it as a link instead.
     */
    private static final String GOOGLE_PLAY_HOST = "play.google.com";

    /**
     * MIME type set on the view intent, so the written ICA file is routed to an app that declares
     * it handles this type.
     */
    private static final String ICA_MIME_TYPE = "application/x-ica";

    /**
     * Controller cache keyed by profile row id; the only code that reads or writes it is the two
     * synchronized static methods getInstance and removeController.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, AppManagementController> m_controllers = new HashMap<Integer, AppManagementController>();

    /**
     * Held for the whole of enumerateResource, so two catalog refreshes on the same controller
     * never interleave their transactions or sequence numbers.
     */
    private Object m_ResourceEnumerationLock = new Object();

    /**
     * Returns the cached controller for profileRowId, or builds one from the profile read through
     * the shared database helper and caches it. A row id of -1 is rejected up front with
     * StatusProfileNotFound. Because the method is synchronized on the class, two threads asking
     * for the same new profile receive the same instance.
     */
    public static synchronized AppManagementController getInstance(DSClientExecutionContext dsContext, final Context context, int profileRowId)
            throws DeliveryServicesException
    {
        if (profileRowId == -1)
            throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);

        AppManagementController result;

        if (m_controllers.containsKey(profileRowId))
        {
            result = m_controllers.get(profileRowId);
        }
        else
        {
            AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
            ProfileData profileData = ProfileManager.getProfile(helper, profileRowId);
            result = new AppManagementController(profileData, helper);
            m_controllers.put(profileRowId, result);
        }

        return result;
    }

    /**
     * Drops the cached controller so the next getInstance for this row id reads the profile again;
     * removing an id that is not cached does nothing.
     */
    public static synchronized void removeController(int profileRowID)
    {
        m_controllers.remove(profileRowID);
    }

    private ProfileData m_profileData;
    private AndroidDatabaseHelper m_helper;

    /**
     * Only getInstance calls this, which keeps the one-controller-per-profile rule in the static
     * cache.
     */
    private AppManagementController(ProfileData profileData, AndroidDatabaseHelper helper)
    {
        m_profileData = profileData;
        m_helper = helper;
    }

    /**
     * Looks up the app by database row id and delegates to the Application overload; a missing row
     * is reported as StatusApplicationRemoved.
     */
    public void launchApplication(DSClientExecutionContext context, Context applicationContext, int appRowId, String resourceID)
            throws DeliveryServicesException
    {
        Application app = ApplicationHelper.getApplication(m_helper, appRowId);
        if (app == null)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        }

        // A null or empty resourceID skips this check; otherwise a row whose stored resource id
        // differs, ignoring case, is reported as removed instead of being launched.
        if (!TextUtils.isEmpty(resourceID) && !app.m_dsResourceId.equalsIgnoreCase(resourceID))
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);

        launchApplication(context, applicationContext, app);
    }

    /**
     * Finds the app by resource id within this profile only; a null result or a row id of -1 both
     * mean the app is no longer present.
     */
    public void launchApplication(DSClientExecutionContext context, Context applicationContext, String resourceId)
            throws DeliveryServicesException
    {
        Application app = ApplicationHelper.getApplicationByResourceId(m_helper, m_profileData.getProfileRowId(), resourceId);
        if (app == null || app.m_id == -1)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        }

        launchApplication(context, applicationContext, app);
    }

    /**
     * Dispatches on the app kind: mobile apps start directly, published content goes through SSO
     * pre-launch and the browser package, and everything else is launched from a downloaded ICA
     * file. The row must be marked installed, or StatusApplicationRemoved is thrown before any
     * pre-condition runs.
     */
    public void launchApplication(DSClientExecutionContext context, Context applicationContext, Application application)
            throws DeliveryServicesException
    {
        // Obtained before the type check because each branch below runs a different pre-condition
        // operation through this controller.
        ProfileController profileController = ProfileController.getInstance(applicationContext, m_profileData.getProfileRowId());

        // Check if the application is installed
        if (!application.m_isInstalled)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        }

        // The mobile branch needs no connectivity or login check; only the MAM pre-condition runs
        // before the local launch.
        if (application.isMAMApp())
        {
            // Mobile Application

            // Do MAF specific pre-launch processing
            profileController.doOperation(context, ProfileControllerConstants.MAM_APP_LAUNCH_PRE_CONDITION);

            // Launches only when the package is on the device and the row belongs to this profile;
            // in any other case the method returns without error and nothing starts.
            if (PackageManagerUtils.isInstalledinDevice(applicationContext, application.getMAMPkgName()) && application.m_profileId == m_profileData.getProfileRowId())
            {
                // Application is installed and is from the current enrolled user
                IUIActivityCallback uiActivityCallback = context.getUICallback();
                // With no UI callback, no visible activity, or a finishing activity, nothing is
                // launched and no error is raised.
                if (uiActivityCallback != null)
                {
                    final Activity activity = uiActivityCallback.getVisibleActivity();
                    if (activity != null && !activity.isFinishing())
                    {
                        Intent intentAct = activity.getPackageManager().getLaunchIntentForPackage(application.getMAMPkgName());
                        if (intentAct != null)
                        {
                            /**
                             * Copy the current intent and set the Flag to NEW TASK Since we are launching the Application from
                             * work APP we should now launch in the new task (This would be reset when we return to our App)
                             */

                            Intent modifiedIntent = new Intent();
                            // Only the component is copied from the resolved launcher intent;
                            // action, category and NEW_TASK are set on the fresh intent, so extras
                            // or flags from intentAct are not carried over.
                            modifiedIntent.setComponent(intentAct.getComponent());
                            modifiedIntent.setAction(Intent.ACTION_MAIN);
                            modifiedIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            modifiedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(modifiedIntent);
                        }
                    }
                }
            }
        }
        else
        {
            // Verify Network connectivity
            if (!ConnectivityUtils.isOnline(applicationContext))
                throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);

            // Check if the profile allows launching. If not, SSO is needed
            if (!m_profileData.isLoggedIn())
            {
                // User is not logged. We need to prompt the user for his credentials
                // Throw exception with appropriate message to indicate the reason.
                m_logger.d("Web/Saas/Hdx app launch is requested but we are not logged in. Prompting the user for credentials");
                // The status tells the caller that credentials are needed; no SSO, policy or ICA
                // request has been made at this point.
                throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired);
            }

            // Check for resource type
            if (application.isPublishedContent())
            {
                // Published Content type
                boolean isWorxWebInstalledForProfile = ApplicationHelper.isMAMAppInstalled(m_helper, m_profileData.getProfileRowId(), "com.pelvaro.browser");
                // The VPN pre-condition runs only when the app needs VPN and the browser package
                // is not installed for this profile; with that package installed the plain web
                // pre-condition runs even for VPN apps.
                profileController.doOperation(
                        context,
                        application.isVPNRequired() && !isWorxWebInstalledForProfile ? ProfileControllerConstants.VPN_WEB_SAAS_APP_LAUNCH_PRE_CONDITION
                                : ProfileControllerConstants.WEB_SAAS_APP_LAUNCH_PRE_CONDITION);

                // Web and SaaS apps
                String launchUrl = getSSOPreLaunchURL(context, applicationContext, application);
                // getSSOPreLaunchURL performs several network calls; this check stops a cancelled
                // request before the URL is processed or opened.
                context.throwIfCancelled();

                // check to see if anything is wrong with web launch URL.
                final String finalLaunchURL = ProfileHelper.getWebLaunchURL(context, launchUrl, m_profileData);

                // If WorxWeb installed, launch the URL on it
                IUIActivityCallback uiActivityCallback = context.getUICallback();
                if (uiActivityCallback != null)
                {
                    final Activity activity = uiActivityCallback.getVisibleActivity();
                    if (activity != null && !activity.isFinishing())
                    {
                        context.throwIfCancelled();
                        // Runs on the UI thread because both outcomes touch the UI: the URL opens
                        // in the browser package when it is installed for the profile, otherwise
                        // an appNotLaunchable toast naming the app is shown and no exception
                        // reaches the caller.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (isWorxWebInstalledForProfile)
                                {
                                    WebViewLauncherUtils.launchWebViewInWorxWeb(activity, m_profileData.getProfileRowId(), finalLaunchURL);
                                }
                                else
                                {
                                    displayAppOperationToast(context, applicationContext, R.string.appNotLaunchable, application);
                                }
                            }
                        });
                    }
                }
            }
            else
            {
                // Check if the receiver is installed
                if (!PackageManagerUtils.isInstalledinDevice(applicationContext, AndroidReceiverPackageName))
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorReceiverNotInstalled);

                // The HDX pre-condition runs only after the receiver package is confirmed, so a
                // missing receiver fails without triggering it.
                profileController.doOperation(context, ProfileControllerConstants.HDX_APP_LAUNCH_PRE_CONDITION);

                // Invoke the receiver
                Intent launchIntent = getICAFileLaunchIntent(context, applicationContext, application);
                // The intent is started through the UI callback; with no callback the ICA file has
                // still been downloaded and written, but nothing is launched.
                if (launchIntent != null)
                {
                    IUIActivityCallback uiActivityCallback = context.getUICallback();
                    if (uiActivityCallback != null)
                        uiActivityCallback.launchActivity(launchIntent);
                }
            }
        }
    }

    /**
     * Downloads the ICA file to app storage, then wraps its file URI in a VIEW intent typed
     * ICA_MIME_TYPE with new-task, clear-task and read-permission flags. Cancellation is checked
     * before and after the download, so a cancelled request neither fetches a file nor returns an
     * intent.
     */
    protected Intent getICAFileLaunchIntent(DSClientExecutionContext context, Context applicationContext, Application app) throws DeliveryServicesException
    {
        Intent result;

        context.throwIfCancelled();

        Uri icaUri = getICAFile(context, applicationContext, app);

        context.throwIfCancelled();

        result = new Intent(Intent.ACTION_VIEW);
        // This flag requires android api level 11, so it is defined here
        int FLAG_ACTIVITY_CLEAR_TASK = 0x00008000;

        // add the flags to be able to open th ICA file
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.setDataAndType(icaUri, ICA_MIME_TYPE);

        return result;
    }

    /**
     * Fetches the ICA content from the store for this app's launch URL, sending the device's local
     * IP address and AndroidReceiverDeviceId, and writes it to the fixed file temp.ica in the
     * app's files directory. openFileOutput opens the file for overwrite, so each launch replaces
     * the previous file and only one ICA file exists at a time.
     */
    @SuppressLint("WorldReadableFiles")
    protected Uri getICAFile(DSClientExecutionContext context, Context applicationContext, Application app) throws DeliveryServicesException
    {
        Uri result;

        // Get the ICA file
        StoreServiceClient storeServiceClient = m_profileData.getStoreServiceClient(context);
        String clientAddress = DeviceUtils.getLocalIPAddress();
        try
        {
            DSDownloadICAFileResult icaDownloadResult = storeServiceClient.getICAFile(context, app.getICAFileLaunchURL(), clientAddress,
                    AndroidReceiverDeviceId);
            String icafileName = "temp.ica";
            FileOutputStream fos = applicationContext.openFileOutput(icafileName, Context.MODE_WORLD_READABLE);
            try
            {
                // getBytes encodes the downloaded text with the platform default charset before
                // writing.
                byte[] icaFileContent = icaDownloadResult.icaFileStr.getBytes();
                fos.write(icaFileContent, 0, icaFileContent.length);
                // A cancellation here leaves the file written but returns no URI; the finally
                // block still closes the stream.
                context.throwIfCancelled();

                result = Uri.fromFile(applicationContext.getFileStreamPath(icafileName));
                fos.flush();
            }
            finally
            {
                // Closing in finally releases the stream even when the write or the cancellation
                // check throws.
                fos.close();
            }
        }
        catch (FileNotFoundException ex)
        {
            // Both file errors reach the caller as DeliveryServicesException, the only checked
            // type this method declares.
            throw new DeliveryServicesException(ex);
        }
        catch (IOException ex)
        {
            throw new DeliveryServicesException(ex);
        }

        return result;
    }

    /**
     * Three paths: on an MDM-enrolled device the MDM server is asked to uninstall; otherwise
     * mobile apps open the system uninstaller and other apps have their shortcut removed. A
     * missing row throws StatusApplicationRemoved before any path is chosen.
     */
    public void unInstallApplication(DSClientExecutionContext context, Context applicationContext, int appRowId) throws DeliveryServicesException
    {
        context.throwIfCancelled();

        Application app = ApplicationHelper.getApplication(m_helper, appRowId);
        if (app == null)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        }

        if (WorkUtils.isMDMEnrolled(applicationContext))
        {
            ProfileController profileController = ProfileController.getInstance(applicationContext, m_profileData.getProfileRowId());
            profileController.doOperation(context, ProfileControllerConstants.APP_UNINSTALL_MDM_PRE_CONDITION);
            context.throwIfCancelled();
            MDMServiceClient client = m_profileData.getMDMServiceClient(context);
            client.appUninstall(context, new AppUninstallDto(app.m_resourcetype, app.m_dsResourceId));
            // Only non-mobile rows are marked uninstalled in the MDM branch; mobile app rows keep
            // their installed flag here.
            if (!app.isMAMApp())
            {
                app.m_isInstalled = false;
                app.update();
            }

            // After the uninstall request an MDM deploy is triggered, then a toast built from
            // appUninstall and the app name confirms the action.
            TellelinHelper.mdmDeploy(applicationContext);

            displayAppOperationToast(context, applicationContext, R.string.appUninstall, app);
        }
        else if (app.isMAMApp())
        {
            // Mobile Apps
            unInstallMobileApps(context, applicationContext, app);
        }
        else
        {
            // Non Mobile Apps
            context.throwIfCancelled();
            // Mark the application uninstalled
            app.m_isInstalled = false;
            // The row is saved as uninstalled before the shortcut is removed, so a failure while
            // removing the shortcut still leaves the app marked uninstalled.
            app.update();
            unInstallNonMobileApps(context, applicationContext, app);
        }
    }

    /**
     * Resolves appURl to a full URL, refreshes and validates the resource, saves it, then picks an
     * install route. For mobile apps, enrolled devices with non-public-store apps go through MDM,
     * other downloadable apps are downloaded and installed locally, and apps that cannot be
     * downloaded open their public store link. Non-mobile apps get a shortcut, or only an MDM
     * policy refresh when enrolled, and are then marked installed. The returned row is the one
     * saved by performPreInstallSteps.
     */
    public Application installApplication(DSClientExecutionContext context, Context applicationContext, String appId, String appURl,
            IAppInstallProgressCallback appInstallProgressCallback) throws DeliveryServicesException
    {
        m_logger.i("AppManagementController:installApplication");

        context.throwIfCancelled();

        try
        {
            // Verify Network connectivity
            if (!ConnectivityUtils.isOnline(applicationContext))
            {
                m_logger.e("Not online to install apps");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
            }

            // A relative appURl is resolved against the account host; see getFullURLFromAppUrl for
            // how the path is escaped.
            URL fullUrl = getFullURLFromAppUrl(appURl);

            // performPreInstallSteps refreshes and checks the resource, saves it for this profile
            // and stores its icon, so every install route below works on a saved row.
            Application app = performPreInstallSteps(context, applicationContext, fullUrl.toExternalForm());
            context.throwIfCancelled();

            m_logger.i("Installing app. Package : " + app.getMAMPkgName() + " Name : " + app.m_fName + " App Id : " + app.m_mampkgId + " Resource Id : "
                    + app.m_dsResourceId);

            // Check for application type
            if (app.isMAMApp())
            {
                // False only for public store apps whose URL is empty, not http or https, or on
                // GOOGLE_PLAY_HOST; those go straight to installMobileLink.
                if (isDownloadSupported(app))
                {
                    m_logger.i("Download supported");
                    // Mobile Apps -- download if download is enabled
                    if (WorkUtils.isMDMEnrolled(applicationContext) && !app.isPublicStoreApp())
                    {
                        // In MDM, app download should happen only for
                        // non-public store resources
                        if (app.m_isInstalled)
                        {
                            // Application has been installed previously and we need to upgrade
                            m_logger.i("app is upgrading " + app.m_fName);
                            // For an app already marked installed, the MDM server is asked to
                            // install it again before the local bookkeeping; errors that
                            // MDMServiceError marks as ignorable are printed and the install
                            // carries on, others are rethrown.
                            try
                            {
                                MDMServiceClient client = m_profileData.getMDMServiceClient(context);
                                AppInstallDto appDto = new AppInstallDto(app.m_resourcetype, app.m_dsResourceId);
                                client.appInstall(context, appDto);
                                context.throwIfCancelled();
                            }
                            catch (DeliveryServicesException e)
                            {// For ignorable errors, still continue installing app
                                if (!MDMServiceError.canIgnoreErrorAndContine(e.getErrorCode())) {
                                    throw e;
                                }
                                e.printStackTrace();
                            }
                        }
                        // Records the installer entry and fetches encryption keys as needed; the
                        // install itself is then requested from MDM by the deploy call below.
                        installMobileAppsForMDM(context, applicationContext, app);
                        // With download tracking enabled, a progress handler for this app is
                        // registered before the deploy, and the row is flagged as installing after
                        // it.
                        if (WorkUtils.isAppDownloadTrackEnabled(applicationContext))
                        {
                            AppDownloadProgressHandler appDownloadProgressHandler = new AppDownloadProgressHandler(app);
                            AppDownloadTracker.registerAppDownloadCallback(appDownloadProgressHandler);
                        }
                        context.throwIfCancelled();
                        m_logger.i("Requested MDM service to install MAM app");
                        TellelinHelper.mdmDeploy(applicationContext);
                        if (WorkUtils.isAppDownloadTrackEnabled(applicationContext))
                        {
                            app.m_isInstalling = true;
                            app.update();
                        }
                    }
                    else
                    {
                        // Local download and install; for a public store app this can end in
                        // opening the store link instead.
                        try
                        {
                            installMobileApps(context, applicationContext, app, appInstallProgressCallback);
                        }
                        catch (DeliveryServicesException dse)
                        {
                            // StatusInstallAppFromPublicStore on a public store app falls back to
                            // opening the store link; any other error, or that status on a
                            // non-public app, is rethrown unchanged.
                            if (dse.getErrorCode() == AsyncTaskStatus.StatusInstallAppFromPublicStore && app.isPublicStoreApp())
                            {
                                // If the app download is not enabled,
                                // then just show the user the download
                                // link
                                context.throwIfCancelled();
                                installMobileLink(context, applicationContext, app);
                            }
                            else
                            {
                                throw dse;
                            }
                        }
                    }
                }
                else
                {
                    // We can fit the app in as a download link
                    installMobileLink(context, applicationContext, app);
                }
            }
            else
            {
                // Non Mobile Apps
                if (!WorkUtils.isMDMEnrolled(applicationContext))
                {
                    // Without MDM a home-screen shortcut is created; with MDM only a policy
                    // refresh is requested. In both cases the row is marked installed right
                    // afterwards.
                    installNonMobileApps(context, applicationContext, app);
                }
                else
                {
                    m_logger.i("Requested MDM service to install Non-MAM app");
                    TellelinHelper.safeRefreshMDMPolicies(applicationContext);
                }

                // Mark the application as installed
                app.m_isInstalled = true;
                app.update();
            }

            return app;
        }
        catch (MalformedURLException mue)
        {
            // Raised by getFullURLFromAppUrl, either for appURl itself or for the stored account
            // host.
            m_logger.e("URL is malformed" + mue);
            throw new DeliveryServicesException(mue);
        }
    }

    /**
     * Formats the string resource with the app's display name and shows a short toast on the
     * visible activity's UI thread; no toast appears when no activity is visible or it is
     * finishing. The context must carry a UI callback, because it is used here without a null
     * check.
     */
    private static void displayAppOperationToast(final DSClientExecutionContext context, final Context applicationContext, final int stringId,
            final Application app)
    {
        Activity activity = context.getUICallback().getVisibleActivity();
        if (activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(applicationContext,
                            String.format(applicationContext.getResources().getString(stringId), app.m_fName), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

    }

    /**
     * If the package is on the device, the system uninstall screen opens and the broadcast handler
     * is told an uninstall was requested for this profile; the row is not changed on that path. If
     * the package is already gone, the row is just marked uninstalled.
     */
    private void unInstallMobileApps(DSClientExecutionContext context, Context applicationContext, Application app) throws DeliveryServicesException
    {
        String pkgName = app.getMAMPkgName();

        if (PackageManagerUtils.isInstalledinDevice(applicationContext, pkgName))
        {
            // The package name is trimmed so stray whitespace in the stored value does not end up
            // inside the package URI.
            Intent intentUninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkgName.trim()));

            context.throwIfCancelled();
            context.getUICallback().launchActivity(intentUninstall);
            PackageBroadcastHandler.onAppUnInstallCalled(applicationContext, pkgName, m_profileData.getProfileRowId());
            m_logger.d("Package Uninstaller Called For :" + pkgName);
        }
        else
        {
            context.throwIfCancelled();
            // mark as uninstalled
            app.m_isInstalled = false;
            app.update();
        }
    }

    /**
     * Rebuilds the launch intent from getAppLaunchUri with ACTION_VIEW and asks ShortcutsUtil to
     * remove the shortcut that carries the app's display name and that intent.
     */
    private void unInstallNonMobileApps(DSClientExecutionContext context, Context applicationContext, Application application) throws DeliveryServicesException
    {
        Intent launchintent = new Intent();

        try
        {
            Uri launchUri = getAppLaunchUri(application);
            launchintent.setData(launchUri);
            launchintent.setAction(Intent.ACTION_VIEW);
            ShortcutsUtil.removeShortCut(applicationContext, application.m_fName, launchintent);
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new DeliveryServicesException(uee);
        }
    }

    /**
     * Creates a home-screen shortcut whose intent carries the URI from getAppLaunchUri; the stored
     * icon bytes are decoded to a bitmap, or null is passed when the row has no icon.
     */
    private void installNonMobileApps(DSClientExecutionContext context, Context applicationContext, Application application) throws DeliveryServicesException
    {
        Intent launchintent = new Intent();

        try
        {
            Uri launchUri = getAppLaunchUri(application);
            launchintent.setData(launchUri);
            // decodeByteArray returns null for bytes it cannot decode, so the shortcut can get no
            // bitmap even when icon data is present.
            Bitmap bitmap = application.m_icon != null ? BitmapFactory.decodeByteArray(application.m_icon, 0, application.m_icon.length) : null;
            ShortcutsUtil.addShortCutIcon(applicationContext, application.m_fName, bitmap, launchintent);
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new DeliveryServicesException(uee);
        }
    }

    /**
     * Bookkeeping for the MDM route: stores the installer entry with state value 3 and the
     * download URL, then obtains encryption keys, checking cancellation before and after.
     */
    private void installMobileAppsForMDM(DSClientExecutionContext context, Context applicationContext, Application application)
            throws DeliveryServicesException
    {
        context.throwIfCancelled();

        MamAppInstallHelper.updateOrInsertMAMInstallerPackage(m_helper, application.m_mamPackage, application.m_mampkgId, application.m_profileId,
                3, application.m_dsResourceId, application.m_fName, application.m_icon,
                application.m_MAMAppDownloadUrl);

        // Download encryption keys file if it does not exists.
        DSDownloadMAMFileHelper.getEncryptionKeysIfNeeded(context, applicationContext, application);

        context.throwIfCancelled();
    }

    /**
     * Local install route. Installs from unknown sources must be enabled. An installer entry with
     * state value 1 is stored, and the APK is downloaded with progress reported to the callback.
     * If the file exists, the entry is reset to state value 3 and the package installer starts on
     * the UI thread with the value 1003.
     */
    private void installMobileApps(DSClientExecutionContext context, Context applicationContext, final Application application,
            IAppInstallProgressCallback appInstallProgressCallback) throws DeliveryServicesException
    {
        m_logger.i("AppManagementController:installMobileApps");
        // Check if user has enabled installing apps from non-market (unknown sources)
        if (!InstallerUtils.IsInstallOfNonMarketAppsEnabled(applicationContext))
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInstallNonMarketAppsDisabled);
        }

        // Since we are going to install a new App from download,
        // Save the details of this app before downloading.
        MamAppInstallHelper.updateOrInsertMAMInstallerPackage(m_helper, application.m_mamPackage, application.m_mampkgId, application.m_profileId,
                1, application.m_dsResourceId, application.m_fName, application.m_icon,
                application.m_MAMAppDownloadUrl);

        // Download, and install the new application
        final String apkFilePath;
        final Activity activity;

        // Download the Application
        DSDownloadMAMFileHelper downloadHelper = new DSDownloadMAMFileHelper(m_profileData, appInstallProgressCallback);
        apkFilePath = downloadHelper.performDownload(context, applicationContext, application);
        context.throwIfCancelled();

        // Install the Application
        if (InstallerUtils.isApkExists(apkFilePath))
        {
            // Clear the temp filename we stored in MAMInstallerPackage DB
            MamAppInstallHelper.updateMAMInstallerAppState(m_helper, application.m_mamPackage, null, 3, null);

            // With no UI callback, or no live activity, the APK stays on disk, no installer
            // starts, and the method returns normally.
            if (context.getUICallback() != null && application != null)
            {
                activity = context.getUICallback().getVisibleActivity();
                if (activity != null && !activity.isFinishing())
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_logger.i("InstallApplication called for file " + apkFilePath);
                            InstallerUtils.InstallApplication(activity, apkFilePath, application.m_mamPackage, 1003);
                        }
                    });
                }
                else
                {
                    m_logger.e("Not installing as the activity is finishing");
                }
            }

        }
        else
        {
            // A missing APK after download is only logged; no exception reaches
            // installApplication.
            m_logger.e("InstallApplication : ApkFile Not Found : " + apkFilePath);
        }
    }

    /**
     * Opens the app's public store URL in whichever app handles it. The installer entry is written
     * before the UI checks, so it exists even when no activity is available and
     * StatusErrorSilentAuthFailed is thrown.
     */
    private void installMobileLink(DSClientExecutionContext context, Context applicationContext, final Application application)
            throws DeliveryServicesException
    {
        m_logger.i("installMobileLink");

        // Store the Application in the DB, just in case the user clicks
        // back on the preview,
        // to know that there is an application in update
        MamAppInstallHelper.updateOrInsertMAMInstallerPackage(m_helper, application.m_mamPackage, application.m_mampkgId, application.m_profileId,
                3, application.m_dsResourceId, application.m_fName, application.m_icon,
                application.m_MAMAppDownloadUrl);

        IUIActivityCallback uiActivityCallback = context.getUICallback();
        if (uiActivityCallback == null)
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);

        final Activity activity = uiActivityCallback.getVisibleActivity();
        if (activity == null || activity.isFinishing())
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);

        context.throwIfCancelled();
        // ActivityNotFoundException is caught inside the Runnable because startActivity runs later
        // on the UI thread, after this method has already returned.
        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(application.getMAMPublicStoreURL()));
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // Catching this exception here rather then
                    // calling resolve Activity
                    m_logger.e("The download URL cannot be opened by any App on device");
                }

            }
        });
    }

    /**
     * Builds the custom URI used as shortcut data under the fixed scheme, authority AppMgmt and
     * path AppLaunch; for example profile 2, row 15 and resource abc give the query
     * profileId=2&appRowId=15&app=abc. appendQueryParameter encodes each value, so resource ids
     * containing reserved characters keep their meaning.
     */
    private Uri getAppLaunchUri(Application application) throws UnsupportedEncodingException
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("com.pelvaro.meatwork").authority("AppMgmt").appendPath("AppLaunch");
        builder.appendQueryParameter("profileId", Integer.toString(application.m_profileId));
        // Add Application rowID to query string
        builder.appendQueryParameter("appRowId", Integer.toString(application.m_id));
        builder.appendQueryParameter("app", application.m_dsResourceId);

        return builder.build();
    }

    /**
     * Refreshes the resource from the store and rejects a disabled one, validates and saves it,
     * then downloads its icon and stores it on the row. Returns the saved row with m_icon filled.
     */
    private Application performPreInstallSteps(DSClientExecutionContext context, Context applicationContext, String appURl)
            throws DeliveryServicesException
    {
        context.throwIfCancelled();

        Resource resource = checkSubscriptionStatus(context, appURl);

        context.throwIfCancelled();

        if (!resource.getIsEnabled())
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
        }

        // A null sequence number is passed because this is a single save, outside the
        // sequence-number tagging of enumerateResource.
        Application application = saveResourceInDatabase(context, applicationContext, resource, null);

        // Get the image
        application.m_icon = getAppIcon(context, resource.getImageURL());
        application.update();

        return application;
    }

    /**
     * Fetches the resource XML for appURl and parses it with a callback that keeps a single
     * resource; when the parse yields none, StatusDeliveryServicesErrorNotFound is thrown. URL,
     * I/O and parser failures are wrapped in DeliveryServicesException.
     */
    private Resource getAppResource(DSClientExecutionContext context, String hostName, String appURl) throws DeliveryServicesException
    {
        Resource result;
        DSResourcesResult resResult = null;
        try
        {
            StoreServiceClient storeServiceClient = m_profileData.getStoreServiceClient(context);
            resResult = storeServiceClient.getResources(context, appURl);

            SAXParser parser = ContentHandlersUtils.getSaxParserFactoryInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            SingleResourceParserCallback resourceParser = new SingleResourceParserCallback();
            reader.setContentHandler(new ResourcesContentHandler(resourceParser));
            reader.parse(new InputSource(resResult.getContent()));
            if (resourceParser.m_Resource == null)
            {
                m_logger.d("Resource is null");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
            }
            result = resourceParser.m_Resource;
        }
        catch (MalformedURLException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (IOException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (ParserConfigurationException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (SAXException e)
        {
            throw new DeliveryServicesException(e);
        }
        finally
        {
            // resResult stays null when getResources throws, so only a response that was actually
            // received is consumed.
            if (resResult != null)
            {
                resResult.consumeContent();
            }
        }

        return result;
    }

    /**
     * Downloads the icon through the store client; the caller stores the returned bytes as they
     * are on the Application row.
     */
    private byte[] getAppIcon(DSClientExecutionContext context, String imageURL) throws DeliveryServicesException
    {
        StoreServiceClient storeServiceClient = m_profileData.getStoreServiceClient(context);
        return storeServiceClient.GetPNGImage(context, imageURL);
    }

    /**
     * Reloads the resource and rejects it unless it is enabled and subscribed. For workflow
     * resources the subscription status must count as subscribed or approved; a denied status and
     * any other status both fail with StatusErrorResourceSubscriptionStatusDenied.
     */
    private Resource checkSubscriptionStatus(DSClientExecutionContext context, String appURl) throws DeliveryServicesException
    {
        // Get the latest resource details
        context.throwIfCancelled();
        Resource resource = getAppResource(context, this.m_profileData.m_account.m_hostName, appURl);
        // check if app is disabled
        context.throwIfCancelled();
        if (!resource.getIsEnabled())
        {
            m_logger.d("Resource Disabled");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
        }
        // check if the app is subscribed
        if (!resource.isSubscribed())
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusAppNotSubscribed);
        }
        // Check the workflow status
        if (resource.isWorkFlowEnabled())
        {
            String newSubscriptionStatus = resource.getsubscriptionStatus();
            if (StoreFrontUtilities.isSubscriptionDenied(newSubscriptionStatus))
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
            }

            if (!StoreFrontUtilities.isSubscribedOrApproved(newSubscriptionStatus))
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
            }
        }
        return resource;
    }

    /**
     * Allows three application types only: content needs a valid published content URI, ICA needs
     * nothing, and Android mobile apps go through checkMAMAppValidity. Every other type throws
     * StatusErrorResourceNotSupported, which enumeration treats as skippable.
     */
    private void checkResourceValidity(DSClientExecutionContext context, Context applicationContext, Resource resource) throws DeliveryServicesException
    {
        switch (resource.getApplicationType())
        {
        case AppTypeContent:
            if (!UriUtils.isValidPublishedContentURI(resource.getContentLocation().trim()))
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceInvalidConfiguration);
            }
            break;
        case AppTypeIca:
            // Nothing to validate
            break;
        case AppTypeMobileAndroid:
            checkMAMAppValidity(resource, applicationContext);
            break;

            // All other types are not supported
        default:
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupported);
        }
    }

    /**
     * Validates the resource, then inserts or updates it for this profile tagged with
     * sequenceNumber, which is null outside enumeration. IllegalStateException from the helper is
     * wrapped, so callers only see DeliveryServicesException.
     */
    private Application saveResourceInDatabase(DSClientExecutionContext context, Context applicationContext, Resource resource, Integer sequenceNumber)
            throws DeliveryServicesException
    {
        try
        {
            checkResourceValidity(context, applicationContext, resource);
            context.throwIfCancelled();
            return ApplicationHelper.updateOrInsertResource(m_helper, m_profileData.getProfileRowId(), resource, sequenceNumber);
        }
        catch (IllegalStateException e)
        {
            throw new DeliveryServicesException(e);
        }
    }

    /**
     * Applies device filters in order: excluded device list, then minimum platform, then maximum
     * platform, each skipped when blank. With a public store URL and no package name, the package
     * is taken from the URL's id query parameter and written back into the resource before it is
     * saved, so a URL with id=com.sample.app sets m_propertyMAMAppPkg to com.sample.app. Without a
     * public store URL the APK manifest must pass ApplicationFilter.
     */
    private static void checkMAMAppValidity(Resource resource, Context applicationContext) throws DeliveryServicesException
    {
        // All three getters must return non-null strings because the values are trimmed directly;
        // a value of only whitespace counts as unset.
        String minPlatform = resource.getPropertyMamMinPlatform().trim();
        String maxPlatform = resource.getPropertyMamMaxPlatform().trim();
        String excludedDevices = resource.getPropertyMamExcludeDeviceTypes().trim();

        // Check if the platform is excluded.
        if (excludedDevices.length() != 0)
        {
            if (DeviceUtils.IsDeviceInExcludedList(excludedDevices))
            {
                m_logger.d("App " + resource.getTitle() + " Excluded");

                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotAllowedExcludedDevice);
            }
        }

        // Check minimum platform supported
        if (minPlatform.length() != 0)
        {
            if (!DeviceUtils.CheckMinPlaformSupported(minPlatform))
            {
                m_logger.d("App " + resource.getTitle() + " not enumerated based on Min Platform level");

                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform);
            }
        }

        // Check maximum platform supported
        if (maxPlatform.length() != 0)
        {
            if (!DeviceUtils.CheckMaxPlatformSupported(maxPlatform))
            {
                m_logger.d("App " + resource.getTitle() + " not enumerated based on Max Platform level");

                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform);
            }
        }

        // If there is a public store url, validate, and update the app package
        // within the resource
        if (!TextUtils.isEmpty(resource.getMAMPublicStoreURL()))
        {

            // If there is an MAM pkg name set, we do not need to parse the public URL to get the details
            if (TextUtils.isEmpty(resource.m_propertyMAMAppPkg))
            {

                // Validate if the value for public store url is correct
                Uri publicStoreUrl = Uri.parse(resource.getMAMPublicStoreURL());

                // Check for the scheme, a valid scheme must be present
                String scheme = publicStoreUrl != null ? publicStoreUrl.getScheme() : null;

                // Check again for a valid format of url to be set
                if (scheme == null || publicStoreUrl == null || !(SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme) || SCHEME_MARKET
                        .equalsIgnoreCase(scheme)))
                {
                    // Accepted schemes are http, https and market, compared ignoring case; any
                    // other scheme, or none, fails with StatusErrorResourceInvalidConfiguration.
                    m_logger.d("App " + resource.getTitle() + " has invalid Public Store URL : " + resource.getMAMPublicStoreURL());
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceInvalidConfiguration);

                }
                // The package name is retrieved from the id query parameter
                else
                {
                    // getQueryParameter returns the decoded value of the first id parameter; a
                    // missing or empty id is a configuration error.
                    String packageName = publicStoreUrl.getQueryParameter(ID_STRING);

                    if (TextUtils.isEmpty(packageName))
                    {
                        m_logger.d("App " + resource.getTitle() + " has invalid Public Store URL : " + resource.getMAMPublicStoreURL());
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceInvalidConfiguration);
                    }

                    resource.m_propertyMAMAppPkg = packageName;

                }

            }

        }
        else
        {
            // Check the app against the Manifest's elements
            if (!ApplicationFilter.isApplicationAllowed(applicationContext, resource.getMAMAppApkManifest()))
            {
                m_logger.d("App " + resource.getTitle() + " not enumerated based on Manifest elements");

                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform);
            }
        }
    }

    /**
     * Uses the app's resource detail URL as the resource address for the overload below.
     */
    public String getSSOPreLaunchURL(final DSClientExecutionContext context, Context appContext, Application application) throws PolicyComplianceException,
            DeliveryServicesException
    {
        return getSSOPreLaunchURL(context, appContext, application.getResourceDetailUrl());
    }

    /**
     * Reloads the resource and checks its subscription, then checks policy compliance for its id,
     * then asks the SSO pre-launch service for the trimmed content location with an SSO token,
     * using the resource's pre-launch service URL. A policy failure throws before any token is
     * requested.
     */
    public String getSSOPreLaunchURL(DSClientExecutionContext context, Context appContext, String appUrl) throws PolicyComplianceException,
            DeliveryServicesException
    {
        // Before running the PreLaunch discovery process the resource to get updates
        Resource resource = checkSubscriptionStatus(context, appUrl);
        context.throwIfCancelled();

        // Before retrieving the pre-launch URLs, verify the policies compliance
        // If the policy compliance is not satisfied, we can raise an error
        checkPolicyCompliance(context, appContext, resource.m_id);
        context.throwIfCancelled();

        SSOPreLaunchClient ssolaunchclient = m_profileData.getSSOPreLaunchServicesClient(context);
        return ssolaunchclient.getURLWithSSOToken(context, resource.m_preLaunchServiceURL, resource.getContentLocation().trim());
    }

    /**
     * Runs only when the account has a policy service configured. Policies are fetched for appId
     * and parsed only when the response has a body and reports policies configured. A failed
     * policy throws PolicyComplianceException with the failed policy and allowed networks; an
     * incompatible version throws StatusErrorResourcePolicyCheckFailed; otherwise the method
     * returns normally.
     */
    private void checkPolicyCompliance(DSClientExecutionContext context, Context appContext, String appId) throws PolicyComplianceException,
            DeliveryServicesException
    {
        DSPoliciesResult resResult = null;
        try
        {
            // Without a configured policy service the check passes without any request.
            if (m_profileData.getAccountServices().isPolicyServiceConfigured())
            {
                context.throwIfCancelled();
                // Get the latest policy details
                resResult = m_profileData.getPolicyServiceClient(context).GetPolicy(context, appId);
                context.throwIfCancelled();

                // Before we do any further processing
                // Check if any policies are configured in the PS
                if (!resResult.isEntityNull() && resResult.isPolicyConfigured())
                {
                    SAXParser parser = ContentHandlersUtils.getSaxParserFactoryInstance().newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    PolicyParserCallback policiesChecker = new PolicyParserCallback(appContext, m_profileData);
                    reader.setContentHandler(new PoliciesContentHandler(policiesChecker));
                    reader.parse(new InputSource(resResult.getEntityContent()));
                    if (policiesChecker.isPolicyCheckFailed())
                    {
                        throw new PolicyComplianceException(policiesChecker.getPolicyFailed(), policiesChecker.getAllowedNetworksList());
                    }
                    else
                    {
                        if (policiesChecker.isInCompatibleVersion())
                        {
                            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourcePolicyCheckFailed);
                        }
                    }
                }
            }
        }
        catch (ParserConfigurationException e1)
        {
            throw new DeliveryServicesException(e1);
        }
        catch (SAXException e1)
        {
            throw new DeliveryServicesException(e1);
        }
        catch (IOException e1)
        {
            throw new DeliveryServicesException(e1);
        }
        finally
        {
            // The policy response is consumed on every path once it was received, including parse
            // failures and thrown compliance errors.
            if (resResult != null)
            {
                resResult.consumeContent();
            }
        }
    }

    /**
     * Downloads the full resource list and saves each parsed resource within one database
     * transaction, then calls removeNonMatchingApplicationsForProfile with this run's sequence
     * number and updates upgrade times. Unsupported resources are skipped; any other per-resource
     * error stops the parse, and the transaction ends without being marked successful.
     */
    public void enumerateResource(final DSClientExecutionContext context, final Context applicationContext) throws DeliveryServicesException
    {
        synchronized (m_ResourceEnumerationLock)
        {
            context.throwIfCancelled();
            SQLiteDatabase db = m_helper.getDatabase();
            StoreServiceClient storeServiceClient = m_profileData.getStoreServiceClient(context);
            DSResourcesResult resourceResult = storeServiceClient.getResources(context);

            // Holds the first non-skippable error from the callback, because SAXException is the
            // only way out of the parser and the catch below needs the original status.
            final DeliveryServicesResult tempResult = new DeliveryServicesResult();

            try
            {
                db.beginTransaction();

                m_logger.d("Beginning to parse resources");

                // Random tag shared by every resource saved in this run and passed to
                // removeNonMatchingApplicationsForProfile after parsing.
                final int sequenceNumber = WorxCrypto.nextRandomInt();

                SAXParser parser = ContentHandlersUtils.getSaxParserFactoryInstance().newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new ResourcesContentHandler(new IResourceParserCallback()
                {
                    @Override
                    public void onResourceParsed(Resource resource) throws SAXException
                    {
                        try
                        {
                            context.throwIfCancelled();
                            saveResourceInDatabase(context, applicationContext, resource, sequenceNumber);
                            context.throwIfCancelled();

                            // If the DataSSO is enabled on the resource and the SAML ep is available
                            // we are updating the ep url.
                            if (resource.getIsEnabled() && resource.isDataSSOEnabled() && !TextUtils.isEmpty(resource.getFmdSamlUrl())
                                    && !(resource.isWorkFlowEnabledWithClientInteraction() && !resource.isSubscribedOrApproved()))
                            {
                                // See if there is an AccountServices, which stores AccountId and Account details.
                                AccountServices accountServices = m_profileData.getAccountServices();
                                if (accountServices != null)
                                {
                                    // Reached only for enabled data-SSO resources with a non-empty
                                    // SAML URL, excluding workflow resources that need client
                                    // interaction and are not yet subscribed or approved; the
                                    // profile must have AccountServices.
                                    AccountServicesHelper.updateShareFileTokenServiceEndpoint(accountServices, resource.getFmdSamlUrl());
                                }
                            }

                        }
                        // Resources that are not supported are ignored;
                        // we continue parsing and storing other resources in database
                        catch (DeliveryServicesException e)
                        {
                            // Skippable errors (see isResourceNotSupportedError) are swallowed so
                            // parsing continues; any other error is recorded in tempResult and
                            // rethrown as SAXException to stop the parse.
                            if (!isResourceNotSupportedError(e.getErrorCode()))
                            {
                                tempResult.processException(e);
                                throw new SAXException(e);
                            }
                        }
                    }

                }));

                InputStream is = resourceResult.getContent();

                // A null content stream skips parsing; the removal and upgrade steps below still
                // run with this run's sequence number.
                if (is != null)
                {
                    reader.parse(new InputSource(is));
                }

                m_logger.d("Resource parse complete");

                // Uses the raw database handle so the removal joins the open transaction.
                ApplicationHelper.removeNonMatchingApplicationsForProfile(db, m_profileData.getProfileRowId(), sequenceNumber);

                m_logger.d("Updating upgrade details ");
                // Update all upgrade availability time.
                MobileAppManagementHelper.updateMAMUpgradeAvailTime(m_helper, m_profileData.getProfileRowId());

                // On platforms before ICE_CREAM_SANDWICH, each installer entry still marked
                // installing is deleted together with its stored package signatures.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    // Clear installer entries still marked as installing
                    Cursor c = MamAppInstallHelper.getMAMCursorInstalling(m_helper);
                    // The count check keeps moveToFirst from running on an empty cursor; the
                    // cursor is closed afterwards whether or not it had rows.
                    if(c.getCount()>0 && c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            String mam_pkg_name = c.getString(c.getColumnIndex("mampkgname"));
                            MamAppInstallHelper.deleteAppMAMInstallerEntry(m_helper, mam_pkg_name);
                            MobileAppSignaturesTableHelper.removePackageSignatures(m_helper, mam_pkg_name);
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                // Reached only when every step succeeded; any exception skips it, so
                // endTransaction in finally discards all saves and deletions of this run.
                db.setTransactionSuccessful();
            }
            catch (ParserConfigurationException e1)
            {
                throw new DeliveryServicesException(e1);
            }
            catch (SAXException e1)
            {
                // tempResult is still successful when the SAXException came from the XML or reader
                // itself, so that error is reported; otherwise the recorded per-resource error is
                // reported instead.
                if (tempResult.isSuccess())
                {
                    // We have an actual error reading resources
                    throw new DeliveryServicesException(e1);
                }
                else
                {
                    // Error recorded while processing a resource
                    throw new DeliveryServicesException(tempResult);
                }
            }
            catch (IOException e1)
            {
                throw new DeliveryServicesException(e1);
            }
            finally
            {
                // The transaction is ended and the response consumed on every path, success or
                // failure.
                db.endTransaction();
                resourceResult.consumeContent();
            }
        }

    }

    /**
     * Sends the subscription update to the app's subscription URL and, when the response carries a
     * subscription body, stores the new status and subscription id on the row. The result is
     * returned in both cases, and a missing row throws StatusApplicationRemoved first.
     */
    public DSSubscriptionResult subscribe(DSClientExecutionContext context, Context applicationContext, int applicationRowId, String updateType, String updateMode)
            throws DeliveryServicesException
    {
        Application app = ApplicationHelper.getApplication(m_helper, applicationRowId);
        if (app == null)
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);

        StoreServiceClient storeClient = m_profileData.getStoreServiceClient(context);
        DSSubscriptionResult result = storeClient.Subscribe(context, app.m_dsSubscriptionUrl, new SubscriptionUpdateDto(updateType, updateMode, null));

        // Without a response body the row is left unchanged.
        if (result.subscriptionResponse != null)
        {
            app.m_dSSubscriptionStatus = result.subscriptionResponse.status;
            app.m_dsSubscriptionId = result.subscriptionResponse.subscriptionId;
            app.update();
        }

        return result;
    }

   /**
    * Steps in order: connectivity, web store pre-condition, fetch the web store launch URL, send
    * this profile's installed-app list as JSON, translate the URL through the authentication info,
    * start MITMHelper, and build a web view intent for the translated URL. A cancellation check
    * comes before each network step.
    */
   public Intent getWebStoreLaunchURLIntent(DSClientExecutionContext context, Context applicationContext) throws DeliveryServicesException
   {
        if (!ConnectivityUtils.isOnline(applicationContext))
            throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);

        context.throwIfCancelled();
        ProfileController profileController = ProfileController.getInstance(applicationContext, m_profileData.getProfileRowId());
        profileController.doOperation(context, ProfileControllerConstants.LAUNCH_WEB_STORE_PRE_CONDITION);

        context.throwIfCancelled();
        WebStoreClient webStoreClient = m_profileData.getWebStoreClient(context);
        final String webStoreUrl = webStoreClient.retrieveLaunchUrl(context);

        // StockTrack
        context.throwIfCancelled();
        // This profile's installed applications, serialized by AppJsonData.toJsonString before
        // being sent to the web store.
        List<AppJsonData> appList = ApplicationHelper.getAllInstalledApplicationsList(m_helper, m_profileData.getProfileRowId());
        String jsonString = AppJsonData.toJsonString(appList);

        context.throwIfCancelled();
        webStoreClient.doStockUpdate(context, jsonString);

        context.throwIfCancelled();
        String finalLaunchURL;
        try
        {
            // A translated URL that cannot be parsed is reported as DeliveryServicesException,
            // before MITMHelper is started.
            finalLaunchURL = m_profileData.getAGAuthenticationInfo().getTranslatedUrl(webStoreUrl);
        }
        catch (MalformedURLException e)
        {
            throw new DeliveryServicesException(e);

        }

        MITMHelper.startMITM(m_profileData, context);
        Intent tiffanyWebViewActivity = WebViewActivity.getLaunchIntent(applicationContext, m_profileData.getProfileRowId(), finalLaunchURL, true,
                m_profileData.getAGAuthenticationInfo(), m_profileData.getKeyManagerData(context));

        return tiffanyWebViewActivity;
    }

    /**
     * Apps that are not public store apps are always downloadable. Public store apps are
     * downloadable only with a non-empty http or https URL whose host is not GOOGLE_PLAY_HOST. For
     * example, an https URL on that host gives false, an empty or market URL gives false, and an
     * https URL on another host gives true.
     */
    private final static  boolean isDownloadSupported(Application app)
    {
        boolean result = false;

        if (app.isPublicStoreApp())
        {
            String url = app.m_publicStoreUrl;
            if (!TextUtils.isEmpty(url))
            {
                Uri uriStore = Uri.parse(url);
                String scheme = uriStore != null ? uriStore.getScheme() : null;

                // TextUtils.isEmpty also covers a URL with no scheme, for which getScheme returns
                // null.
                if (!TextUtils.isEmpty(scheme) && (

                SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme)))
                {
                    result = !GOOGLE_PLAY_HOST.equalsIgnoreCase(uriStore.getHost());
                }
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Statuses that mark one resource as skippable during enumeration: not subscribed, disabled,
     * invalid configuration, not supported on the platform, excluded device, or unsupported type.
     */
    private static boolean isResourceNotSupportedError(AsyncTaskStatus taskResult)
    {
        return (taskResult == AsyncTaskStatus.StatusAppNotSubscribed) || (taskResult == AsyncTaskStatus.StatusErrorResourceDisabled)
                || (taskResult == AsyncTaskStatus.StatusErrorResourceInvalidConfiguration)
                || (taskResult == AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform)
                || (taskResult == AsyncTaskStatus.StatusErrorResourceNotAllowedExcludedDevice)
                || (taskResult == AsyncTaskStatus.StatusErrorResourceInvalidConfiguration)
                || (taskResult == AsyncTaskStatus.StatusErrorResourceNotSupported);
    }

    /**
     * Uses appURl as it is when URLUtil considers it a valid URL; otherwise it is treated as a
     * path on the account host. That host's protocol and port are kept, the path is trimmed and
     * spaces become %20, so apps/My App becomes apps/My%20App. Only spaces are escaped. A host URL
     * with no explicit port gives -1, which URL treats as the protocol's default port.
     */
    private URL getFullURLFromAppUrl(String appURl) throws MalformedURLException
    {
        URL result;
        if (URLUtil.isValidUrl(appURl))
        {
            result = new URL(appURl);
        }
        else
        {
            // The stored account host must itself be a full URL, or MalformedURLException reaches
            // installApplication.
            URL savedServerAddress = new URL(m_profileData.m_account.m_hostName);
            result = new URL(savedServerAddress.getProtocol(), savedServerAddress.getHost(), savedServerAddress.getPort(),
                    appURl.trim().replace(" ", "%20"));
        }
        return result;
    }
}

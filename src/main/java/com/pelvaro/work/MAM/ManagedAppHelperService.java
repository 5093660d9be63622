/*
 * Started service that passes VPN and gateway events on to managed apps. COMMAND_START_VPN
 * registers one static callback object with VpnServiceMessenger. Each VPN callback turns its event
 * into a COMMAND_VPN_EVENT intent sent back to this service through the static mContext. On the
 * first such intent the service starts every VPN-allowed app's CtxAppManager service with the
 * event as its action, then unregisters, so each COMMAND_START_VPN yields at most one relayed
 * event. ACTION_REFRESH_RESOURCES is throttled process-wide through static lastRefresh. Gateway
 * events go to all MAM apps or only SB-enabled apps, depending on the event name.
 */
package com.pelvaro.work.MAM;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.vpnutils.VpnServiceCallbacks;
import com.pelvaro.work.vpnutils.VpnServiceMessenger;

import java.util.ArrayList;
import java.util.Calendar;

public final class ManagedAppHelperService extends Service {

    public static final String ACTION_REFRESH_RESOURCES = "RefreshResources";
    public static final String LOCAL_BINDER = "LOCAL_BINDER";
    public static final String COMMAND_VPN_EVENT = "eventVPN";
    public static final String COMMAND_AG_EVENT = "eventAG";
    public static final String COMMAND_START_VPN = "startVPN";

    public static final String EXTRA_PROFILEID = "profileId";
    public static final String EXTRA_EVENT = "vpnEvent";
    public static final String EXTRA_THREAD = "thread";
    public static final String VALUE_PROFILE_ID = "profileId";
    public static final String VALUE_PACKAGENAME = "pkgName";
    private static final Logger m_logger = Logger.getLogger(ManagedAppHelperService.class);
    /**
     * True only while mVpnCallbacks is registered. It prevents a second registration, and it
     * causes COMMAND_VPN_EVENT intents that arrive while it is false to be ignored.
     */
    private boolean mBVpnMonitoring = false;
    /**
     * Set in onCreate and cleared in onDestroy. The static callbacks send through it, and
     * sendServiceCommand does nothing when it is null, so callbacks after onDestroy are dropped.
     */
    private static Context mContext = null;
    /**
     * Time of the last accepted refresh. Because it starts at 0, the first refresh after process
     * start always passes the interval check.
     */
    private static long lastRefresh = 0;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long TIME_BETWEEN_REFRESHES = 5 * 60 * 1000;   // 5 minutes

    /**
     * One shared instance, so the object passed to removeCallback is the same one that was
     * registered.
     */
    private static VpnCallbacks mVpnCallbacks = new VpnCallbacks();

    private static class VpnCallbacks implements VpnServiceCallbacks {

        /**
         * Establishing the VPN sends nothing. Only disconnect, error, bad cookie and timeout
         * produce a COMMAND_VPN_EVENT.
         */
        public void OnVPNEstablished(int profileId) {
        }

        public void OnVPNDisconnected(int profileId) {

            sendServiceCommand(mContext, profileId, "VpnDisconnected", COMMAND_VPN_EVENT);
        }

        public void OnVPNError(int errorCode, int profileId) {

            sendServiceCommand(mContext, profileId, "VpnError", COMMAND_VPN_EVENT);
        }

        @Override
        public void onVPNInvalidCookie(int profileId) {

            // The stored gateway session state is cleared before the apps are notified, so apps
            // that react to the event do not find the old session.
            invalidateCookies(profileId);
            sendServiceCommand(mContext, profileId, "VpnBadCookies", COMMAND_VPN_EVENT);
        }

        /**
         * If the profile cannot be found, including when the lookup threw, the event is only
         * logged and the session state is left alone.
         */
        private void invalidateCookies(int profileId) {

            ProfileData profileData = getProfileData(profileId);
            if (profileData != null) {
                profileData.clearAGSessionState(mContext);

            } else {
                m_logger.d("PNAgentCore:onVPNSessionTimeout Profile not known yet, profileId=" + profileId);
            }
        }

        public void onVPNSessionTimeout(int profileId) {

            invalidateCookies(profileId);
            sendServiceCommand(mContext, profileId, "VpnTimeout", COMMAND_VPN_EVENT);
        }

        /**
         * Opens and closes its own helper for each lookup. A DeliveryServicesException is printed
         * and turned into a null result.
         */
        private ProfileData getProfileData(int profileId) {
            ProfileData profileData = null;
            AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(mContext);
            try {
                profileData = ProfileManager.getProfile(db, profileId);
            } catch (DeliveryServicesException e) {
                e.printStackTrace();
            }
            db.close();
            return profileData;
        }


        @Override
        public void onVPNRestartDemanded(int profileId) {

            // Restart requests are only logged. Monitoring stays registered and no app is
            // notified.
            m_logger.d("onVpnRestartDemanded");
            // do nothing.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent. It becomes a null action, which
        // matches no branch.
        String action = (intent == null) ? null : intent.getAction();

        if (COMMAND_START_VPN.equals(action)) {
            if (!mBVpnMonitoring) {
                mBVpnMonitoring = true;
                VpnServiceMessenger.instance().registerCallback(mVpnCallbacks);
            }
        } else if (COMMAND_VPN_EVENT.equals(action)) {
            if (mBVpnMonitoring) {
                String event = intent.getStringExtra(EXTRA_EVENT);
                int profileId = intent.getIntExtra(EXTRA_PROFILEID, -1);
                // The event string, for example "VpnTimeout", becomes the intent action each app
                // receives.
                broadcastVpnEvent(profileId, event, VpnServiceMessenger.instance().getAGAddress());
                // Unregisters after the first relayed event. A new COMMAND_START_VPN is needed to
                // monitor again.
                VpnServiceMessenger.instance().removeCallback(mVpnCallbacks);
                mBVpnMonitoring = false;
            }
        } else if (ACTION_REFRESH_RESOURCES.equals(action)) {
        	m_logger.d("Got Refresh Resources action");
            long now = Calendar.getInstance().getTimeInMillis();
            // Example: lastRefresh = 1000000 and now = 1200000 give a difference of 200000, which
            // is not more than 300000, so the request is dropped. lastRefresh changes only when a
            // request is accepted, so dropped requests do not extend the window.
            if (now - lastRefresh > TIME_BETWEEN_REFRESHES) {
                lastRefresh = now;
                int profileId = intent.getIntExtra(EXTRA_PROFILEID, -1);
                String pkgName = intent.getStringExtra(VALUE_PACKAGENAME);
                SilentAuthHandler.backgroundRefreshResources(mContext, pkgName, profileId);
            }
        } else if (COMMAND_AG_EVENT.equals(action)) {
            String event = intent.getStringExtra(EXTRA_EVENT);
            int profileId = intent.getIntExtra(EXTRA_PROFILEID, -1);

            // Case-insensitive match. Any other event name, null included, is treated as an
            // expired cookie.
            if ("AGCertRevoked".equalsIgnoreCase(event)) {
            	m_logger.d("Got AG cert revoked event");
                broadcastAGCertRevokedEvent(event, profileId);
            } else {
            	m_logger.d("Got AG cookie expired event");
                broadcastAGCookieExpiredEvent(event, profileId);
            }
        }
        // Asks the system to restart the service after it is killed; the restart may come with the
        // null intent handled above.
        return START_STICKY;
    }

    /**
     * Starts the CtxAppManager service of every MAM app in the profile, using the event name as
     * the action.
     */
    private void broadcastAGCertRevokedEvent(String action, int profileRowId) {

        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(this);

        ArrayList<String> apps = MAMDBHelper.getAllMAMApps(mContext, db, profileRowId);

        for (String app : apps) {
            Intent intent = new Intent();
            intent.setClassName(app, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
            intent.setAction(action);
            startService(intent);
        }

        db.close();
    }

    /**
     * Same as the cert-revoked broadcast, but only for the profile's SB-enabled apps.
     */
    private void broadcastAGCookieExpiredEvent(String action, int profileRowId) {

        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(this);

        ArrayList<String> apps = MAMDBHelper.getSBEnabledApps(mContext, db, profileRowId);

        for (String app : apps) {
            Intent intent = new Intent();
            intent.setClassName(app, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
            intent.setAction(action);
            startService(intent);
        }

        db.close();
    }


    @Override
    public void onDestroy() {
        // Cleared first so that callbacks still in flight send nothing. Monitoring is then
        // unregistered if it was active.
        mContext = null;
        if (mBVpnMonitoring) {
            VpnServiceMessenger.instance().removeCallback(mVpnCallbacks);
            mBVpnMonitoring = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * The apps are chosen by profile and by the current gateway address from VpnServiceMessenger.
     */
    private void broadcastVpnEvent(int profileRowId, String action, String agAddress) {

        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(this);
        ArrayList<String> apps = MAMDBHelper.getVpnAllowedApps(mContext, db, profileRowId, agAddress);
        apps.remove(0);

        for (String app : apps) {
            Intent intent = new Intent();
            intent.setClassName(app, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
            intent.setAction(action);
            startService(intent);
        }

        db.close();
    }

    /**
     * Delivers the event to this service through startService, so it is handled in onStartCommand
     * rather than on the callback's thread.
     */
    public static void sendServiceCommand(Context context, int profileId, String event, String command) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, ManagedAppHelperService.class);
            intent.setAction(command);
            intent.putExtra(EXTRA_EVENT, event);
            intent.putExtra(EXTRA_PROFILEID, profileId);
            context.startService(intent);
        }
    }
}

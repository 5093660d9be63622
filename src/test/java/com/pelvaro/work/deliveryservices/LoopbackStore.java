package com.pelvaro.work.deliveryservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.pelvaro.work.MAM.AuthenticateToStore;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.AppManagementLinkTest;
import com.pelvaro.work.activities.AppManagementWorkerActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.tellelin.avenger.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import mgmtserver.ManagementServer;
import storeserver.StoreServer;

/**
 * The store stand-in on a free loopback port with its data folder; user CORP\alice, password s3cret.
 */
public class LoopbackStore extends StoreServer {
    /** The store's Notes app (app2), a managed app. */
    public static final String NOTES = "com.example.notes";

    public LoopbackStore() throws IOException {
        this(false, new File("stubs/storeserver/data"));
    }

    /** With tls, the port serves TLS too (StoreServer --tls). */
    public LoopbackStore(boolean tls) throws IOException {
        this(tls, new File("stubs/storeserver/data"));
    }

    /** The same, serving the data folder dataDir. */
    public LoopbackStore(File dataDir) throws IOException {
        this(false, dataDir);
    }

    private LoopbackStore(boolean tls, File dataDir) throws IOException {
        super(0, tls, dataDir, "CORP\\alice", "s3cret");
    }

    /** Whether the discovery service that the first run asks knows this store's address and has the app pin its certificate. */
    private boolean pinned;

    /** The store serving dataDir, over TLS too, whose address discovery answers with certificate pinning on. */
    public static LoopbackStore pinned(File dataDir) throws IOException {
        LoopbackStore store = new LoopbackStore(true, dataDir);
        store.pinned = true;
        return store;
    }

    /** The store's data in a temporary folder of its own, for a test to change. */
    public static File copyOfData() throws IOException {
        Path from = Paths.get("stubs/storeserver/data");
        File data = Files.createTempDirectory("store").toFile();
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator)
                if (!p.equals(from))
                    Files.copy(p, data.toPath().resolve(from.relativize(p).toString()));
        }
        return data;
    }

    /** A copy of the store's data whose account record carries these properties too (property elements). */
    public static File dataWithAccountProperties(String properties) throws IOException {
        File data = copyOfData();
        Path record = new File(data, "accounts.xml").toPath();
        Files.write(record, new String(Files.readAllBytes(record), StandardCharsets.UTF_8).replace("${passcode}", "${passcode}" + properties)
                .getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** The store (with tls, TLS too) whose account asks for a workspace PIN: six digits of medium strength. */
    public static LoopbackStore withPin(boolean tls) throws IOException {
        File data = copyOfData();
        Files.write(new File(data, "passcode.txt").toPath(), ("ENABLE_PASSCODE_AUTH=true\nPASSCODE_TYPE=Numeric\n"
                + "PASSCODE_MIN_LENGTH=6\nPASSCODE_STRENGTH=Medium\n").getBytes(StandardCharsets.UTF_8));
        return new LoopbackStore(tls, data);
    }

    /**
     * A profile signed in to this store through the first run from the app's start (its address typed), once the main
     * screen lists the store's apps: its id. (The profiles are kept process-wide by id: one such profile a test class.)
     */
    public int signIn(Context context) throws Exception {
        return signedIn(context).getProfileId();
    }

    /** The same sign-in: the main screen it opened. */
    public AllInOneActivity signedIn(Context context) throws Exception {
        AndroidDatabaseHelper.deleteDatabase(context);
        ManagementServer discovery = FirstRunTest.startDiscovery();
        if (pinned)
            ShadowSystemProperties.override("log.dev.Tellelin.AD.testURL", "http://127.0.0.1:" + discovery.pinning().getPort()
                    + "/discovery/api/p?host=127.0.0.1&port=" + Uri.parse(base).getPort());
        try {
            return FirstRunTest.mainScreen(pinned ? FirstRunTest.firstRunOverTls(this) : FirstRunTest.firstRun(this));
        } finally {
            discovery.close();
        }
    }

    /**
     * Notes installed from this store as the profile's install link does it, the test acting as Android's package
     * installer (under uid): the worker screen, once it told the user that the app is installed.
     */
    public AppManagementWorkerActivity installNotes(Context context, int profileId, int uid) throws Exception {
        return install(context, profileId, "app2", uid);
    }

    /** The install link that the store's page sends for its app id to the profile's account: the AppMgmt link's path and query. */
    public String installLink(Context context, int profileId, String id) {
        Account account = AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(context), profileId);
        return "AppInstall?store=" + account.m_serviceRecordId + "&user=alice&appURL=" + Uri.encode(base + "/Citrix/Store/resources/" + id);
    }

    /** The same for the store's managed app id. */
    public AppManagementWorkerActivity install(Context context, int profileId, String id, int uid) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // the user allowed apps from unknown sources
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        AppManagementWorkerActivity worker = AppManagementLinkTest.follow(installLink(context, profileId, id));
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 1600 && (request == null || request.requestCode == -1); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(worker).getNextStartedActivityForResult();
            Thread.sleep(25);
        }
        assertNotNull("the installer was not started", request);
        assertEquals("android.intent.action.INSTALL_PACKAGE", request.intent.getAction());
        install(worker, request.intent, uid);
        String success = context.getString(R.string.mam_install_success);
        AlertDialog shown = null;
        for (int i = 0; i < 800 && (shown == null || shown == before || !success.equals(shadowOf(shown).getMessage().toString())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(25);
        }
        assertNotSame("the user was not told", before, shown);
        assertEquals(success, shadowOf(shown).getMessage().toString());
        return worker;
    }

    /** Mail (app1), a hosted app, installed from this store as the profile's install link does it: the worker screen, once finished. */
    public AppManagementWorkerActivity installMail(Context context, int profileId) throws Exception {
        return AppManagementLinkTest.followToEnd(installLink(context, profileId, "app1"));
    }

    /**
     * What Android's package installer does with the APK that caller asks it to install: installs its package
     * under uid, tells the apps (PACKAGE_ADDED) and answers OK.
     */
    private static void install(Activity caller, Intent request, int uid) throws Exception {
        PackageManager pm = caller.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(request.getData().getPath(), PackageManager.GET_ACTIVITIES);
        info.applicationInfo.uid = uid;
        // its signer, from the APK's verified (JAR) signature
        JarFile apk = new JarFile(request.getData().getPath(), true);
        JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
        apk.getInputStream(manifest).readAllBytes();
        info.signatures = new Signature[] { new Signature(manifest.getCertificates()[0].getEncoded()) };
        apk.close();
        // its launcher screen, as the package's manifest declares it, is added below with its filter
        ComponentName main = new ComponentName(info.packageName, info.activities[0].name);
        info.activities = null;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setPackagesForUid(uid, info.packageName);
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        caller.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)).putExtra(Intent.EXTRA_UID, uid));
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, null);
    }

    /** Notes starts AuthenticateToStore for a result with these extras: the activity, finished. */
    public static Activity authenticateNotes(Context context, Intent extras) throws Exception {
        Intent ask = new Intent(context, AuthenticateToStore.class).putExtras(extras);
        ActivityController<AuthenticateToStore> controller = Robolectric.buildActivity(AuthenticateToStore.class, ask);
        shadowOf(controller.get()).setCallingPackage(NOTES);
        Activity auth = controller.setup().get();
        FirstRunTest.connect(auth);
        for (int i = 0; i < 1600 && !auth.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return auth;
    }
}

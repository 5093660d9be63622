package com.pelvaro.work.deliveryservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.work.MAM.AuthenticateToStore;
import com.pelvaro.work.MAM.ManagedAppProvidersTest;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.MobileAppSignaturesTableHelper;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.util.PackageManagerUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

import storeserver.StoreServer;

/**
 * The store stand-in on a free loopback port with its data folder; user CORP\alice, password s3cret.
 */
public class LoopbackStore extends StoreServer {
    /** The store's Notes app (app2), a managed app. */
    public static final String NOTES = "com.example.notes";

    public LoopbackStore() throws IOException {
        this(false);
    }

    /** With tls, the port serves TLS too (StoreServer --tls). */
    public LoopbackStore(boolean tls) throws IOException {
        super(0, tls, new File("stubs/storeserver/data"), "CORP\\alice", "s3cret");
    }

    /**
     * A profile signed in to this store through the first run: its id. (The profiles are kept
     * process-wide by id: one such profile a test class.)
     */
    public int signIn(Context context) throws Exception {
        AndroidDatabaseHelper.deleteDatabase(context);
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        FirstRunTest.connect(context);
        return FirstRunTest.addAccount(this).getIntExtra("accountDBRowIdIntentKey", -1);
    }

    /** Notes delivered to the profile and installed under uid; its first contact with the providers registers it. */
    public static void installNotes(Context context, int profileId, int uid) throws Exception {
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
        Application app = new Application(db);
        app.m_fName = "Notes";
        app.m_isMAMApp = 1;
        app.m_mamPackage = NOTES;
        app.m_mampkgId = "app2";
        app.m_dsResourceId = "app2";
        app.create(profileId);
        ManagedAppProvidersTest.installPackage(context, NOTES, uid);
        MamAppInstallHelper.updateOrInsertMAMInstallerPackage(db, NOTES, "app2", profileId, 3, "app2", null, null, null);
        MobileAppSignaturesTableHelper.insertPackageSignature(db, NOTES, PackageManagerUtils.getCertsFromPM(context, NOTES)[0], "");
        ShadowBinder.setCallingUid(uid);
        context.getContentResolver().query(Uri.parse("content://mdxmdm/policiesXML"), null, null, null, null).close();
        ShadowBinder.setCallingUid(android.os.Process.myUid());
    }

    /** Notes starts AuthenticateToStore for a result with these extras: the activity, finished. */
    public static Activity authenticateNotes(Context context, Intent extras) throws Exception {
        Intent ask = new Intent(context, AuthenticateToStore.class).putExtras(extras);
        ActivityController<AuthenticateToStore> controller = Robolectric.buildActivity(AuthenticateToStore.class, ask);
        shadowOf(controller.get()).setCallingPackage(NOTES);
        Activity auth = controller.setup().get();
        FirstRunTest.connect(auth);
        for (int i = 0; i < 400 && !auth.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return auth;
    }
}

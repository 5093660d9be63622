package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.pelvaro.work.Constants;
import com.pelvaro.work.common.activities.FTUAddAccountActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.MobileAppSignaturesTableHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.util.PackageManagerUtils;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;





import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;


import java.net.URL;




/**
 * A managed app of a signed-in store starts AuthenticateToStore for a result and asks for its
 * policies: the authstate machine runs against the store on loopback and answers the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class AuthenticateToStoreTest
{
    private static final String PKG = "com.example.notes";
    private static final int UID = 10124;
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    private static void connect(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The first run's add-account screen against the store: the signed-in profile's id. */
    private int signedInProfile(Context context) throws Exception
    {
        AndroidDatabaseHelper.deleteDatabase(context);
        m_store = new LoopbackStore();
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        connect(context);
        Intent addAccount = new Intent(context, FTUAddAccountActivity.class);
        addAccount.putExtra("userInputEmailOrServerAddressIntentKey", m_store.base + "/Citrix/Store");
        addAccount.putExtra("serverAddressIntentKey", new URL(m_store.base + "/Citrix/Store"));
        addAccount.putExtra("serverTypeIntentKey", Constants.ServerType.DELIVERY_SERVICES_WITH_ACCOUNT_SERVICE);
        FTUAddAccountActivity add = Robolectric.buildActivity(FTUAddAccountActivity.class, addAccount).setup().get();
        ((EditText) add.findViewById(R.id.username_ftuaddaccount)).setText("CORP\\alice");
        ((EditText) add.findViewById(R.id.password_ftuaddaccount)).setText("s3cret");
        add.findViewById(R.id.logon_ftuaddacount).performClick();
        for (int i = 0; i < 400; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(add).getNextStartedActivity();
            if (next != null)
                return next.getIntExtra("accountDBRowIdIntentKey", -1);
            Thread.sleep(25);
        }
        return -1;
    }

    @Test
    public void managedAppGetsItsPoliciesThroughTheStore() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        int profileId = signedInProfile(context);
        assertTrue("no account", profileId > 0);
        // the store's Notes app, delivered as a managed app and installed
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(context);
        Application app = new Application(db);
        app.m_fName = "Notes";
        app.m_isMAMApp = 1;
        app.m_mamPackage = PKG;
        app.m_mampkgId = "app2";
        app.m_dsResourceId = "app2";
        app.create(profileId);
        ManagedAppProvidersTest.installPackage(context, PKG, UID);
        MamAppInstallHelper.updateOrInsertMAMInstallerPackage(db, PKG, "app2", profileId, 3, "app2", null, null, null);
        MobileAppSignaturesTableHelper.insertPackageSignature(db, PKG, PackageManagerUtils.getCertsFromPM(context, PKG)[0], "");

        // the app's first contact with the providers registers it
        ShadowBinder.setCallingUid(UID);
        context.getContentResolver().query(Uri.parse("content://mdxmdm/policiesXML"), null, null, null, null).close();
        ShadowBinder.setCallingUid(android.os.Process.myUid());

        Intent ask = new Intent(context, AuthenticateToStore.class).putExtra("GetPolicies", true);
        ActivityController<AuthenticateToStore> controller = Robolectric.buildActivity(AuthenticateToStore.class, ask);
        shadowOf(controller.get()).setCallingPackage(PKG);
        Activity auth = controller.setup().get();
        connect(auth);
        for (int i = 0; i < 400 && !auth.isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no answer to the app", auth.isFinishing());
        Intent result = shadowOf(auth).getResultIntent();
        assertNotNull(result);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("SUCCESSFUL", String.valueOf(result.getSerializableExtra("AuthResult")));
        assertTrue(result.getBooleanExtra("LoggedOn", false));
        // the policies come fresh from the store
        assertTrue(m_store.requests.contains("GET /Citrix/Store/policies/app2"));
        assertTrue(result.getStringExtra("Policies"), result.getStringExtra("Policies").contains("<policy name=\"NetworkAccess\">Blocked</policy>"));
    }
}

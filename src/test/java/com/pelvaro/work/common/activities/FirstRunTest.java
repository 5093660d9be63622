package com.pelvaro.work.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.OfflinePasswordCreationActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import mgmtserver.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * The first run from the app's start, against the store on loopback (plain and TLS on one port): the address
 * typed on the first-run screen is discovered (an untrusted certificate asked about once), the add-account
 * screen signs in, the PIN screen takes the workspace PIN that the store's account asks for (typed twice) and
 * makes the account, and the main screen lists the store's apps and names the user; once the user signs off
 * from the side menu, the sign-in screen asks for user name and password and signs in again. An address where
 * nothing listens gives the first-run screen's error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class FirstRunTest
{
    private LoopbackStore m_store;

    private ManagementServer m_discovery;

    @Before
    public void startStore() throws Exception
    {
        AndroidDatabaseHelper.deleteDatabase(RuntimeEnvironment.getApplication());
        m_store = LoopbackStore.withPin(true);
        m_discovery = startDiscovery();
    }

    /** The discovery service that the first run asks first (it knows no store), pointed at this machine by the code's own setting. */
    public static ManagementServer startDiscovery() throws Exception
    {
        ManagementServer discovery = new ManagementServer(0, false, "alice", "s3cret", null, null, new PrintStream(new ByteArrayOutputStream()));
        new Thread(discovery).start();
        ShadowSystemProperties.override("log.dev.Tellelin.AD.testURL", "http://127.0.0.1:" + discovery.getPort() + "/discovery/api/p");
        return discovery;
    }

    public static void connect(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopStore() throws Exception
    {
        m_store.stop();
        m_discovery.close();
    }

    public static Intent waitForStarted(Activity activity) throws InterruptedException
    {
        for (int i = 0; i < 1600; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(25);
        }
        return null;
    }

    /** What activity starts that is wanted, passing over the rest (null: nothing wanted in time). */
    public static Intent waitForStarted(Activity activity, Predicate<Intent> wanted) throws InterruptedException
    {
        StringBuilder others = new StringBuilder();
        for (int i = 0; i < 400; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && wanted.test(next))
                return next;
            else if (next != null)
                others.append(next).append(' ');
            else
                Thread.sleep(25);
        }
        System.out.println("started instead: " + others);
        return null;
    }

    /** The main looper run until done holds (or the wait is over: the caller checks what it must). */
    public static void idleUntil(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 800 && !done.call(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The app's start: the launcher's first-run screen, the address typed and Next pressed. */
    public static FTUActivity typeAddress(String address) throws Exception
    {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        FTUActivity ftu = Robolectric.buildActivity(FTUActivity.class, waitForStarted(launcher)).setup().get();
        connect(ftu);
        ((EditText) ftu.findViewById(R.id.emailOrServerAddress)).setText(address);
        ftu.findViewById(R.id.logon_ftu).performClick();
        return ftu;
    }

    /** The screen that the first-run screen opened once discovery found a store at the typed address. */
    private static Intent addAccountScreen(FTUActivity ftu) throws Exception
    {
        Intent next = waitForStarted(ftu);
        assertNotNull("discovery went nowhere", next);
        assertEquals(FTUAddAccountActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The add-account screen, user and password typed: what it starts next. */
    private static Intent addAccount(Intent addAccount) throws Exception
    {
        FTUAddAccountActivity add = Robolectric.buildActivity(FTUAddAccountActivity.class, addAccount).setup().get();
        connect(add);
        ((EditText) add.findViewById(R.id.username_ftuaddaccount)).setText("CORP\\alice");
        ((EditText) add.findViewById(R.id.password_ftuaddaccount)).setText("s3cret");
        add.findViewById(R.id.logon_ftuaddacount).performClick();
        Intent next = waitForStarted(add);
        assertNotNull("adding the account went nowhere", next);
        return next;
    }

    /** The first run from the app's start, the store's address typed, user and password given: what add-account starts next. */
    public static Intent firstRun(LoopbackStore store) throws Exception
    {
        return addAccount(addAccountScreen(typeAddress(store.base)));
    }

    /** The same over TLS: the store's address typed without a scheme (so https), its untrusted certificate accepted when asked about. */
    public static Intent firstRunOverTls(LoopbackStore store) throws Exception
    {
        FTUActivity ftu = typeAddress(store.base.substring("http://".length()));
        AlertDialog prompt = waitForAlert();
        assertNotNull("no certificate prompt", prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return addAccount(addAccountScreen(ftu));
    }

    /** The workspace PIN screen that next opens, once its PIN field is shown. */
    public static OfflinePasswordCreationActivity pinScreen(Intent next) throws Exception
    {
        assertEquals(OfflinePasswordCreationActivity.class.getName(), next.getComponent().getClassName());
        OfflinePasswordCreationActivity pin = Robolectric.buildActivity(OfflinePasswordCreationActivity.class, next).setup().get();
        pinField(pin);
        return pin;
    }

    private static EditText pinField(Activity activity) throws InterruptedException
    {
        EditText field = null;
        for (int i = 0; i < 800 && field == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            field = (EditText) activity.findViewById(R.id.hiddenEditText);
            Thread.sleep(25);
        }
        assertNotNull("no PIN asked", field);
        return field;
    }

    /** The user types pin into the PIN field that activity shows. */
    public static void typePin(Activity activity, String pin) throws InterruptedException
    {
        pinField(activity).setText(pin);
        for (int i = 0; i < 40; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The main screen that next opens: it lists the store's apps (Mail and Notes among them) through the apps provider and names the user. */
    public static AllInOneActivity mainScreen(Intent next) throws Exception
    {
        return mainScreen(Robolectric.buildActivity(AllInOneActivity.class, next));
    }

    /** The same, shown through screen, for a test that then plays the screen's going and coming back. */
    public static AllInOneActivity mainScreen(ActivityController<AllInOneActivity> screen) throws Exception
    {
        Intent next = screen.getIntent();
        int profileId = next.getIntExtra("accountDBRowIdIntentKey", -1);
        assertEquals(AllInOneActivity.class.getName(), next.getComponent().getClassName());
        AllInOneActivity main = screen.setup().get();
        connect(main);
        List<String> apps = new ArrayList<String>();
        for (int i = 0; i < 800 && !apps.containsAll(Arrays.asList("Mail", "Notes")); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            apps.clear();
            Cursor c = main.getContentResolver().query(Application.CONTENT_URI, new String[] { "fName" }, "profileId = ?",
                    new String[] { String.valueOf(profileId) }, "fName");
            while (c.moveToNext())
                apps.add(c.getString(0));
            c.close();
        }
        assertTrue(apps.toString(), apps.containsAll(Arrays.asList("Mail", "Notes")));
        // the side menu names the signed-in user
        assertTrue(String.valueOf(((TextView) main.findViewById(R.id.userInfo)).getText()).toLowerCase().contains("alice"));
        return main;
    }

    @Test
    public void firstRunThenSignOffAndSignIn() throws Exception
    {
        // the store's account asks for a workspace PIN: the user types it twice and the main screen opens
        OfflinePasswordCreationActivity pin = pinScreen(firstRun(m_store));
        typePin(pin, "739154");
        typePin(pin, "739154");
        Intent next = waitForStarted(pin);
        int profileId = next.getIntExtra("accountDBRowIdIntentKey", -1);
        AllInOneActivity main = mainScreen(next);

        // signing off from the side menu: the main screen gives way to the sign-in screen, which asks for the password alone
        ProfileData profile = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(main), profileId);
        String primaryToken = profile.m_dsInfo.primaryToken.getToken();
        main.findViewById(R.id.sign_off_button).performClick();
        Intent signInScreen = waitForStarted(main);
        assertFalse("still signed in", profile.isLoggedIn());
        assertNotNull("signing off opened nothing", signInScreen);
        assertEquals(SignInActivity.class.getName(), signInScreen.getComponent().getClassName());
        assertTrue(main.isFinishing());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInScreen).setup().get();
        connect(signIn);
        EditText password = null;
        for (int i = 0; i < 800 && password == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            password = (EditText) signIn.findViewById(R.id.CollectSecondEditText);
            Thread.sleep(25);
        }
        assertNotNull("no sign-in form", password);
        assertEquals(View.GONE, signIn.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertTrue("password shown in clear", password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertFalse(signIn.isFinishing());

        // the store took the sign-off: the signed-off primary token gets no store token any more
        for (int i = 0; i < 800 && !m_store.requests.contains("POST /Citrix/Authentication/auth/v1/token"); i++)
            Thread.sleep(25);
        HttpURLConnection storeToken = (HttpURLConnection) new URL(m_store.base + "/Citrix/Store/tokens").openConnection();
        storeToken.setRequestMethod("POST");
        storeToken.setRequestProperty("Authorization", "CitrixAuth " + primaryToken);
        assertEquals(401, storeToken.getResponseCode());

        // the password signs in to the store again
        password.setText("s3cret");
        signIn.findViewById(R.id.logon_ftuaddacount).performClick();
        for (int i = 0; i < 1600 && !profile.isLoggedIn(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("not signed in again", profile.isLoggedIn());
        assertEquals(2, Collections.frequency(m_store.requests, "POST /Citrix/Auth/ExplicitForms/AuthenticateAttempt"));
        // and opens the main screen again
        Intent again = waitForStarted(signIn);
        assertNotNull("signing in opened nothing", again);
        assertEquals(AllInOneActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(profileId, again.getIntExtra("accountDBRowIdIntentKey", -1));
    }

    /** The dialog shown once the progress is gone. */
    public static AlertDialog waitForAlert() throws InterruptedException
    {
        for (int i = 0; i < 1800; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing() && !(shown instanceof ProgressDialog))
                return shown;
            Thread.sleep(25);
        }
        return null;
    }

    /** Guards "Mend OfflinePasswordCreationActivity.java": the PIN screen turned keeps the new account's data. */
    @Test
    public void pinScreenTurnedAsksOn() throws Exception
    {
        ActivityController<OfflinePasswordCreationActivity> screen = Robolectric.buildActivity(OfflinePasswordCreationActivity.class, firstRun(m_store)).setup();
        // a digit typed, the screen turned: it asks anew, with an empty field
        typePin(screen.get(), "7");
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        OfflinePasswordCreationActivity pin = screen.configurationChange(turned).visible().get();
        idleUntil(() -> pinField(pin).length() == 0);
        typePin(pin, "739154");
        typePin(pin, "739154");
        Intent next = waitForStarted(pin);
        assertNotNull("the turned PIN screen opened nothing", next);
        assertEquals(AllInOneActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void untrustedCertificateIsAskedAboutOnce() throws Exception
    {
        String address = m_store.base.substring("http://".length());
        FTUActivity ftu = typeAddress(address);
        AlertDialog prompt = waitForAlert();
        assertNotNull("no certificate prompt", prompt);
        assertEquals(ftu.getString(R.string.certNotTrustedDialogTitle), shadowOf(prompt).getTitle());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        addAccountScreen(ftu);

        // the accepted certificate is kept: the TLS address asks no more
        addAccountScreen(typeAddress("https://" + address));
        int prompts = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && prompt.getContext().getString(R.string.certNotTrustedDialogTitle)
                    .equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
                prompts++;
        assertEquals(1, prompts);
    }

    @Test
    public void storeAddressWithTrailingSlashFindsItsAccountService() throws Exception
    {
        Intent add = addAccountScreen(typeAddress(m_store.base + "/"));
        assertEquals(new URL(m_store.base + "/Citrix/Roaming/accounts"), add.getSerializableExtra("serverAddressIntentKey"));
    }

    @Test
    public void addressWhereNothingListensGivesTheError() throws Exception
    {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        free.close();
        long start = System.currentTimeMillis();
        FTUActivity ftu = typeAddress("127.0.0.1:" + free.getLocalPort());
        AlertDialog error = waitForAlert();
        assertNotNull("no error shown", error);
        assertTrue(System.currentTimeMillis() - start < 45000);
        assertEquals(ftu.getString(R.string.discovery_failed), String.valueOf(shadowOf(error).getMessage()));
    }
}

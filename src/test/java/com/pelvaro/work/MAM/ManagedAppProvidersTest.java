package com.pelvaro.work.MAM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.util.PackageManagerUtils;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A managed app that the store lists, installed and registered with the profile that lists it, asks the app's providers
 * (MDXProvider, authority mdxmdm, and MAMProvider) for its policies and is then told of gateway
 * events through the helper service; an app the store never delivered gets nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppProvidersTest
{
    private static final String PKG = "com.example.mail";
    private static final int UID = 10123;
    private static final String POLICIES = "<PolicyMetadata><Policies>"
            + "<SecurityGroup>sales</SecurityGroup><NetworkAccess>NetworkAccessBlocked</NetworkAccess>"
            + "</Policies></PolicyMetadata>";

    private Context m_context;
    private ContentResolver m_resolver;
    private int m_profileId;

    /** Installs pkg under uid, signed with a certificate of its own. */
    public static void installPackage(Context context, String pkg, int uid) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=" + pkg);
        byte[] cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))).getEncoded();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[] { new Signature(cert) };
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    @Before
    public void setUp() throws Exception
    {
        m_context = RuntimeEnvironment.getApplication();
        m_resolver = m_context.getContentResolver();
        AndroidDatabaseHelper.deleteDatabase(m_context);
        AndroidDatabaseHelper db = AndroidDatabaseHelper.getHelper(m_context);
        // the vaults the launcher makes at the app's start
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(m_context);
        Account account = new Account(db);
        account.m_profileName = "Store";
        account.m_hostName = "https://127.0.0.1:1/";
        m_profileId = (int) account.create();

        deliver(PKG, UID, POLICIES);
    }

    /** What the store delivered: the app's record with its policies and its signer's hash, as the store lists them;
     * the package installed under uid, which registers with the profile that lists it. */
    private void deliver(String pkg, int uid, String policies) throws Exception
    {
        installPackage(m_context, pkg, uid);
        Application app = new Application(AndroidDatabaseHelper.getHelper(m_context));
        app.m_fName = pkg;
        app.m_isMAMApp = 1;
        app.m_mamPackage = pkg;
        app.m_mampkgId = "pkg-" + uid;
        app.m_dsResourceId = "res-" + uid;
        app.m_mampolicies = policies;
        app.m_mdxcertificatehash = PackageManagerUtils.getCertsFromPM(m_context, pkg)[0];
        app.create(m_profileId);
        Bundle registered = bundle(ask(uid, "content://mdxmdm/registerWithProfile?pkgId=" + app.m_mampkgId, null, null));
        assertEquals(m_profileId, registered.getInt("OPT_IN_PROFILE_ID"));
    }

    /** The first row's first column of what the caller uid gets for uri (null: no cursor or no row). */
    private String ask(int uid, String uri, String[] projection, String selection)
    {
        ShadowBinder.setCallingUid(uid);
        Cursor c = m_resolver.query(Uri.parse(uri), projection, selection, null, null);
        ShadowBinder.setCallingUid(android.os.Process.myUid());
        if (c == null)
            return null;
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The bundle the providers hand over, Base64 of a parcel. */
    static Bundle bundle(String encoded)
    {
        return bundle(Base64.decode(encoded, Base64.DEFAULT));
    }

    /** A bundle from a marshalled parcel. */
    static Bundle bundle(byte[] bytes)
    {
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        p.setDataPosition(0);
        Bundle b = p.readBundle(ManagedAppProvidersTest.class.getClassLoader());
        p.recycle();
        return b;
    }

    @Test
    public void managedAppGetsItsPolicies()
    {
        ShadowBinder.setCallingUid(UID);
        Cursor c = m_resolver.query(Uri.parse("content://mdxmdm/policiesXML"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("sales", new PolicyParser(c.getString(0)).getString(PolicyParser.POLICY_SECURITY_GROUP));
        c.close();

        c = m_resolver.query(Uri.parse("content://com.pelvaro.work.MAMProvider/p1?0=3"), null, null, null, null);
        assertTrue(c.moveToFirst());
        c.close();
    }

    @Test
    public void revokedGatewayCertificateReachesTheManagedApps()
    {
        ShadowBinder.setCallingUid(UID);
        m_resolver.query(Uri.parse("content://mdxmdm/policiesXML"), null, null, null, null).close();
        ShadowBinder.setCallingUid(android.os.Process.myUid());

        Intent event = new Intent(m_context, ManagedAppHelperService.class).setAction(ManagedAppHelperService.COMMAND_AG_EVENT)
                .putExtra(ManagedAppHelperService.EXTRA_EVENT, "AGCertRevoked").putExtra(ManagedAppHelperService.EXTRA_PROFILEID, m_profileId);
        Robolectric.buildService(ManagedAppHelperService.class, event).create().startCommand(0, 1);
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (told != null && !PKG.equals(told.getComponent().getPackageName()))
            told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the app's own services
        assertNotNull("the managed app was not told", told);
        assertEquals("AGCertRevoked", told.getAction());
    }

    @Test
    public void unknownAppGetsNothing() throws Exception
    {
        installPackage(m_context, "com.example.other", UID + 1);
        ShadowBinder.setCallingUid(UID + 1);
        Cursor c = m_resolver.query(Uri.parse("content://mdxmdm/policiesXML"), null, null, null, null);
        assertFalse(c.moveToFirst());
        c.close();
    }

    @Test
    public void launchRefreshAndServiceLaunchHandTheAppItsInfo()
    {
        for (String path : new String[] { "appLaunch", "appRefresh?appType=MDXONLY", "svcLaunch" })
        {
            Bundle info = bundle(ask(UID, "content://mdxmdm/" + path, null, null));
            assertTrue(path, info.getString("Policies").contains("<SecurityGroup>sales</SecurityGroup>"));
        }
        assertEquals("3", ask(UID, "content://com.pelvaro.work.MAMProvider/p0?0=1", null, null));
    }

    @Test
    public void clipboardIsSharedWithinTheSecurityGroupOnly() throws Exception
    {
        deliver("com.example.docs", UID + 1, POLICIES);
        deliver("com.example.games", UID + 2, POLICIES.replace("sales", "play"));
        ContentValues put = new ContentValues();
        put.put("ClipboardAction", "PutClipText");
        put.put("ExtraClipTime", System.currentTimeMillis());
        put.put("ExtraClipText", "quarterly figures");
        ShadowBinder.setCallingUid(UID);
        m_resolver.insert(Uri.parse("content://mdxmdm/clipboard"), put);

        String[] text = { "GetClipText" };
        assertEquals("quarterly figures", ask(UID + 1, "content://mdxmdm/clipboard", text, null));
        assertNull(ask(UID + 2, "content://mdxmdm/clipboard", text, null));
    }

    @Test
    public void openInAndProviderCallsStayWithinTheSecurityGroup() throws Exception
    {
        deliver("com.example.docs", UID + 1, POLICIES);
        deliver("com.example.games", UID + 2, POLICIES.replace("sales", "play"));
        ask(UID + 1, "content://mdxmdm/policiesXML", null, null);
        ask(UID + 2, "content://mdxmdm/policiesXML", null, null);

        ArrayList<String> targets = bundle(ask(UID, "content://mdxmdm/openin", new String[] { "MamAppPackages" }, null))
                .getStringArrayList("MamAppPackages");
        assertTrue(targets.toString(), targets.contains("com.example.docs") && !targets.contains("com.example.games"));

        String[] allowed = { "allowed" };
        assertEquals("true", ask(UID, "content://mdxmdm/contentprovider", allowed, "sales:" + (UID + 1)));
        assertEquals("false", ask(UID, "content://mdxmdm/contentprovider", allowed, "sales:" + (UID + 2)));
    }

    @Test
    public void deviceCheckAnswersWithTheAppsInfo()
    {
        assertTrue(bundle(ask(UID, "content://mdxmdm/deviceCheck", null, null)).getString("Policies").contains("sales"));
        assertTrue(bundle(ask(UID, "content://com.pelvaro.work.MAMProvider/p2?0=3", null, null)).getString("Policies").contains("sales"));
    }

    @Test
    public void userNameAccountTypeAndVaultStateReachTheApp()
    {
        GenericSecretVault.setValue(m_context, "username", "alice@corp.example".getBytes());
        assertEquals("alice@corp.example", ask(UID, "content://mdxmdm/getUsername", null, null));
        assertEquals("MDX", ask(UID, "content://mdxmdm/accountInfo", null, null));
        // no user-entropy vault on this device
        assertEquals("2", ask(UID, "content://mdxmdm/ueVaultStatus", null, null));
    }

    @Test
    public void appGetsTheGatewaysOfItsProfile() throws Exception
    {
        Gateway gateway = new Gateway(AndroidDatabaseHelper.getHelper(m_context));
        gateway.initialise(m_profileId, "AG", true, 0, 0, UrlRewriter.UrlRewriteMode.values()[0], "https://gw.corp.example");
        gateway.create();
        assertEquals(Arrays.asList("https://gw.corp.example"),
                bundle(ask(UID, "content://mdxmdm/getAGFQDN", null, null)).getStringArrayList("AG_FQDN_LIST"));
    }

    @Test
    public void pinnedKeysReachTheApp() throws Exception
    {
        DiscoveryManager.setCertificatePinned(m_context, true);
        // the key a first handshake with the store showed
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                m_context.getPackageManager().getPackageInfo(PKG, PackageManager.GET_SIGNATURES).signatures[0].toByteArray()));
        FirstSeenCertificatePinningManager.getInstance().validateWithPinnedCertificate("Store.Example", new Certificate[] { cert });

        assertEquals("true", ask(UID, "content://mdxmdm/isPinningRequired", null, null));
        ShadowBinder.setCallingUid(UID);
        Cursor c = m_resolver.query(Uri.parse("content://mdxmdm/getPinnedPublicKeys"), null, null, null, null);
        byte[] key = null;
        while (c.moveToNext())
            if ("store.example".equals(c.getString(0)))
                key = c.getBlob(1);
        c.close();
        assertArrayEquals(cert.getPublicKey().getEncoded(), key);
    }

    @Test
    public void lastUserInteractionIsKeptForTheAppsProfile()
    {
        Uri uri = Uri.parse("content://com.pelvaro.work.MAMProvider/p3?0=3");
        ContentValues values = new ContentValues();
        values.put("4", 123456L);
        ShadowBinder.setCallingUid(UID);
        assertEquals(1, m_resolver.update(uri, values, null, null));
        MAMProvider.mLastUserInteraction.clear();
        assertEquals("123456", ask(UID, uri.toString(), null, null));
    }

    @Test
    public void appAskingForTheWorkspacePinGetsTheUserANotification()
    {
        ShadowBinder.setCallingUid(UID);
        assertEquals(1, m_resolver.update(Uri.parse("content://com.pelvaro.work.MAMProvider/p5?0=3"), new ContentValues(), null, null));
        NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void mdmBrowserPolicyGoesToTheCompanyBrowserOnly() throws Exception
    {
        MDMSharedPrefUtils.setSharedPrefSecureBrowserPolicy(m_context, "<browser/>");
        installPackage(m_context, "com.pelvaro.worxweb", UID + 3);
        assertEquals("<browser/>", ask(UID + 3, "content://mdxmdm/mdmPoliciesXML", null, null));
        assertNull(ask(UID, "content://mdxmdm/mdmPoliciesXML", null, null));
    }
}

package com.pelvaro.work.MAM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.tellelin.avenger.gui.MDMSharedPrefUtils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;

/**
 * Managed apps that the store lists (Notes and Docs in security group sales, Games in group play), installed through
 * the install link, registered with the profile that lists them, ask the app's providers (MDXProvider, authority
 * mdxmdm, and MAMProvider) for their policies and are then told of gateway events through the helper service; an app
 * the store never delivered gets nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedAppProvidersTest
{
    private static final int UID = 10123;
    private static final int DOCS = UID + 1;
    private static final int GAMES = UID + 2;

    private Context m_context;
    private ContentResolver m_resolver;
    private LoopbackStore m_store;
    private int m_profileId;

    /** Installs pkg under uid, signed with a certificate of its own: an app from elsewhere. */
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

    /** The store with Docs and Games (managed, their APKs in its data) beside Mail and Notes; Notes in group sales. */
    private static LoopbackStore store() throws Exception
    {
        File data = LoopbackStore.copyOfData();
        Files.write(new File(data, "apps.txt").toPath(), ("app1|Mail|<NetworkAccess>NetworkAccessTunneled</NetworkAccess>\n"
                + "app2|Notes|<SecurityGroup>sales</SecurityGroup><NetworkAccess>NetworkAccessBlocked</NetworkAccess>\n"
                + "app3|Docs|<SecurityGroup>sales</SecurityGroup>\napp4|Games|<SecurityGroup>play</SecurityGroup>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "managed.txt").toPath(), "app3|com.example.docs|568755\napp4|com.example.games|1867078\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        for (String id : new String[] { "app3", "app4" })
            Files.copy(new File(data, "icons/app2.png").toPath(), new File(data, "icons/" + id + ".png").toPath());
        return LoopbackStore.pinned(data);
    }

    @Before
    public void setUp() throws Exception
    {
        m_context = RuntimeEnvironment.getApplication();
        m_resolver = m_context.getContentResolver();
        m_store = store();
        m_profileId = m_store.signIn(m_context);
        assertTrue("no account", m_profileId > 0);
        deliver("app2", UID);
    }

    @After
    public void stopStore()
    {
        if (m_store != null)
            m_store.stop();
    }

    /** The store's managed app id installed under uid through the install link; started, it registers with the
     * profile that lists it and fetches its policies. */
    private void deliver(String id, int uid) throws Exception
    {
        m_store.install(m_context, m_profileId, id, uid);
        Bundle registered = bundle(ask(uid, "content://mdxmdm/registerWithProfile?pkgId=" + id, null, null));
        assertEquals(m_profileId, registered.getInt("OPT_IN_PROFILE_ID"));
        ask(uid, "content://mdxmdm/appRefresh?policyRefresh=true", null, null);
    }

    /**
     * The first row's first column of what the caller uid gets for uri (null: no cursor or no row), asked as
     * ManagedAppStoreCallsTest.row asks (a provider answers an app on a binder thread).
     */
    private String ask(int uid, String uri, String[] projection, String selection) throws Exception
    {
        String[] row = ManagedAppStoreCallsTest.row(m_context, uid, uri, projection, selection, 1200);
        return row == null ? null : row[0];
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

    /** One signed-in profile a test class (LoopbackStore): the calls that share it, in one test. */
    @Test
    public void managedAppsGetWhatTheirProfileAndSecurityGroupAllow() throws Exception
    {
        // policies: the store's, for the app that asks
        assertEquals("sales", new PolicyParser(ask(UID, "content://mdxmdm/policiesXML", null, null)).getString(PolicyParser.POLICY_SECURITY_GROUP));
        assertNotNull(ask(UID, "content://com.pelvaro.work.MAMProvider/p1?0=3", null, null));
        for (String path : new String[] { "appLaunch", "appRefresh?appType=MDXONLY", "svcLaunch", "deviceCheck" })
        {
            Bundle info = bundle(ask(UID, "content://mdxmdm/" + path, null, null));
            assertTrue(path, info.getString("Policies").contains("<SecurityGroup>sales</SecurityGroup>"));
        }
        assertEquals("3", ask(UID, "content://com.pelvaro.work.MAMProvider/p0?0=1", null, null));
        assertTrue(bundle(ask(UID, "content://com.pelvaro.work.MAMProvider/p2?0=3", null, null)).getString("Policies").contains("sales"));

        // an app the store never delivered gets nothing
        installPackage(m_context, "com.example.other", UID + 9);
        assertNull(ask(UID + 9, "content://mdxmdm/policiesXML", null, null));

        // the signed-in user's name, the account type and the vault state
        assertEquals("alice", ask(UID, "content://mdxmdm/getUsername", null, null));
        assertEquals("MDX", ask(UID, "content://mdxmdm/accountInfo", null, null));
        // no user-entropy vault on this device
        assertEquals("2", ask(UID, "content://mdxmdm/ueVaultStatus", null, null));

        // the last user interaction is kept for the app's profile
        Uri interaction = Uri.parse("content://com.pelvaro.work.MAMProvider/p3?0=3");
        ContentValues values = new ContentValues();
        values.put("4", 123456L);
        ShadowBinder.setCallingUid(UID);
        assertEquals(1, m_resolver.update(interaction, values, null, null));
        MAMProvider.mLastUserInteraction.clear();
        assertEquals("123456", ask(UID, interaction.toString(), null, null));

        // the app asking for the workspace PIN gets the user a notification
        NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notified = shadowOf(nm).getAllNotifications().size();
        ShadowBinder.setCallingUid(UID);
        assertEquals(1, m_resolver.update(Uri.parse("content://com.pelvaro.work.MAMProvider/p5?0=3"), new ContentValues(), null, null));
        assertEquals(notified + 1, shadowOf(nm).getAllNotifications().size());

        // the MDM browser policy goes to the company browser only (the app keeps it from the management server's
        // app-management policy only while MDM-enrolled without a store account: not with this test's store sign-in)
        MDMSharedPrefUtils.setSharedPrefSecureBrowserPolicy(m_context, "<browser/>");
        installPackage(m_context, "com.pelvaro.worxweb", UID + 3);
        assertEquals("<browser/>", ask(UID + 3, "content://mdxmdm/mdmPoliciesXML", null, null));
        assertNull(ask(UID, "content://mdxmdm/mdmPoliciesXML", null, null));

        // pinning, which discovery turned on, and the key that the first handshake with the store showed reach the app
        KeyStore tls = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/storeserver/data/tls.p12"))
        {
            tls.load(in, "s3cret".toCharArray());
        }
        Certificate cert = tls.getCertificate(tls.aliases().nextElement());
        assertEquals("true", ask(UID, "content://mdxmdm/isPinningRequired", null, null));
        ShadowBinder.setCallingUid(UID);
        Cursor c = m_resolver.query(Uri.parse("content://mdxmdm/getPinnedPublicKeys"), null, null, null, null);
        // one: the store's, the only server reached over TLS (under the name its handshake gave it)
        assertEquals(1, c.getCount());
        c.moveToFirst();
        byte[] key = c.getBlob(1);
        c.close();
        assertArrayEquals(cert.getPublicKey().getEncoded(), key);
        // no gateway in the app's profile: no URL is internal
        ShadowBinder.setCallingUid(UID);
        c = m_resolver.query(Uri.parse("content://mdxmdm/isInternalURL?url=http://intranet/"), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();

        // a revoked gateway certificate: the helper service tells the managed apps (the app sends this when a TLS
        // failure makes it fetch its client certificate again, which no stand-in gives)
        Intent event = new Intent(m_context, ManagedAppHelperService.class).setAction(ManagedAppHelperService.COMMAND_AG_EVENT)
                .putExtra(ManagedAppHelperService.EXTRA_EVENT, "AGCertRevoked").putExtra(ManagedAppHelperService.EXTRA_PROFILEID, m_profileId);
        Robolectric.buildService(ManagedAppHelperService.class, event).create().startCommand(0, 1);
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (told != null && !LoopbackStore.NOTES.equals(told.getComponent().getPackageName()))
            told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the app's own services
        assertNotNull("the managed app was not told", told);
        assertEquals("AGCertRevoked", told.getAction());

        // Docs (group sales) and Games (group play): the clipboard, open-in and provider calls stay within the group
        deliver("app3", DOCS);
        deliver("app4", GAMES);
        ContentValues put = new ContentValues();
        put.put("ClipboardAction", "PutClipText");
        put.put("ExtraClipTime", System.currentTimeMillis());
        put.put("ExtraClipText", "quarterly figures");
        ShadowBinder.setCallingUid(UID);
        m_resolver.insert(Uri.parse("content://mdxmdm/clipboard"), put);
        String[] text = { "GetClipText" };
        assertEquals("quarterly figures", ask(DOCS, "content://mdxmdm/clipboard", text, null));
        assertNull(ask(GAMES, "content://mdxmdm/clipboard", text, null));

        ArrayList<String> targets = bundle(ask(UID, "content://mdxmdm/openin", new String[] { "MamAppPackages" }, null))
                .getStringArrayList("MamAppPackages");
        assertTrue(targets.toString(), targets.contains("com.example.docs") && !targets.contains("com.example.games"));
        String[] allowed = { "allowed" };
        assertEquals("true", ask(UID, "content://mdxmdm/contentprovider", allowed, "sales:" + DOCS));
        assertEquals("false", ask(UID, "content://mdxmdm/contentprovider", allowed, "sales:" + GAMES));
    }
}

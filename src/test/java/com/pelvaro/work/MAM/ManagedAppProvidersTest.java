package com.pelvaro.work.MAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.MobileAppSignaturesTableHelper;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.util.PackageManagerUtils;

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

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

/**
 * A managed app, downloaded from the store and just installed, asks the app's providers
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
        int profileId = (int) account.create();
        m_profileId = profileId;

        // what the store delivered: the app's record with its policies, then the download's
        // installer entry and the signature read from the downloaded package
        Application app = new Application(db);
        app.m_fName = "Mail";
        app.m_isMAMApp = 1;
        app.m_mamPackage = PKG;
        app.m_mampkgId = "pkg-1";
        app.m_dsResourceId = "res-1";
        app.m_mampolicies = POLICIES;
        app.create(profileId);
        installPackage(m_context, PKG, UID);
        MamAppInstallHelper.updateOrInsertMAMInstallerPackage(db, PKG, "pkg-1", profileId, 3, "res-1", null, null, null);
        MobileAppSignaturesTableHelper.insertPackageSignature(db, PKG, PackageManagerUtils.getCertsFromPM(m_context, PKG)[0], "");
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
        assertEquals(PKG, told.getComponent().getPackageName());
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
}

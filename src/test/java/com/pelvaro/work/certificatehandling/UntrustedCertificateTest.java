package com.pelvaro.work.certificatehandling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.pelvaro.MAM.Android.AuthSSO.MITM.TestCerts;
import com.pelvaro.work.Constants;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.authmanager.accessgateway.AGEnterpriseEdition;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesHelper;
import com.pelvaro.work.deliveryservices.accountservice.results.DSAccountServiceDetectionResult;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.tellelin.avenger.R;
import com.tellelin.avenger.autodiscovery.DiscoveryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import gateway.Gateway;

/** A server whose certificate the device does not trust: the add-account screen's server detection asks the user, who accepts; the certificate is kept and the profile's next connection passes without asking. */
@RunWith(RobolectricTestRunner.class)
public class UntrustedCertificateTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TestCerts cert;
    private Gateway gateway;
    private DSClientExecutionContext context;
    private URL address;
    private Future<DSAccountServiceDetectionResult> detection;

    @Before
    public void start() throws Exception {
        cert = new TestCerts("CN=localhost", 7);
        SSLContext tls = TestCerts.platformTls("TLS");
        tls.init(cert.keyManagers(), null, null);
        gateway = new Gateway(0, new byte[0], "CORP\\alice", "s3cret", tls);
    }

    @After
    public void stop() throws Exception {
        worker.shutdownNow();
        gateway.close();
    }

    /** The add-account screen's server detection against the gateway, answering its certificate prompt with the button. */
    private AlertDialog detect(int button) throws Exception {
        // the company's discovery answer lets users accept a certificate the device does not trust
        DiscoveryManager.setCheckServerCert(RuntimeEnvironment.getApplication(), false);
        // the vaults, as the discovery task makes them before it asks the server (AutoDiscoverTask)
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(RuntimeEnvironment.getApplication());
        UICallbackActivity activity = Robolectric.buildActivity(UICallbackActivity.class).setup().get();
        context = new DSClientExecutionContext(activity, RuntimeEnvironment.getApplication());
        address = new URL("https://localhost:" + gateway.getPort());
        detection = worker.submit(() -> AccountServicesHelper.getAccountServiceDetails(context, address));
        AlertDialog prompt = null;
        for (int i = 0; i < 800 && prompt == null && !detection.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            prompt = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(50);
        }
        assertNotNull("no prompt", prompt);
        assertEquals(activity.getString(R.string.certNotTrustedDialogTitle), shadowOf(prompt).getTitle());
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    @Test
    public void acceptedCertificateIsRememberedForTheNextConnection() throws Exception {
        AlertDialog prompt = detect(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Constants.ServerType.ACCESS_GATEWAY_EE_PASSWORD_ONLY_WITH_ACCOUNT_SERVICE, detection.get(10, TimeUnit.SECONDS).serverType);
        assertArrayEquals(cert.cert.getEncoded(), CertificateSecretVaultHelper.getCertChainFromSecretVault()[0].getEncoded());

        // the profile's client (the app-wide trust manager) signs in to the same server with no second prompt
        Future<String> signIn = worker.submit(() -> AGEnterpriseEdition.authenticate(context,
                HttpClientHelper.createHttpClientWhichAcceptsUserSelectedCerts(5000, 5000, null), address,
                new AgDomainOnlyAuthnData("alice", "s3cret".toCharArray(), "CORP")).get_NSC_AAAC_Cookie());
        for (int i = 0; i < 800 && !signIn.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(signIn.get(1, TimeUnit.SECONDS));
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rejectedCertificateStopsTheConnection() throws Exception {
        detect(DialogInterface.BUTTON_NEGATIVE);
        try {
            detection.get(10, TimeUnit.SECONDS);
            fail("detected a server whose certificate the user rejected");
        } catch (ExecutionException expected) {
        }
        assertNull(CertificateSecretVaultHelper.getCertChainFromSecretVault());
    }
}

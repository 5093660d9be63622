package com.pelvaro.work.authmanager.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.pelvaro.work.accessgateway.AGHttpClient;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertServiceClient;
import com.pelvaro.work.deliveryservices.tokenvalidationservice.TokenValidationServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;
import com.pelvaro.work.util.httputilities.HttpClientHelper;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;


/**
 * Store sign-in with explicit forms, answering the store's CitrixAuth challenge: token-for-service challenge,
 * protocol choices, the logon form, the primary token and the store token, against the store stand-in on loopback;
 * then a service behind the sign-in: the client certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSignInTest {
    private LoopbackStore store;
    private String base;

    @Before
    public void start() throws Exception {
        store = new LoopbackStore();
        base = store.base;
    }

    @After
    public void stop() {
        store.stop();
    }

    /** Answers the store's challenge with the account's credentials, as the profile's handler does. */
    private DeliveryServiceClient.ISFAuthHandler handler(final String password) {
        final HttpClient httpClient = HttpClientHelper.createHttpClientWhichAcceptsAllCerts(5000, 5000, "test");
        final DSHttpClient dsHttpClient = new DSHttpClient(null, httpClient, null);
        final StorefrontInformation sfInfo = new StorefrontInformation();
        return new DeliveryServiceClient.ISFAuthHandler() {
            public void clearTokensChallengesAndProtocolList(DSClientExecutionContext c) {
                sfInfo.clearToken();
                sfInfo.protocolEnumerator.clearProtocolChoices();
            }
            public boolean doNetworkRecaliberation(DSClientExecutionContext c) { return false; }
            public AGHttpClient getAGHttpClient(DSClientExecutionContext c) { return new AGHttpClient(httpClient, null); }
            public DSHttpClient getDSHttpClient(DSClientExecutionContext c) { return dsHttpClient; }
            public HttpClient getHttpClient(DSClientExecutionContext c) { return httpClient; }
            public RequestTokenResponse handleStoreFrontChallenge(DSClientExecutionContext c, CitrixAuthChallenge challenge,
                    SignInActivity.UserInputData data) throws DeliveryServicesException {
                StorefrontAuthResult result = StorefrontAuthenticationClient.handleStorefrontChallenge(c, dsHttpClient, sfInfo, challenge,
                        StoreFrontUtilities.createDataMap("alice", password, "CORP"), c.getCustomAuthArgs());
                if (!result.isSuccess()) {
                    throw new DeliveryServicesException(result.getStatus());
                }
                sfInfo.primaryToken = result.primaryToken;
                return result.secondaryToken;
            }
            public void reAuthenticateWithAG(DSClientExecutionContext c) { }
            public void refetchCertificate(DSClientExecutionContext c) { }
        };
    }

    @Test
    public void signInWithFormsGivesStoreTokenForTheUser() throws Exception {
        DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication(), new AuthCustomArgs());
        String user = new TokenValidationServiceClient(base + "/Citrix/Store", handler("s3cret")).getUserName(context);
        assertEquals("CORP\\alice", user);
    }

    /** Guards "Mend RequestTokenChoices.java": the protocol choices are read on a device set to Arabic. */
    @Test
    @Config(qualifiers = "ar")
    public void signInWorksOnADeviceInArabic() throws Exception {
        DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication(), new AuthCustomArgs());
        assertEquals("CORP\\alice", new TokenValidationServiceClient(base + "/Citrix/Store", handler("s3cret")).getUserName(context));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication(), new AuthCustomArgs());
        try {
            new TokenValidationServiceClient(base + "/Citrix/Store", handler("wrong")).getUserName(context);
            fail();
        } catch (DeliveryServicesException e) {
            assertEquals(AsyncTaskStatus.StatusSFFormsReceived, e.getErrorCode());
            assertEquals(RuntimeEnvironment.getApplication().getString(com.tellelin.avenger.R.string.InvalidCredentialsMessage),
                    e.getErrorInfo().getErrorString(RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void clientCertificateIsIssuedAfterSignIn() throws Exception {
        DSClientExecutionContext context = new DSClientExecutionContext(null, RuntimeEnvironment.getApplication(), new AuthCustomArgs());
        ClientCertResult cert = new ClientCertServiceClient(base + "/Citrix/Store/clientcert", handler("s3cret")).getClientCert(context, "mail");
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new ByteArrayInputStream(cert.mCertBlob), cert.mPassword);
        String alias = p12.aliases().nextElement();
        assertTrue(p12.isKeyEntry(alias));
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(cert.mCertBlob), Base64.NO_WRAP), cert.mCertificateID);
        assertEquals("mail", cert.mLabel);
    }
}

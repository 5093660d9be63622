package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.activities.results.SignInActivityResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.profile.GatewayAccount;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.GatewayInfo;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumMap;

import gateway.Gateway;

/**
 * Signing in again online through a gateway that asks for the password and a security token: the
 * sign-in screen asks for the workspace PIN, then for the token on its own, and signs in to the
 * gateway with the token and the password kept under the PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenSignInTest
{
    private GatewayAccount m_servers;

    @After
    public void stop() throws Exception
    {
        m_servers.stop();
    }

    private static <T> T waitFor(java.util.concurrent.Callable<T> found) throws Exception
    {
        T value = null;
        for (int i = 0; i < 800 && (value = found.call()) == null; i++, Thread.sleep(25))
            shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    @Test
    public void tokenIsAskedAfterThePinAndSentToTheGateway() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // the gateway in front of the store, on Wi-Fi; it asks for a token besides the password, and
        // the account made by the first run (PIN kept with the password) names it
        m_servers = new GatewayAccount();
        final Gateway gateway = m_servers.gateway;
        gateway.passcode("424242");
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        EnumMap<PasswordRules.Rules, String> rules = new EnumMap<PasswordRules.Rules, String>(PasswordRules.Rules.class);
        rules.put(PasswordRules.Rules.ENABLE_PASSCODE_AUTH, "true");
        rules.put(PasswordRules.Rules.PASSCODE_TYPE, "Numeric");
        rules.put(PasswordRules.Rules.PASSCODE_MIN_LENGTH, "6");
        ArrayList<GatewayInfo> gateways = new ArrayList<GatewayInfo>();
        gateways.add(new GatewayInfo("gw", true, "Enterprise", "DomainAndRSA", "SG_RW", m_servers.address));
        StoreInfo store = new StoreInfo("7f3a", "Store", m_servers.store.base + "/Citrix/Store/discovery", gateways, new ArrayList());
        int profileId = (int) AccountHelper.addAccount(AndroidDatabaseHelper.getHelper(context), store, new DSServiceEndpoints(), "alice", "s3cret",
                "CORP", true, "739154", false, 0, rules, false, false, 5);

        Intent intent = SignInActivity.getLaunchIntent(context, new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY));
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        EditText pin = waitFor(() -> (EditText) signIn.findViewById(R.id.hiddenEditText));
        assertNotNull("no PIN asked", pin);
        pin.setText("739154");
        EditText token = waitFor(() -> (EditText) signIn.findViewById(R.id.CollectFirstEditText));
        assertNotNull("no token asked", token);
        token.setText("424242");
        signIn.findViewById(R.id.logon_ftuaddacount).performClick();
        String session = waitFor(() -> gateway.requests.stream().filter(h -> h.contains("NSC_AAAC=")).findFirst().orElse(null));
        assertNotNull("the gateway did not sign in: " + gateway.requests, session);
        assertNotNull("not signed in", waitFor(() -> signIn.isFinishing() ? signIn : null));
        SignInActivityResult result = SignInActivity.getAuthResponseStatus(shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        assertEquals(AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess, result.m_authStatus);
    }
}

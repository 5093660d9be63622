package com.pelvaro.work.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvaro.work.Constants;
import com.pelvaro.work.Result;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesHelper;
import com.pelvaro.work.deliveryservices.accountservice.results.DSAccountServiceDetectionResult;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.security.SecretVaultUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;

import gateway.Gateway;

/** The gateway stand-in in front of the loopback store (user CORP\alice, password s3cret), and an account added with the gateway's address. */
public class GatewayAccount {
    public final LoopbackStore store;
    public final Gateway gateway;
    public final String address;

    public GatewayAccount() throws Exception {
        this(new byte[0]);
    }

    /** A gateway with a VPN configuration gives its users the full-VPN client. */
    public GatewayAccount(byte[] vpnConfig) throws Exception {
        store = new LoopbackStore();
        gateway = new Gateway(0, vpnConfig, "CORP\\alice", "s3cret");
        gateway.store(store.base + "/Citrix/Roaming/accounts");
        address = "http://127.0.0.1:" + gateway.getPort();
        // on Wi-Fi (a device names its network type), so the account's beacons tell inside from outside
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        AndroidDatabaseHelper.deleteDatabase(RuntimeEnvironment.getApplication());
        ProfileManager.getInstance().deleteAllProfiles();
    }

    public void stop() throws Exception {
        gateway.close();
        store.stop();
    }

    /** Adds the account with the gateway's address: server detection, then AddAccountTask, as the add-account screen does. */
    public ProfileData add() throws Exception {
        // what the app's start (LaunchIntentClient) does before any account: the secret vaults made
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(RuntimeEnvironment.getApplication());
        // the server type as the first-run screen's discovery finds it, then the add-account screen's input
        DSAccountServiceDetectionResult detected = AccountServicesHelper.getAccountServiceDetails(
                new DSClientExecutionContext(null, RuntimeEnvironment.getApplication()), new URL(address));
        assertEquals(Constants.ServerType.ACCESS_GATEWAY_EE_PASSWORD_ONLY_WITH_ACCOUNT_SERVICE, detected.serverType);
        AccountInputData input = new AccountInputData(detected.accountServiceAddress, address, detected.serverType, "alice", "s3cret", "CORP", null,
                detected.agAuthResult, detected.keyManager);
        Object outcome = AddAccountTest.runAddAccountTask(input);
        assertTrue(outcome instanceof Result ? String.valueOf(((Result) outcome).getStatus()) : String.valueOf(outcome), outcome instanceof Intent);
        ProfileData profile = ProfileManager.getInstance().getProfile(((Intent) outcome).getIntExtra("accountDBRowIdIntentKey", -1));
        assertNotNull(profile);
        return profile;
    }
}

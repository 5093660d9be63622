package com.pelvaro.work.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * The edit-account page (PreferenceHolderActivity, editAccountTag): tapping the e-mail row, typing
 * an address and saving keeps it with the account and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditAccountFragmentTest
{
    private static void settle(TextView shown, String text) throws InterruptedException
    {
        for (int i = 0; i < 200 && !text.equals(shown.getText().toString()); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void savedEmailIsKeptWithTheAccount() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(context);
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        StoreInfo store = new StoreInfo("store-1", "Store", "https://127.0.0.1:1/discovery", new ArrayList(), new ArrayList());
        int profileId = (int) AccountHelper.addAccount(AndroidDatabaseHelper.getHelper(context), store, new DSServiceEndpoints(), "alice", "s3cret",
                "CORP", false, null, false, 0, new EnumMap<PasswordRules.Rules, String>(PasswordRules.Rules.class), false, false, 5);

        Intent intent = new Intent(context, PreferenceHolderActivity.class);
        intent.putExtra("accountDBRowIdIntentKey", profileId);
        intent.putExtra("preferenceActivityFragementKey", "editAccountTag");
        intent.putExtra("typeOfServerIntentKey", "MAM_TYPE");
        PreferenceHolderActivity page = Robolectric.buildActivity(PreferenceHolderActivity.class, intent).setup().get();
        TextView storeName = (TextView) page.findViewById(R.id.storeName);
        settle(storeName, "Store");
        assertEquals("Store", storeName.getText().toString());

        page.findViewById(R.id.storeEmailLL).performClick();
        ((EditText) page.findViewById(R.id.storeEmailEdit)).setText("alice@example.com");
        page.findViewById(R.id.storeSaveButton).performClick();
        TextView email = (TextView) page.findViewById(R.id.storeEmail);
        settle(email, "alice@example.com");
        assertEquals("alice@example.com", email.getText().toString());
        assertEquals("alice@example.com", AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(context), profileId).m_userEmail);
    }
}

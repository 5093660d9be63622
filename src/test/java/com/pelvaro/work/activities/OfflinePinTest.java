package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountDetails;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountRecordProperty;
import com.pelvaro.work.deliveryservices.accountservice.parser.ServiceInfo;
import com.pelvaro.work.deliveryservices.accountservice.parser.ServiceMetadata;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.tellelin.avenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The workspace PIN screen of the first run: the PIN is entered twice and checked against the
 * account's password rules before the account is made; a PIN that breaks a rule, or a second
 * entry that differs, is refused with the reason and makes no account.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePinTest
{
    private Context m_context;
    private OfflinePasswordCreationActivity m_pinScreen;

    @Before
    public void openPinScreen() throws Exception
    {
        m_context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(m_context);
        // the account the store described: a numeric PIN of six digits of medium strength
        ArrayList<AccountRecordProperty> rules = new ArrayList<AccountRecordProperty>(Arrays.asList(
                new AccountRecordProperty("PASSCODE_TYPE", "Numeric"), new AccountRecordProperty("PASSCODE_MIN_LENGTH", "6"),
                new AccountRecordProperty("PASSCODE_STRENGTH", "Medium"), new AccountRecordProperty("ENABLE_PASSCODE_AUTH", "true")));
        StoreInfo store = new StoreInfo("store-1", "Store", "https://127.0.0.1:1/discovery", new ArrayList(), new ArrayList());
        ServiceMetadata metadata = new ServiceMetadata(new ArrayList<String>(), new ArrayList(), rules);
        ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();
        services.add(new ServiceInfo(ServiceInfo.ServiceType.Store, store, metadata));
        ArrayList<AccountDetails> details = new ArrayList<AccountDetails>();
        details.add(new AccountDetails(AccountDetails.UpdaterType.none, services, metadata));
        PreAccountCreationData data = new PreAccountCreationData(null, null, null, null);
        data.setAccountInfo(new AccountInfo("a1", "Store", "", true, "", details));

        Activity addAccount = Robolectric.buildActivity(Activity.class).setup().get();
        OfflinePasswordCreationActivity.startActivity(addAccount, data);
        Intent next = shadowOf(addAccount).getNextStartedActivity();
        m_pinScreen = Robolectric.buildActivity(OfflinePasswordCreationActivity.class, next).setup().get();
        settle();
    }

    private static void settle() throws InterruptedException
    {
        for (int i = 0; i < 40; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void collect(View v, StringBuilder out)
    {
        if (v instanceof TextView)
            out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private String refusal(String first, String second) throws InterruptedException
    {
        m_pinScreen.onNumericPinEntered(first);
        settle();
        m_pinScreen.onNumericPinEntered(second);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no refusal shown", dialog);
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        assertFalse(m_pinScreen.isFinishing());
        assertEquals(0, AndroidDatabaseHelper.getHelper(m_context).getDatabase().query("Accounts", null, null, null, null, null, null).getCount());
        return texts.toString();
    }

    @Test
    public void pinBreakingARuleIsRefused() throws Exception
    {
        String shown = refusal("111111", "111111");
        assertTrue(shown, shown.length() > 0 && !shown.contains(m_context.getString(R.string.strEnteredPasswordsDoNotMatch)));
    }

    @Test
    public void differingConfirmationIsRefused() throws Exception
    {
        String shown = refusal("739154", "739155");
        assertTrue(shown, shown.contains(m_context.getString(R.string.strEnteredPasswordsDoNotMatch)));
    }
}

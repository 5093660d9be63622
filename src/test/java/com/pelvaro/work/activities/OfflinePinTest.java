package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import mgmtserver.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The workspace PIN screen of the first run: the PIN is entered twice and checked against the
 * account's password rules before the account is made; a PIN that breaks a rule, or a second
 * entry that differs, is refused with the reason and makes no account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class OfflinePinTest
{
    private Context m_context;
    private LoopbackStore m_store;
    private ManagementServer m_discovery;
    private OfflinePasswordCreationActivity m_pinScreen;

    @Before
    public void openPinScreen() throws Exception
    {
        m_context = RuntimeEnvironment.getApplication();
        AndroidDatabaseHelper.deleteDatabase(m_context);
        // the store's account asks for a numeric PIN of six digits of medium strength
        m_store = LoopbackStore.withPin(true);
        m_discovery = FirstRunTest.startDiscovery();
        m_pinScreen = FirstRunTest.pinScreen(FirstRunTest.firstRun(m_store));
    }

    @After
    public void stopStore() throws Exception
    {
        m_store.stop();
        m_discovery.close();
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
        FirstRunTest.typePin(m_pinScreen, first);
        FirstRunTest.typePin(m_pinScreen, second);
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

    /** Guards "Mend NumericPinFragment.java": the keyboard's Go key gives the field no key event. */
    @Test
    public void keyboardGoKeyWithoutKeyEventKeepsTheScreen() throws Exception
    {
        FirstRunTest.typePin(m_pinScreen, "739");
        ((EditText) m_pinScreen.findViewById(R.id.hiddenEditText)).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertFalse(m_pinScreen.isFinishing());
    }
}

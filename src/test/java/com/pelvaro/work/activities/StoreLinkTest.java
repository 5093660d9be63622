package com.pelvaro.work.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.helpers.AccountHelper;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.pelvaro.work.webview.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The store link (com.pelvaro.meatwork://AppMgmt/OpenStore): the worker screen asks the signed-in
 * store on loopback for the web store's address, tells it the installed apps and opens the web store
 * in the app's browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class StoreLinkTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    @Test
    public void storeLinkOpensTheWebStore() throws Exception
    {
        m_store = new LoopbackStore();
        Context context = RuntimeEnvironment.getApplication();
        Account account = AccountHelper.getAccount(AndroidDatabaseHelper.getHelper(context), m_store.signIn(context));
        AppManagementWorkerActivity worker = AppManagementLinkTest.follow("OpenStore?store=" + account.m_serviceRecordId + "&user=alice");
        Intent store = FirstRunTest.waitForStarted(worker);
        assertNotNull("the store was not opened", store);
        assertEquals(WebViewActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(m_store.base + "/Citrix/StoreWeb/", store.getStringExtra(WebViewActivity.PARAM_URL));
        // the store was told which apps are installed
        assertTrue(m_store.requests.contains("POST /Citrix/StoreWeb/Tiffany/stocktake"));
        assertTrue(worker.isFinishing());
    }
}

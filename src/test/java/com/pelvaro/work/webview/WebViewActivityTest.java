package com.pelvaro.work.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.ClientCertRequest;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.AppManagementActivity;
import com.pelvaro.work.activities.AppManagementLinkTest;
import com.pelvaro.work.activities.AppManagementWorkerActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The in-app browser, opened on the web store from the main screen's store tile: it opens the
 * address the store gave, and a server's request for a client certificate is turned down when the
 * launch brought no key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class WebViewActivityTest
{
    private static class Request extends ClientCertRequest
    {
        String answer;
        public String[] getKeyTypes() { return null; }
        public Principal[] getPrincipals() { return null; }
        public String getHost() { return "127.0.0.1"; }
        public int getPort() { return 8443; }
        public void proceed(PrivateKey key, X509Certificate[] chain) { answer = "proceed"; }
        public void ignore() { answer = "ignore"; }
        public void cancel() { answer = "cancel"; }
    }

    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    @Test
    public void opensTheAddressAndRefusesCertificateWithoutKey() throws Exception
    {
        // signed in at the main screen, the user taps the store tile, the first of its grid
        m_store = new LoopbackStore();
        Context context = RuntimeEnvironment.getApplication();
        AllInOneActivity main = m_store.signedIn(context);
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        FirstRunTest.idleUntil(() -> grid.getChildAt(0) != null);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        Intent link = FirstRunTest.waitForStarted(main);
        assertEquals(AppManagementActivity.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        AppManagementWorkerActivity worker = AppManagementLinkTest.follow(link);
        Intent intent = FirstRunTest.waitForStarted(worker);
        assertNotNull("the web store was not opened", intent);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // the screen keeps its refresh/stop state in the WebView's id, so it is found by place
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(m_store.base + "/Citrix/StoreWeb/", shadowOf(web).getLastLoadedUrl());

        Request request = new Request();
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, request);
        assertEquals("cancel", request.answer);
        assertTrue(shadowOf(web).getWebViewClient() instanceof WebViewClientBase);
    }
}

package com.pelvaro.work.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ClientCertRequest;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The in-app browser: it opens the address it is given, and a server's request for a client
 * certificate is turned down when the launch brought no key.
 */
@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void opensTheAddressAndRefusesCertificateWithoutKey()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.PARAM_URL, "http://127.0.0.1:8443/portal");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // the screen keeps its refresh/stop state in the WebView's id, so it is found by place
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("http://127.0.0.1:8443/portal", shadowOf(web).getLastLoadedUrl());

        Request request = new Request();
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, request);
        assertEquals("cancel", request.answer);
        assertTrue(shadowOf(web).getWebViewClient() instanceof WebViewClientBase);
    }
}

package com.pelvaro.work.authmanager.accessgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.util.httputilities.HttpClientHelper;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import gateway.Gateway;

/** Gateway sign-in whose gateway asks, on a dialogue page after the login form, for a passcode that the user types into the credential prompt. */
@RunWith(RobolectricTestRunner.class)
public class GatewayDialogueTest {
    private Gateway gateway;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void start() throws Exception {
        gateway = new Gateway(0, new byte[0], "CORP\\alice", "s3cret");
        gateway.passcode("424242");
    }

    @After
    public void stop() throws Exception {
        worker.shutdownNow();
        gateway.close();
    }

    @Test
    public void passcodeAskedOnTheDialoguePageIsPostedAndSignsIn() throws Exception {
        UICallbackActivity activity = Robolectric.buildActivity(UICallbackActivity.class).setup().get();
        final DSClientExecutionContext context = new DSClientExecutionContext(activity, RuntimeEnvironment.getApplication());
        final URL address = new URL("http://127.0.0.1:" + gateway.getPort());
        Future<AgAuthResultEntEdition> signIn = worker.submit(new Callable<AgAuthResultEntEdition>() {
            public AgAuthResultEntEdition call() throws Exception {
                return AGEnterpriseEdition.authenticate(context, HttpClientHelper.createHttpClientWhichAcceptsAllCerts(5000, 5000, "test"),
                        address, new AgDomainOnlyAuthnData("alice", "s3cret".toCharArray(), "CORP"));
            }
        });
        // the worker waits on the prompt shown on the main thread
        AlertDialog prompt = FirstRunTest.waitForAlert();
        assertNotNull("no prompt", prompt);
        String shown = textOf(prompt.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Enter passcode."));
        ((EditText) prompt.findViewById(R.id.firstEditField)).setText("424242");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AgAuthResultEntEdition result = signIn.get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(gateway.sessions.containsKey(result.get_NSC_AAAC_Cookie().substring("NSC_AAAC=".length())));
        assertTrue(gateway.requests.toString(), gateway.requests.stream().anyMatch(h -> h.startsWith("POST /cgi/dlge")));
    }

    /** The texts shown in a view tree. */
    private static String textOf(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.append(textOf(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}

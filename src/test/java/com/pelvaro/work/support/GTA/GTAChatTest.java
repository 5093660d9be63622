package com.pelvaro.work.support.GTA;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.activities.FirstRunTest;
import com.pelvaro.work.deliveryservices.LoopbackStore;
import com.pelvaro.work.webview.ShadowWebIconDatabase;
import com.tellelin.avenger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * The support chat, opened from the main screen's support page once the store's account gave a chat
 * token, with the address the user gives when asked: it opens the chat portal for them, and its end
 * button ends the chat and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class GTAChatTest
{
    private LoopbackStore m_store;

    @After
    public void stopStore()
    {
        m_store.stop();
    }

    @Test
    public void opensTheChatAndEndsIt() throws Exception
    {
        // the store's account record gives the support chat's token
        m_store = new LoopbackStore(LoopbackStore.dataWithAccountProperties("<property name=\"GTA_CHAT\" value=\"chat-token\"/>"));
        Context context = RuntimeEnvironment.getApplication();

        // signed in at the main screen, the user presses the support page's chat button and gives the address asked for
        AllInOneActivity main = m_store.signedIn(context);
        View button = main.findViewById(R.id.supportChat);
        FirstRunTest.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        AlertDialog ask = FirstRunTest.waitForAlert();
        assertNotNull("no address asked", ask);
        ((EditText) ask.findViewById(R.id.firstEditField)).setText("alice@example.com");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = FirstRunTest.waitForStarted(main);
        assertNotNull("the chat was not opened", intent);

        GTAChatActivity chat = Robolectric.buildActivity(GTAChatActivity.class, intent).setup().get();
        WebView web = (WebView) chat.findViewById(R.id.tablet_gta_chat_webview);
        String portal = shadowOf(web).getLastLoadedUrl();
        assertTrue(portal, portal.contains("/support_center/portal?email=alice@example.com&ptoken=chat-token&"));

        // the page asks for a file; the user takes a photo, and the camera answers OK with no data
        Uri[] picked = { Uri.EMPTY };
        shadowOf(web).getWebChromeClient().openFileChooser(uri -> picked[0] = uri, "image/*", "camera");
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertNull(picked[0]);

        chat.findViewById(R.id.tablet_gta_chat_endbutton).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/chat/end_chat_immediately"));
        assertTrue(chat.isFinishing());
    }
}

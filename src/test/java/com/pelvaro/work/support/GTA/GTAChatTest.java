package com.pelvaro.work.support.GTA;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The support chat, opened from the support page with the user's address and the account's chat
 * token: it opens the chat portal for them, and its end button ends the chat and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class GTAChatTest
{
    @Test
    public void opensTheChatAndEndsIt()
    {
        // what the support page's chat button sends
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GTAChatActivity.class)
                .putExtra("KEY_GTACHAT_EMAIL", "alice@example.com").putExtra("KEY_GTACHAT_TOKEN", "chat-token");
        GTAChatActivity chat = Robolectric.buildActivity(GTAChatActivity.class, intent).setup().get();
        WebView web = (WebView) chat.findViewById(R.id.tablet_gta_chat_webview);
        String portal = shadowOf(web).getLastLoadedUrl();
        assertTrue(portal, portal.contains("/support_center/portal?email=alice@example.com&ptoken=chat-token&"));

        chat.findViewById(R.id.tablet_gta_chat_endbutton).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/chat/end_chat_immediately"));
        assertTrue(chat.isFinishing());
    }
}

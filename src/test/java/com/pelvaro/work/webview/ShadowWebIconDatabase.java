package com.pelvaro.work.webview;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The icon database of the platform's WebView, which Robolectric does not provide: like the
 * platform's current WebView, it keeps no icons.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase
{
    private static final WebIconDatabase NO_ICONS = new WebIconDatabase()
    {
        public void open(String path) {}
        public void close() {}
        public void removeAllIcons() {}
        public void requestIconForPageUrl(String url, IconListener listener) {}
        public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
        public void retainIconForPageUrl(String url) {}
        public void releaseIconForPageUrl(String url) {}
    };

    @Implementation
    protected static WebIconDatabase getInstance()
    {
        return NO_ICONS;
    }
}

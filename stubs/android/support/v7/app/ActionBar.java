// Stand-in for appcompat-v7's android.support.v7.app.ActionBar (the served AAR's classes need
// appcompat's own resources and a newer support-v4 than the project's, so they cannot run here):
// it hands each call on to the platform action bar of the activity.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {
    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }
    }

    private final android.app.ActionBar m_bar;

    ActionBar(android.app.ActionBar bar) {
        m_bar = bar;
    }

    public void setIcon(Drawable icon) { m_bar.setIcon(icon); }
    public void setBackgroundDrawable(Drawable d) { m_bar.setBackgroundDrawable(d); }
    public void setCustomView(View view, LayoutParams lp) { m_bar.setCustomView(view, lp); }
    public void setDisplayOptions(int options) { m_bar.setDisplayOptions(options); }
    public void setDisplayHomeAsUpEnabled(boolean enabled) { m_bar.setDisplayHomeAsUpEnabled(enabled); }
    public void setTitle(CharSequence title) { m_bar.setTitle(title); }
    public void hide() { m_bar.hide(); }
    public void show() { m_bar.show(); }
    public boolean isShowing() { return m_bar.isShowing(); }
}

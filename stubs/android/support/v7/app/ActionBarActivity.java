// Stand-in for appcompat-v7's android.support.v7.app.ActionBarActivity (see ActionBar.java): a
// support-v4 FragmentActivity whose support action bar is the platform one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar m_supportActionBar;

    public ActionBar getSupportActionBar() {
        if (m_supportActionBar == null && getActionBar() != null) {
            m_supportActionBar = new ActionBar(getActionBar());
        }
        return m_supportActionBar;
    }
}

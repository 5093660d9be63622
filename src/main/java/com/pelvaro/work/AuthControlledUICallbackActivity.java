/*
 * Abstract UICallbackActivity that passes onResume, onActivityResult and onStop to an
 * AuthControllerActivityHandler after the superclass runs. The handler is built from the
 * application context and a profile row id only when a subclass calls initializeAuthHandler.
 * Before that, the null checks skip forwarding.
 */
package com.pelvaro.work;

import android.content.Intent;

public abstract class AuthControlledUICallbackActivity extends UICallbackActivity {
    private AuthControllerActivityHandler m_AuthHandler = null;

    protected void initializeAuthHandler(final int profileRowId) {
        m_AuthHandler = new AuthControllerActivityHandler(getApplicationContext(), profileRowId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_AuthHandler != null) {
            m_AuthHandler.onResume(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (m_AuthHandler != null) {
            m_AuthHandler.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (m_AuthHandler != null) {
            m_AuthHandler.onStop();
        }
    }
}

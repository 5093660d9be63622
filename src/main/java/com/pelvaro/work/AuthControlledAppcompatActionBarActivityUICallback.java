/*
 * Adds an optional auth handler to the activity callback base. Once a subclass calls
 * initializeAuthHandler with a profile row id, the handler gets resume, activity-result and stop
 * events after the base class has handled them. Until then, those events reach only the base
 * class.
 */
package com.pelvaro.work;

import android.content.Intent;

public class AuthControlledAppcompatActionBarActivityUICallback extends AppcompatActionBarActivityUICallback {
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

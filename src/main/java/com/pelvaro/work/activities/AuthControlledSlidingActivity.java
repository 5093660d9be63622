/*
 * Base activity that adds authentication handling on top of BaseActivity, built with
 * R.string.meatwork. On resume it first checks a private preference flag for a pushed selective
 * wipe; if the flag is set, it clears it and starts re-enrollment instead of authentication.
 * Otherwise onResume, onActivityResult and onStop forward to the AuthControllerActivityHandler,
 * which exists only after a subclass calls initializeAuthHandler.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvaro.work.AuthControllerActivityHandler;
import com.tellelin.avenger.R;
import com.tellelin.avenger.enroll.EnrollClient;

/**
 * Intermediate super class for activities which need authentication handling.
 * <br/> <br/>
 * On resume, a pending selective wipe starts re-enrollment; otherwise the
 * {@link AuthControllerActivityHandler} (once initialized) handles the authentication.
 *
 */

public class AuthControlledSlidingActivity extends BaseActivity {

	private AuthControllerActivityHandler m_AuthHandler = null;

	public AuthControlledSlidingActivity() {
		super(R.string.meatwork);
	}

	/**
	 * Subclasses call this with their profile row id; until they do, every authentication hook is
	 * skipped.
	 */
	protected void initializeAuthHandler(final int profileRowId) {
		m_AuthHandler = new AuthControllerActivityHandler(getApplicationContext(), profileRowId);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getSharedPreferences("selectiveWipePushed", Context.MODE_PRIVATE);
        boolean isReEnroll = sharedPreferences.getBoolean("selectiveWipe", false);
        if (isReEnroll) {
            // The flag is cleared with commit before re-enrolling, so the next resume goes back to
            // normal authentication.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("selectiveWipe", false);
            editor.commit();
            EnrollClient.startReEnrollment(this);
        } else {
            // handle authentication
            if (null != m_AuthHandler) {
                m_AuthHandler.onResume(this);
            }
        }
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// handle authentication activity response
		if (null != m_AuthHandler) {
			m_AuthHandler.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != m_AuthHandler) {
			m_AuthHandler.onStop();
		}
	}

}

/*
 * Receives an activity result as a request code, a result code and the returned intent.
 */
package com.pelvaro.work;

import android.content.Intent;

public interface IActivityResultCallback {
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}

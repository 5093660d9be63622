/*
 * Shows the clear_data layout with no title bar; dismiss takes a View so it can act as a click
 * handler, and closes the activity.
 */
package com.tellelin.avenger.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.tellelin.avenger.R;

public class ClearData extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clear_data);
	};

	public void dismiss(View view) {
		finish();
	}
};

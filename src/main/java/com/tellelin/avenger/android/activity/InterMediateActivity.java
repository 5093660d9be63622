/*
 * An activity that finishes itself as soon as it is created, without showing any content.
 */
package com.tellelin.avenger.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class InterMediateActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}

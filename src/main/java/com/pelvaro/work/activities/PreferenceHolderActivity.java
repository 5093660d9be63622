/*
 * Hosts one settings-style fragment, chosen by a string tag from the launching intent, under an
 * action bar whose up arrow acts as back. getFragment turns the tag into a new fragment and passes
 * a title string id in its arguments under "Title". onCreate adds that fragment directly on a
 * fresh start, while switchFragment replaces the content and pushes a back stack entry.
 * removeFragment pops that stack and closes the activity when nothing is left, and getProfileId
 * reports the account row id read from the intent.
 */
package com.pelvaro.work.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.pelvaro.work.AuthControlledAppcompatActionBarActivityUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.fragments.AboutFragment;
import com.pelvaro.work.fragments.AccountFragment;
import com.pelvaro.work.fragments.DeviceInfoFragment;
import com.pelvaro.work.fragments.EditAccountFragment;
import com.tellelin.avenger.R;

public class PreferenceHolderActivity extends AuthControlledAppcompatActionBarActivityUICallback implements FragmentToActivityCallback	{
	/**
	 * Stays -1 when the intent carries no account row id.
	 */
	private int m_profileId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_profileId = getIntent().getIntExtra("accountDBRowIdIntentKey",-1);

		// show the home icon in the action bar
		ActionBar actionbar = getSupportActionBar();;
		// Styling is skipped when the theme provides no support action bar.
		if (actionbar != null) {
			actionbar = getSupportActionBar();
			Drawable icon = getResources().getDrawable(R.drawable.launcher_icon_white);
			actionbar.setIcon(icon);
			Drawable bg = getResources().getDrawable(R.drawable.geo_account_header);
			actionbar.setBackgroundDrawable(bg);
			actionbar.setDisplayHomeAsUpEnabled(true);
		}

		String fragmentTag = getIntent().getStringExtra("preferenceActivityFragementKey");
		// On a fresh start the fragment is added without a back stack entry. After recreation,
		// switchFragment runs only when no fragment was restored into the content.
		if (savedInstanceState == null) {
			Fragment fragment = getFragment(fragmentTag);
			// Add the fragment on initial activity setup
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}else if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			// This path goes through switchFragment, so unlike the fresh-start path the fragment
			// gets a back stack entry.
			switchFragment(fragmentTag);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go back
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public int getProfileId() {
		return m_profileId;
	}

	private Fragment getFragment(String fragmentTag){
		Fragment frag = null;
		// reEnrollTag sets no title, so its fragment receives -1 under "Title".
		int titleID = -1;
		Bundle args = new Bundle();
		// A null tag returns null without creating anything; an unknown tag also returns null
		// because no branch sets frag, and then the arguments are not attached.
		if(fragmentTag != null){
			if(fragmentTag.equals("accountTag")){
				frag =  new AccountFragment();
				titleID = R.string.account;
			}
			else if(fragmentTag.equals("reEnrollTag")){
				frag =  new AccountFragment();
			}
			else if(fragmentTag.equals("batteryAlertTag")){
				frag =  new AccountFragment();
				titleID = R.string.batteryAlert;
			}
			else if(fragmentTag.equals("deviceInfoTag")){
				frag =  new DeviceInfoFragment();
				titleID =  R.string.deviceInfo;
			}
			else if(fragmentTag.equals("aboutTag")) {
				frag = new AboutFragment();
				titleID = R.string.about;
			}
			else if(fragmentTag.equals("sendFeedabckToCitrixTag")){
				frag =  new AccountFragment();
				titleID =  R.string.sendFeedabckToCitrix;
			}
			else if(fragmentTag.equals("editAccountTag")){
				frag =  new EditAccountFragment();
				titleID =  R.string.account;
			}
			args.putInt("Title", titleID);
			if(frag != null)
				frag.setArguments(args);
		}
		return frag;
	}

	@Override
	public void switchFragment(String fragmentTag) {
		Fragment fragment = getFragment(fragmentTag);
		// Replace an existing fragment that was added to a container. This is called in one transaction.
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.content, fragment);
			// The unnamed entry lets back or removeFragment return to the fragment shown before.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	@Override
	public ServerType getServerType() {
		return null;
	}

	@Override
	public void removeFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStack(); 
		// popBackStack is asynchronous, so the count read here still includes the entry being
		// popped; the activity finishes only when the stack was already empty, as it is for the
		// fragment added in onCreate.
		if(fragmentManager.getBackStackEntryCount() == 0){
			finish();
		}
	}
}

/*
 * Holds process-wide UI state in one lazily created instance. This includes references to the main
 * and base activities, an EditText, dialog flags and several status booleans, all read and written
 * through plain fields or getters and setters. None of these accessors synchronize, and the
 * instance is created on the first getInstance call.
 */
package com.tellelin.avenger.android.singletons;

import android.widget.EditText;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.BaseActivity;

public class TellelinSingletonManager {

	private static TellelinSingletonManager tellelinSingletonManagerInstance = null;
	private AllInOneActivity mainActivity = null;
	private BaseActivity baseActivity = null;
	/**
	 * The three dialog flags start true, and resetAllFlags returns them to that state.
	 */
	public boolean dialogShown = true;

	public boolean ISDIALOGSHOWN = true;
	public boolean ISUPADATEDIALOGSHOWN = true;
	

	private boolean isActive = false; // to get the state of activity
	private boolean needAccountListRefresh = false;
	private boolean isSpActive = false; // to get the state if SP app
	
	public EditText checkInEditText = null;

	private TellelinSingletonManager() {

	}

	/*
	 * Returns the TellelinSingletonManager instance
	 * 
	 * @return TellelinSingletonManager : The instance of
	 * TellelinSingletonManager
	 */
	public static TellelinSingletonManager getInstance() {

		// The first call creates the instance, and later calls return that same object.
		if (tellelinSingletonManagerInstance == null) {
			tellelinSingletonManagerInstance = new TellelinSingletonManager();
		}

		return tellelinSingletonManagerInstance;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		// Blocks copies so that getInstance remains the only source of this object.
		throw new CloneNotSupportedException();
	}

	public boolean isSpActive() {
		return isSpActive;
	}

	public void setSpActive(boolean isSpActive) {
		this.isSpActive = isSpActive;
	}

	public boolean getCurrentActiveStatus() {
		return isActive;
	}

	public void setCurrentActiveStatus(boolean isActive) {
		this.isActive = isActive;
	}

	public void setBaseActivityInstance(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	public BaseActivity getBaseActivityInstance() {
		return this.baseActivity;
	}

	public void setMainActivity(AllInOneActivity activity) {
		this.mainActivity = activity;
	}

	public AllInOneActivity getMainActivity() {
		return this.mainActivity;
	}

	/**
	 * Only the three dialog flags are reset. The activity references and status booleans keep
	 * their values.
	 */
	public void resetAllFlags() {
		dialogShown = true;
		ISDIALOGSHOWN = true;
		ISUPADATEDIALOGSHOWN = true;
	}

	public boolean needAccountListRefresh() {
		return needAccountListRefresh;
	}

	public void setNeedAccountListRefresh(boolean status) {
		needAccountListRefresh = status;
	}

	

}

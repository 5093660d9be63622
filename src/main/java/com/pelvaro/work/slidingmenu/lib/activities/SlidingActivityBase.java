package com.pelvaro.work.slidingmenu.lib.activities;

import android.view.View;
import android.view.ViewGroup;

import com.pelvaro.work.slidingmenu.lib.SlidingMenu;

/**
 * The Interface SlidingActivityBase.
 * 
 * 
 */
public interface SlidingActivityBase {

	/**
	 * Show content.
	 */
	public void showContent();

	/**
	 * Show menu.
	 */
	public void showMenu();

	/**
	 * Show secondary menu.
	 */
	public void showSecondaryMenu();

	/**
	 * Sets the behind content view.
	 * 
	 * @param v
	 *            the new behind content view
	 */
	public void setBehindContentView(View v);

	/**
	 * Sets the behind content view.
	 * 
	 * @param id
	 *            the id
	 */
	public void setBehindContentView(int id);

	/**
	 * Sets the behind content view.
	 * 
	 * @param v
	 *            the v
	 * @param params
	 *            the params
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params);

	/**
	 * Gets the sliding menu.
	 * 
	 * @return the sliding menu
	 */
	public SlidingMenu getSlidingMenu();

	/**
	 * Toggle.
	 */
	public void toggle();

	/*
	 * Sliding actionbar
	 */
	/**
	 * Sets the slidingactionbar enabled.
	 * 
	 * @param enabled
	 *            true or false
	 */
	public void setSlidingActionBarEnabled(boolean enabled);

}

package com.pelvaro.work.activities;

import com.pelvaro.work.ServerType;

/**
 * Provides parent activity control to allow Authentication and connection fragments to hide themselves and
 * perform startup functions.
 */
public interface FragmentToActivityCallback {
    /**
     * Switches to the named fragment.
     *
     * @param fragmentTag The fragment to switch to.
     */
	public void switchFragment(String fragmentTag);

    /**
     * Removes the current visible fragment.
     */
	public void removeFragment();

    /**
     * Returns the selected profile id
     *
     * @return int profile id
     */
	public int getProfileId();

    /**
     * Returns the selected MAM server type.
     *
     * @return ServerType The current selected server type
     */
    public ServerType getServerType();
}

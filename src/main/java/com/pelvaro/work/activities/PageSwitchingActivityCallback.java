package com.pelvaro.work.activities;

import com.pelvaro.work.ServerType;

/**
 * Implemented by an activity whose pages can be switched left or right and reloaded by page index.
 */
public interface PageSwitchingActivityCallback {
	public void reloadUIFragment(int fragmentId);
	public void switchPageLeft();
	public void switchPageRight();
	public ServerType getServerType();
	public int getProfileId();
}
